/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's shared current playlist, given repeat off and the activity's play order,
 * handed to the audio service and shown in the list. A failed load falls back to expanding from
 * the resource arrays, and an expansion error only clears the refresh spinner. A loaded playlist
 * is saved back at once; an expanded one is not, since the expand request already asks the manager
 * to save after expanding.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast4480$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast4480 activity;
    
    public Podcast4480$PlaylistManagerReceiver(Podcast4480 podcast) {
        super();
        this.activity = podcast;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            int updateService;
            // Worked out against the old playlist, before it is replaced below: 1 when the service
            // is bound and holds either no playlist or one matching the activity's current list,
            // else 0. Example: a bound service with a null playlist gives 1; a service playing
            // another list gives 0.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
                updateService = 0;
            }
            else {
                updateService = 1;
            }
            RepeatMode offMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            // A null result leaves the activity's playlist, list and menu as they were.
            Playlist loadedPlaylist = Podcast4480_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                // Repeat is forced off on every load, while the play order is carried over from
                // the old playlist, or the service, or SEQUENTIAL.
                this.activity.playlist.setRepeatMode(offMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                // Called after the field is replaced, so inside syncServicePlaylist this.playlist
                // and the argument are the same list.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                // Saving also sets this list as the manager's current playlist before the SAVE
                // request goes out.
                this.activity.savePlaylist();
                if (updateService != 0) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
                // Rebuilds the options menu so goto_current_track and the refresh item follow the
                // new list.
                this.activity.invalidateOptionsMenu();
            }
        }
        else if ("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When the saved playlist could not be loaded, it is rebuilt from the resource arrays
            // instead.
            this.activity.expandPlaylist();
        }
        else if ("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            int updateService;
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
                updateService = 0;
            }
            else {
                updateService = 1;
            }
            RepeatMode offMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist expandedPlaylist = Podcast4480_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(offMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                if (updateService != 0) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
                this.activity.invalidateOptionsMenu();
            }
            // Hidden even when no playlist came back, so a finished expansion never leaves the
            // spinner running.
            this.activity.hideRefreshProgress();
        }
        else if (!"com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED and unlisted actions end with no effect; only the manager's ERROR
            // broadcast reaches here, and a missing status is ignored.
            String statusName = intent.getStringExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws IllegalArgumentException for a name that is not an ErrorType
                // constant.
                ErrorType status = ErrorType.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Only an expansion error has a visible effect: it stops the spinner that
                        // expandPlaylist started. Other error statuses are ignored.
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
