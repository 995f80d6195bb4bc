/*
 * Scrolls the given ScrollView to Podcast2187's trackInfoScrollY, read when run() executes, not
 * when the runnable is made.
 */
package com.mivorio.dev5.app197875;

import android.widget.ScrollView;

/**
 * Podcast2187's twin of ScrollToPositionRunnable.
 */
final class ScrollRestoreRunnable implements Runnable {
    final Podcast2187 podcast;
    final ScrollView view;

    ScrollRestoreRunnable(Podcast2187 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    @Override
    public final void run() {
        // Restores the saved vertical scroll. The horizontal offset is always 0.
        view.scrollTo(0, podcast.trackInfoScrollY);
    }
}
