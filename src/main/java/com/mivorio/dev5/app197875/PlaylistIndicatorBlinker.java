package com.mivorio.dev5.app197875;

import android.view.View;

/**
 * Each run toggles the current-time view's visibility, using timeHidden as the toggle
 * state. It does nothing while the view is null.
 */
final class PlaylistIndicatorBlinker implements Runnable {
    final Podcast4480 podcast;

    PlaylistIndicatorBlinker(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if(podcast.timeCurrentView != null) {
            if(podcast.timeHidden)
                podcast.timeCurrentView.setVisibility(View.VISIBLE);
            else
                podcast.timeCurrentView.setVisibility(View.INVISIBLE);
            podcast.timeHidden = !podcast.timeHidden;
        }
    }
}
