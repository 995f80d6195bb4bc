/*
 * Links the Podcast4480 playlist screen to the audio cache service. On connect it stores and loads
 * the cache and marks a matching playback playlist active. It then gives the service to the list
 * adapter and saves the playlist. On disconnect it clears the bound flag, notifies the screen and
 * detaches the adapter.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistCacheServiceConnection implements ServiceConnection {
    final Podcast4480 podcast;

    PlaylistCacheServiceConnection(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.requestLoad("Podcast4480_cache.dat");
        // setPlaylistActive(true) is called only when an audio service exists and holds a playlist
        // matching this screen's.
        if(podcast.audioService != null && podcast.playlist != null && podcast.playlist.matches(podcast.audioService.getPlaylist()))
            podcast.audioService.setPlaylistActive(true);
        PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
        if(adapter != null)
            adapter.setCacheService(podcast.audioCacheService);
        // savePlaylist runs last, after the adapter has the cache service.
        podcast.savePlaylist();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The adapter's cache service is set to null so it stops reading from the disconnected
        // service.
        podcast.audioCacheBound = false;
        podcast.onCacheServiceDisconnected();
        PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
        if(adapter != null)
            adapter.setCacheService(null);
    }
}
