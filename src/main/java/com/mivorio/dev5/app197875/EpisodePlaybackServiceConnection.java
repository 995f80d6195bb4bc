/*
 * Links a Podcast4480_Episode screen to the audio playback service and reconciles their playlists.
 * With a local playlist, it adopts the service's playlist if they match. It pushes its own
 * playlist when the service's is empty, or is not preparing, playing or paused. With no local
 * playlist, it can take the service's playlist when this class owns it. Disconnect clears the
 * service and the bound flag.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackServiceConnection implements ServiceConnection {
    final Podcast4480_Episode episode;

    EpisodePlaybackServiceConnection(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioService = (AudioService)((ServiceBinder)binder).getService();
        if(episode.audioService != null) {
            // serviceBound is set only when getService returned a non-null service.
            episode.serviceBound = true;
            episode.updateSeekBar();
            if(episode.playlist != null) {
                Playlist playlist = episode.audioService.getPlaylist();
                if(playlist != null && playlist.size() != 0) {
                    // After a match, the local field points to the service's playlist object, so
                    // both sides share one instance.
                    if(episode.playlist.matches(playlist))
                        episode.playlist = playlist;
                    else
                    if(playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing && playlist.getState() != PlaybackState.Paused) {
                        // A different service playlist is replaced only when it is not preparing,
                        // playing or paused. In any of those states it is left alone and the local
                        // playlist is not pushed.
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.notifyPlaylistChanged();
                    }
                } else {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.notifyPlaylistChanged();
                }
                episode.invalidateOptionsMenu();
                // pauseTimer is called only when the playlist's current index is the shown track,
                // the service is Paused, and the playlist's current item is the same as the
                // service's.
                if(episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrack) {
                    if(episode.audioService.playbackState == PlaybackState.Paused) {
                        AudioItem currentItem = episode.playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem()))
                            episode.pauseTimer();
                    }
                }
            } else {
                Playlist playlist = episode.audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted only if it is
                // non-empty, the playback mode is 2, and this class's name equals its owner class
                // name or contains its owner id.
                if(playlist != null && playlist.size() > 0 && episode.audioService.getPlaybackMode() == 2) {
                    String className = episode.getClass().getName();
                    if(className.equals(playlist.getOwnerClassName()) || className.contains(playlist.getOwnerId())) {
                        episode.playlist = playlist;
                        // loadTrack receives the adopted playlist's current index.
                        episode.loadTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.serviceBound = false;
        episode.audioService = null;
    }
}
