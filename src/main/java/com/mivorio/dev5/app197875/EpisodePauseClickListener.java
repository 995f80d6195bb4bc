/*
 * A click calls pausePlayback on the Podcast2187_Episode given at construction; the listener keeps
 * no state of its own.
 */
package com.mivorio.dev5.app197875;

import android.view.View;

final class EpisodePauseClickListener implements View.OnClickListener {
    final Podcast2187_Episode episode;

    private EpisodePauseClickListener(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte parameter is ignored. This constructor only forwards to the private one.
     */
    EpisodePauseClickListener(Podcast2187_Episode episode, byte byte0) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is not looked at; the episode alone decides what pausing does.
        episode.pausePlayback();
    }
}
