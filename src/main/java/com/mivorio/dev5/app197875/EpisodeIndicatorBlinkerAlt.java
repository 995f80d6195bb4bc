package com.mivorio.dev5.app197875;

import android.view.View;

/**
 * Each run flips the current-time view between visible and invisible, using timeHidden as
 * the toggle state. It does nothing while the view is null.
 */
final class EpisodeIndicatorBlinkerAlt implements Runnable {
    final Podcast4480_Episode episode;

    EpisodeIndicatorBlinkerAlt(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if(episode.currentTimeText != null) {
            if(episode.timeHidden)
                episode.currentTimeText.setVisibility(View.VISIBLE);
            else
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            episode.timeHidden = !episode.timeHidden;
        }
    }
}
