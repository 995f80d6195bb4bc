/*
 * Each run flips the current-time view between visible and invisible, reading and writing
 * Podcast2187's shared timeHidden flag, so the view blinks as often as the runnable is run.
 */
package com.mivorio.dev5.app197875;

import android.view.View;

/**
 * Podcast2187's twin of PlaylistIndicatorBlinker: each run toggles the current-time view's
 * visibility, using timeHidden as the toggle state. It does nothing while the view is null.
 */
final class PlaylistIndicatorBlinkerAlt implements Runnable {
    final Podcast2187 podcast;

    PlaylistIndicatorBlinkerAlt(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if(podcast.timeCurrentView != null) {
            if(podcast.timeHidden)
                podcast.timeCurrentView.setVisibility(View.VISIBLE);
            else
                podcast.timeCurrentView.setVisibility(View.INVISIBLE);
            // The flag flips only when there is a view, so it always matches the visibility this
            // runnable set last.
            podcast.timeHidden = !podcast.timeHidden;
        }
    }
}
