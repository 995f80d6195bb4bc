/*
 * Copies the audio service's position to the playlist screen's seek bar and time label, and
 * reposts itself every 1000 ms while playing.
 */
package com.mivorio.dev5.app197875;

final class PlaylistProgressUpdater implements Runnable {
    final Podcast4480 podcast;

    PlaylistProgressUpdater(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if(podcast.audioService != null) {
            if(podcast.seekBar != null) {
                int position = podcast.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows "0:00".
                // Any other value is formatted with formatMillis.
                if(position != -1) {
                    podcast.seekBar.setProgress(position);
                    podcast.setCurrentTimeText(FormatUtils.formatMillis(position));
                } else {
                    podcast.seekBar.setProgress(position);
                    podcast.setCurrentTimeText("0:00");
                }
                if(podcast.audioService.isPlaying())
                    podcast.seekBar.postDelayed(podcast.updateRunnable, 1000L);
            } else {
                // With no seek bar, showRefreshProgress is called instead and the runnable is not
                // reposted.
                podcast.showRefreshProgress();
            }
        }
    }
}
