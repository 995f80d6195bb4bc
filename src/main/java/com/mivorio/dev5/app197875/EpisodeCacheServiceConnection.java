package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the cache service and refreshes the status and stored progress of
 * the current track.
 */
final class EpisodeCacheServiceConnection implements ServiceConnection {
    final Podcast2187_Episode episode;

    EpisodeCacheServiceConnection(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // The bound flag is set even when getService() returns null, so users of cacheService
        // still need a null check.
        episode.cacheServiceBound = true;
        if(episode.cacheService != null) {
            episode.cacheService.requestLoad("Podcast2187_cache.dat");
            if(episode.playlist != null) {
                AudioItem audioitem = episode.playlist.getItem(episode.currentTrack);
                if(audioitem != null) {
                    episode.refreshStatus(audioitem.getUri());
                    if(episode.audioService != null) {
                        boolean flag;
                        // Stored file progress is applied only when the service is not on this
                        // exact playlist and track. Otherwise the live position is left alone.
                        if(episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack)
                            flag = true;
                        else
                            flag = false;
                        if(!flag)
                            episode.updateFileProgress(audioitem.getUri());
                    } else {
                        episode.updateFileProgress(audioitem.getUri());
                    }
                }
                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        episode.cacheServiceBound = false;
        episode.cacheService = null;
    }
}
