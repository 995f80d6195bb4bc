/*
 * Wraps a Podcast4480_Episode and, on each click, passes that episode's own playbackMode field to
 * its startPlayback. The listener needs no update when the mode changes.
 */
package com.mivorio.dev5.app197875;

import android.view.View;

/**
 * The Podcast4480_Episode twin of EpisodePlayClickListener: a click plays the shown track in
 * the screen's play mode (streamed, or downloaded first and then played).
 */
final class EpisodePlayClickListenerAlt implements View.OnClickListener {
    /**
     * The only state; the clicked view is never inspected.
     */
    final Podcast4480_Episode episode;

    private EpisodePlayClickListenerAlt(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte parameter is ignored. This constructor only forwards to the private one.
     */
    EpisodePlayClickListenerAlt(Podcast4480_Episode episode, byte byte0) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        // playbackMode is read at click time, not when the listener is created.
        episode.startPlayback(episode.playbackMode);
    }
}
