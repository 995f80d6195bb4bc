/*
 * Scrolls the given ScrollView to the screen's stored trackInfoScrollY, always at x = 0.
 */
package com.mivorio.dev5.app197875;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Podcast4480 podcast;
    final ScrollView view;

    ScrollToPositionRunnable(Podcast4480 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    @Override
    public final void run() {
        // The y value is read when the runnable runs, not when it is built.
        view.scrollTo(0, podcast.trackInfoScrollY);
    }
}
