package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the cache service and refreshes the status and stored progress of
 * the current track.
 */
final class EpisodePlaybackCacheConnection implements ServiceConnection {
    final Podcast4480_Episode episode;

    EpisodePlaybackCacheConnection(Podcast4480_Episode podcast4480_episode) {
        this.episode = podcast4480_episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioCache = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // The bound flag is set even when getService() returns null, so users of audioCache still
        // need a null check.
        episode.cacheBound = true;
        if(episode.audioCache != null) {
            // Uses the same cache file name as PlaylistCacheServiceConnection.
            episode.audioCache.requestLoad("Podcast4480_cache.dat");
            if(episode.playlist != null) {
                AudioItem audioitem = episode.playlist.getItem(episode.currentTrack);
                if(audioitem != null) {
                    episode.updateCacheStatus(audioitem.getUri());
                    if(episode.audioService != null) {
                        boolean flag;
                        // Stored progress is applied only when the service is not on this exact
                        // playlist and track, so the live position is not overwritten.
                        if(episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getCurrentIndex() == episode.currentTrack)
                            flag = true;
                        else
                            flag = false;
                        if(!flag)
                            episode.updateProgressFromCache(audioitem.getUri());
                    } else {
                        episode.updateProgressFromCache(audioitem.getUri());
                    }
                }
                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        episode.cacheBound = false;
        episode.audioCache = null;
    }
}
