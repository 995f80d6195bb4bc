/*
 * Applies PlaylistManager broadcasts to the Podcast2187 activity. A loaded or expanded playlist
 * replaces the activity's playlist: repeat is reset to OFF, the previous shuffle mode carries
 * over, the audio service gets the new list and the list view is rebound, and only a loaded one is
 * saved again. When no saved playlist could be loaded an expansion starts, and both the end of an
 * expansion and an expansion error hide the refresh progress indicator. Saved notices are ignored.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast2187$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast2187 podcast;

	public Podcast2187$PlaylistManagerReceiver(Podcast2187 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist is replaced, so it compares the service's playlist
			// with the old one; it is also true when the service holds no playlist yet, and false
			// with no service.
			boolean correctlyLoaded = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null
					|| podcast.audioService.getPlaylist().matches(podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			// Read before the swap, so the mode of the previous playlist, or else of the service,
			// or else SEQUENTIAL, carries over.
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist playlist = Podcast2187_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.syncServicePlaylist(podcast.playlist);
				podcast.refreshList(podcast.getListView());
				// A loaded playlist is written back to its file; the expanded branch below skips
				// this because the expand request asks the manager to save after expanding.
				podcast.savePlaylist();
				if (correctlyLoaded) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.notifyPlaylistChanged();
				}
				podcast.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist fit, so the list is built afresh from the resource arrays.
			podcast.expandPlaylist();
		} else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean correctlyLoaded = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null
					|| podcast.audioService.getPlaylist().matches(podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist playlist = Podcast2187_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.syncServicePlaylist(podcast.playlist);
				podcast.refreshList(podcast.getListView());
				if (correctlyLoaded) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.notifyPlaylistChanged();
				}
				podcast.invalidateOptionsMenu();
			}
			// Runs whether or not a playlist came back, so the indicator stops whenever an
			// expansion ends.
			podcast.hideRefreshProgress();
		} else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusText = intent.getStringExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws IllegalArgumentException for a name that is not an ErrorType.
				final ErrorType status = ErrorType.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					podcast.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
