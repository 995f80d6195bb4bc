/*
 * Run on the main thread through the seek bar's handler. Each run reads the service position once
 * and, while playing, reposts whatever podcast.updateRunnable holds a second later. Nothing
 * happens while the service or the seek bar is null.
 */
package com.mivorio.dev5.app197875;

/**
 * Podcast2187's twin of PlaylistProgressUpdater: shows the player's position on the seek bar and
 * the time view, and runs again a second later while the player plays.
 */
final class UpdateRunnable implements Runnable {
    final Podcast2187 podcast;

    UpdateRunnable(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if(podcast.audioService != null && podcast.seekBar != null) {
            int position = podcast.audioService.getPosition();
            // -1 marks no position: the bar receives -1, which ProgressBar clamps to 0, and the
            // label reads "0:00".
            podcast.seekBar.setProgress(position);
            podcast.setCurrentTimeText(position != -1 ? FormatUtils.formatMillis(position) : "0:00");
            // Once playback stops nothing reposts, so the loop must be started again from outside.
            if(podcast.audioService.isPlaying())
                podcast.seekBar.postDelayed(podcast.updateRunnable, 1000L);
        }
    }
}
