/*
 * Runs when the screen binds the audio service. It records the service and the bound flag, then
 * reconciles its playlist with the service's. An empty service receives the screen's playlist, and
 * a matching one replaces the screen's own and its adapter's. In either case the service is told
 * whether the list is active. Then the playlist is saved, the list is redrawn when needsRestore is
 * set, and the options menu is rebuilt.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast2187's twin of PlaylistServiceConnection: gives the audio service this screen's playlist
 * when it holds none, or adopts the service's playlist when the two match.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Podcast2187 podcast;

    AudioServiceConnection(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioService = (AudioService)((ServiceBinder)binder).getService();
        podcast.serviceBound = true;
        if(podcast.playlist != null && podcast.audioService != null) {
            Playlist playlist = podcast.audioService.getPlaylist();
            // With an empty or absent service playlist, push this one and notify the service. It is marked
            // active only if it is the one playing.
            if(playlist == null || playlist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.notifyPlaylistChanged();
                podcast.audioService.setPlaylistActive(podcast.isPlayingPlaylist());
            } else
            if(podcast.playlist.matches(playlist)) {
                // Adopting the service's object means the screen and the service then share one
                // playlist, and the adapter is pointed at it too.
                podcast.playlist = playlist;
                podcast.audioService.notifyPlaylistChanged();
                podcast.audioService.setPlaylistActive(podcast.isPlayingPlaylist());
                PlaylistAdapter playlistadapter = (PlaylistAdapter)podcast.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // Saved even when the playlists neither were empty nor matched, in which case nothing
            // was exchanged.
            podcast.savePlaylist();
            // needsRestore redraws the list after binding, which restores its scroll position.
            if(podcast.needsRestore) {
                podcast.refreshList(podcast.getListView());
            }
        }
        // Rebuilt even without a screen playlist, so menu items can reflect the new binding.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.serviceBound = false;
    }
}
