/*
 * Holds the Podcast4480_Episode it was built with and forwards every click to that episode's
 * pausePlayback, whichever view was clicked.
 */
package com.mivorio.dev5.app197875;

import android.view.View;

/**
 * The Podcast4480_Episode twin of EpisodePauseClickListener: a click pauses the shown track.
 */
final class EpisodePauseClickListenerAlt implements View.OnClickListener {
    /**
     * Set once, so every click reaches the same screen.
     */
    final Podcast4480_Episode episode;

    private EpisodePauseClickListenerAlt(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte parameter is ignored. This constructor only forwards to the private one.
     */
    EpisodePauseClickListenerAlt(Podcast4480_Episode episode, byte byte0) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
