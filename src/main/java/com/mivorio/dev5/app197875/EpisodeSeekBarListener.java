package com.mivorio.dev5.app197875;

import android.widget.SeekBar;

final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast4480_Episode episode;

    EpisodeSeekBarListener(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Only user drags act. Programmatic setProgress calls arrive with flag false and are
        // ignored.
        if(flag && episode.audioService != null) {
            int j;
            if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack)
                j = 1;
            else
                j = 0;
            // The service seeks only when it is on this track. Otherwise just the label and the
            // stored cache progress move.
            if(j != 0)
                episode.audioService.seekTo(i);
            episode.setCurrentTime(FormatUtils.formatMillis(i));
            if(episode.audioCache != null)
                episode.audioCache.setProgress(episode.getCurrentFile(), i);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
