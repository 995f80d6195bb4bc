/*
 * Links a Podcast2187_Episode screen to the audio cache service. On connect it stores the service,
 * marks it bound, asks it to load its cache file, and refreshes the shown track's status, file
 * progress and menu. On disconnect it clears both fields.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection implements ServiceConnection {
    final Podcast2187_Episode episode;

    EpisodeCacheServiceConnection(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        // The bound flag is set before the null check, so it is true even when getService returned
        // null.
        episode.cacheServiceBound = true;
        if(episode.cacheService != null) {
            episode.cacheService.requestLoad("Podcast2187_cache.dat");
            if(episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if(item != null) {
                    episode.refreshStatus(item.getUri());
                    if(episode.audioService != null) {
                        // updateFileProgress is skipped only when the audio service is on this
                        // playlist at the shown track. With no audio service it always runs.
                        boolean onShownTrack = episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack;
                        if(!onShownTrack)
                            episode.updateFileProgress(item.getUri());
                    } else {
                        episode.updateFileProgress(item.getUri());
                    }
                }
                // Menu items are refreshed whenever a playlist exists, even when the item at
                // currentTrack is null.
                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheServiceBound = false;
        episode.cacheService = null;
    }
}
