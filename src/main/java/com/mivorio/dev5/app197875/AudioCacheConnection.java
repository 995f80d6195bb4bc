/*
 * Ties the cache service's binding to Podcast2187. On connect it stores the service and the bound
 * flag, asks the service to load the cache file, and marks the audio service's playlist active
 * when it matches the screen's. It then gives the service to the list adapter and saves the
 * playlist. On disconnect it clears the flag, the field and the adapter's cache.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast2187's twin of PlaylistCacheServiceConnection: connects the cache service to the
 * playlist screen and its list adapter.
 */
final class AudioCacheConnection implements ServiceConnection {
    final Podcast2187 podcast;

    AudioCacheConnection(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        podcast.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        podcast.audioCacheBound = true;
        // Uses the same cache file name as EpisodeCacheServiceConnection.
        podcast.audioCacheService.requestLoad("Podcast2187_cache.dat");
        // The service's playlist is marked active only when it is the same as this screen's.
        if(podcast.audioService != null && podcast.playlist != null && podcast.playlist.matches(podcast.audioService.getPlaylist()))
            podcast.audioService.setPlaylistActive(true);
        // Skipped while the screen has no list adapter yet.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)podcast.getListAdapter();
        if(playlistadapter != null)
            playlistadapter.setCacheService(podcast.audioCacheService);
        podcast.savePlaylist();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The adapter's cache is set to null so it stops reading from the disconnected service.
        podcast.audioCacheBound = false;
        podcast.audioCacheService = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter)podcast.getListAdapter();
        if(playlistadapter != null)
            playlistadapter.setCacheService(null);
    }
}
