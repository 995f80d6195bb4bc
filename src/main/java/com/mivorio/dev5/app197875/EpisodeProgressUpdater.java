/*
 * Copies the audio service's position onto the episode's seek bar and time label, then reposts
 * itself every 1000 ms while the service is playing.
 */
package com.mivorio.dev5.app197875;

final class EpisodeProgressUpdater implements Runnable {
    final Podcast2187_Episode episode;

    EpisodeProgressUpdater(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        // The update runs only with a seek bar and a service that is playing or paused. A paused
        // service gets a single update.
        if(episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack) {
                int position = episode.audioService.getPosition();
                // Positions of zero or less show as progress 0 and "0:00".
                if(position > 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatMillis(position));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }
            // The runnable reposts only while playing, so the loop ends on pause or stop. It still
            // reposts when the playlist or track does not match.
            if(episode.audioService.isPlaying())
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
        }
    }
}
