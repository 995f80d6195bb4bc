/*
 * Links the Podcast4480 playlist screen to the audio playback service. The screen's playlist is
 * pushed to the service when the service's is empty or absent. It is replaced by the service's
 * when they match. A differing non-empty service playlist is left as is. The playlist is then
 * saved, optionally expanded with scroll restored, and the options menu is refreshed.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection implements ServiceConnection {
    final Podcast4480 podcast;

    PlaylistServiceConnection(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioService = (AudioService)((ServiceBinder)binder).getService();
        // serviceBound is set before the null check.
        podcast.serviceBound = true;
        podcast.showRefreshProgress();
        if(podcast.playlist != null && podcast.audioService != null) {
            Playlist playlist = podcast.audioService.getPlaylist();
            // With an empty or absent service playlist, push this one and notify the service. It is marked
            // active only if it is the one playing.
            if(playlist == null || playlist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.notifyPlaylistChanged();
                podcast.audioService.setPlaylistActive(podcast.isPlayingCurrentPlaylist());
            } else
            if(podcast.playlist.matches(playlist)) {
                podcast.playlist = playlist;
                podcast.audioService.notifyPlaylistChanged();
                podcast.audioService.setPlaylistActive(podcast.isPlayingCurrentPlaylist());
                PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // savePlaylist runs whenever both the playlist and the service exist, whichever branch
            // was taken.
            podcast.savePlaylist();
            // When needsResumeSync is set, expandPlaylist runs before restoreScroll.
            if(podcast.needsResumeSync) {
                podcast.expandPlaylist();
                podcast.restoreScroll();
            }
        }
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared here. The audioService field keeps its last value.
        podcast.serviceBound = false;
    }
}
