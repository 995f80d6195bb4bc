/*
 * run reads the episode's fields when it executes, not when it was posted. It takes the status
 * from the audio service first and falls back to the cache status of the current file.
 * updateMenuItems runs last in every case, so the menu matches the status just set.
 */
package com.mivorio.dev5.app197875;

/**
 * The Podcast4480_Episode twin of EpisodeStateRefresher: posted after a deletion, it replaces the
 * deleted message with the current status and refreshes the menu items.
 */
final class DeletedStatusTask implements Runnable {
    /**
     * Used only to reach its episode, whose status and menu are refreshed.
     */
    final Podcast4480_Episode$AudioCacheServiceReceiver receiver;

    DeletedStatusTask(Podcast4480_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Live playback state takes precedence: playing, then paused, then the cache status of the
        // current URI. With neither service present, only the menu refresh runs.
        if(receiver.episode.audioService != null) {
            if(receiver.episode.audioService.isPlaying())
                receiver.episode.setStatus(CacheStatus.PLAYING);
            else
            if(receiver.episode.audioService.isPaused())
                receiver.episode.setStatus(CacheStatus.PAUSED);
            else
            if(receiver.episode.audioCache != null)
                receiver.episode.setStatus(receiver.episode.audioCache.getStatus(receiver.episode.getCurrentFile()));
        } else
        if(receiver.episode.audioCache != null)
            receiver.episode.setStatus(receiver.episode.audioCache.getStatus(receiver.episode.getCurrentFile()));
        receiver.episode.updateMenuItems();
    }
}
