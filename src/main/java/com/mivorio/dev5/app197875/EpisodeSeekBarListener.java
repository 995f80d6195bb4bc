/*
 * Turns user drags on the Podcast4480_Episode seek bar into seeks on the audio service. It also
 * updates the time label and stores the position in the cache.
 */
package com.mivorio.dev5.app197875;

import android.widget.SeekBar;

final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast4480_Episode episode;

    EpisodeSeekBarListener(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. Programmatic setProgress calls arrive with fromUser false and are
        // ignored.
        if(fromUser && episode.audioService != null) {
            // The service seeks only when it is on this playlist at the shown track. Otherwise
            // only the label and cached progress change.
            if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack)
                episode.audioService.seekTo(progress);
            episode.setCurrentTime(FormatUtils.formatMillis(progress));
            // The cache records the progress for getCurrentFile even when no seek happened. This
            // step is skipped while the cache is unbound.
            if(episode.audioCache != null)
                episode.audioCache.setProgress(episode.getCurrentFile(), progress);
        }
    }

    /**
     * Touch start and stop need no handling because each user change is acted on in
     * onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
