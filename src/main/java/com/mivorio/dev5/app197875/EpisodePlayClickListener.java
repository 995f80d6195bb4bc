/*
 * Handles a click on the episode's play control by starting playback in the episode's current
 * playMode.
 */
package com.mivorio.dev5.app197875;

import android.view.View;

final class EpisodePlayClickListener implements View.OnClickListener {
    final Podcast2187_Episode episode;

    private EpisodePlayClickListener(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored and only selects this constructor, which delegates to the
     * private one.
     */
    EpisodePlayClickListener(Podcast2187_Episode episode, byte byte0) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }
}
