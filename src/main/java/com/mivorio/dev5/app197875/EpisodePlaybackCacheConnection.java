/*
 * Links a Podcast4480_Episode screen to the audio cache service. On connect it stores the service,
 * marks it bound, requests its cache file, and updates the shown track's cache status, progress
 * and menu. On disconnect it clears both fields.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackCacheConnection implements ServiceConnection {
    final Podcast4480_Episode episode;

    EpisodePlaybackCacheConnection(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioCache = (AudioCacheService)((ServiceBinder)binder).getService();
        // cacheBound becomes true before the null check, so it stays true even if getService
        // returned null.
        episode.cacheBound = true;
        if(episode.audioCache != null) {
            episode.audioCache.requestLoad("Podcast4480_cache.dat");
            if(episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if(item != null) {
                    episode.updateCacheStatus(item.getUri());
                    if(episode.audioService != null) {
                        // Progress is read from the cache unless the audio service is on this
                        // playlist at the shown track. With no audio service it is always read.
                        boolean onShownTrack = episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack;
                        if(!onShownTrack)
                            episode.updateProgressFromCache(item.getUri());
                    } else {
                        episode.updateProgressFromCache(item.getUri());
                    }
                }
                // updateMenuItems runs whenever a playlist exists, including when the item at
                // currentTrack is null.
                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.audioCache = null;
    }
}
