package com.mivorio.dev5.app197875;

import android.view.View;

/**
 * Each run flips the current-time view between visible and invisible, using timeHidden as
 * the toggle state, so it blinks when posted repeatedly. It does nothing while the view is null.
 */
final class EpisodeIndicatorBlinker implements Runnable {
    final Podcast2187_Episode episode;

    EpisodeIndicatorBlinker(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if(episode.timeCurrent != null) {
            if(episode.timeHidden)
                episode.timeCurrent.setVisibility(View.VISIBLE);
            else
                episode.timeCurrent.setVisibility(View.INVISIBLE);
            episode.timeHidden = !episode.timeHidden;
        }
    }
}
