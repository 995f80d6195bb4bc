/*
 * Links a Podcast2187_Episode screen to the audio playback service and reconciles playlists. With
 * a local playlist, it takes the service's playlist when they match. It pushes the local one when
 * the service's is empty or absent, or is not preparing, playing or paused. With no local
 * playlist, it adopts the service's playlist when the ownership test passes. Disconnect clears the
 * field and the bound flag.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlayerServiceConnection implements ServiceConnection {
    final Podcast2187_Episode episode;

    EpisodePlayerServiceConnection(Podcast2187_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioService = (AudioService)((ServiceBinder)binder).getService();
        if(episode.audioService != null) {
            // audioServiceBound is set only for a non-null service.
            episode.audioServiceBound = true;
            episode.refreshSeekBar();
            if(episode.playlist != null) {
                Playlist servicePlaylist = episode.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match, episode.playlist is replaced by the service's instance, so later
                    // reads see the service's state.
                    if(episode.playlist.matches(servicePlaylist))
                        episode.playlist = servicePlaylist;
                    else
                    if(servicePlaylist.getState() != PlaybackState.Preparing && servicePlaylist.getState() != PlaybackState.Playing && servicePlaylist.getState() != PlaybackState.Paused) {
                        // A non-matching service playlist is overwritten only when it is not
                        // preparing, playing or paused. Otherwise the service keeps it and the
                        // screen keeps its own.
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.notifyPlaylistChanged();
                    }
                } else {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.notifyPlaylistChanged();
                }
                episode.invalidateOptionsMenu();
                // showPausedIndicator runs only if the playlist's current index equals
                // currentTrack, the service is Paused, and the current items are the same.
                if(episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrack) {
                    if(episode.audioService.playbackState == PlaybackState.Paused) {
                        AudioItem currentItem = episode.playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem()))
                            episode.showPausedIndicator();
                    }
                }
            } else {
                Playlist servicePlaylist = episode.audioService.getPlaylist();
                // Adoption needs a non-empty service playlist, playback mode 2, and either an
                // exact owner class name match or an owner id contained in this class's name.
                if(servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getPlaybackMode() == 2) {
                    String className = episode.getClass().getName();
                    if(className.equals(servicePlaylist.getOwnerClassName()) || className.contains(servicePlaylist.getOwnerId())) {
                        episode.playlist = servicePlaylist;
                        // showTrack is given the adopted playlist's current index.
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioServiceBound = false;
        episode.audioService = null;
    }
}
