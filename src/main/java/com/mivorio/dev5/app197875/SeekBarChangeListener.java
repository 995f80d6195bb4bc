/*
 * Reads Podcast2187_Episode's audioService, playlist, currentTrack and cacheService fields on
 * every change. A user drag seeks the player only when the service is playing this episode's
 * playlist at the same index. The time label and the cached progress for the current uri follow
 * the drag in every case. Nothing happens while audioService is null.
 */
package com.mivorio.dev5.app197875;

import android.widget.SeekBar;

/**
 * The Podcast2187_Episode twin of EpisodeSeekBarListener: a drag on the seek bar moves playback
 * when the service is on the shown track, and always moves the time label and the saved progress.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast2187_Episode episode;

    SeekBarChangeListener(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. Programmatic setProgress calls arrive with fromUser false and are
        // ignored.
        if(fromUser && episode.audioService != null) {
            // Both the playlist and the index must match, since the same index in another playlist
            // is a different track.
            if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack)
                episode.audioService.seekTo(progress);
            episode.setCurrentTime(FormatUtils.formatMillis(progress));
            // The progress is stored in the same milliseconds that seekTo and formatMillis use.
            if(episode.cacheService != null)
                episode.cacheService.setProgress(episode.getCurrentUri(), progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
