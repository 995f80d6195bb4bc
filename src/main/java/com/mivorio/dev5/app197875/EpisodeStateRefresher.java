/*
 * Recomputes the episode's shown status and refreshes its menu. It reaches the episode through the
 * AudioCacheServiceReceiver that holds it.
 */
package com.mivorio.dev5.app197875;

final class EpisodeStateRefresher implements Runnable {
    final Podcast2187_Episode$AudioCacheServiceReceiver receiver;

    EpisodeStateRefresher(Podcast2187_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Live playback state comes first: PLAYING, then PAUSED. Only after those is the cache's
        // stored status for the current uri used. With no cache service, in that case no status is
        // set.
        if(receiver.episode.audioService != null) {
            if(receiver.episode.audioService.isPlaying())
                receiver.episode.updateStatus(CacheStatus.PLAYING);
            else
            if(receiver.episode.audioService.isPaused())
                receiver.episode.updateStatus(CacheStatus.PAUSED);
            else
            if(receiver.episode.cacheService != null)
                receiver.episode.updateStatus(receiver.episode.cacheService.getStatus(receiver.episode.getCurrentUri()));
        } else
        if(receiver.episode.cacheService != null)
            receiver.episode.updateStatus(receiver.episode.cacheService.getStatus(receiver.episode.getCurrentUri()));
        // The menu is refreshed on every run, even when no status was set.
        receiver.episode.updateMenuItems();
    }
}
