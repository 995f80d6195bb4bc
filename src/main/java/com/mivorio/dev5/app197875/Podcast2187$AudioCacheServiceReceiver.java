/*
 * Turns AudioCache broadcasts into updates of the Podcast2187 activity it is built with, reading
 * and driving that activity's playlist, audio service and list adapter. Status changes and the
 * loading of the cache file redraw the list rows, and the latter also starts the cache refresh
 * task. A finished or already cached download of a track in the current playlist starts playback
 * when the broadcast asked for autoplay. Deletions of tracks in this playlist and non-empty error
 * messages appear as toasts, and cancellations are ignored. The activity registers it in onStart
 * and unregisters it in onStop, so it acts only while the activity is started.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast2187$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose fields and methods every branch reads and drives; set once by the
	 * constructor.
	 */
	final Podcast2187 podcast;

	public Podcast2187$AudioCacheServiceReceiver(Podcast2187 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// The call to notifyDataSetChanged() will refresh the layout of the views.
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			// The adapter is null until refreshList first binds a playlist, and the cache service
			// can broadcast before that.
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				// An index of -1, from a missing playlist or a URI this playlist doesn't hold,
				// means the download belongs to another list and nothing plays.
				int index = podcast.playlist != null
						? podcast.playlist.indexOfUri(fromUri)
						: -1;
				if (index != -1
						&& intent.getBooleanExtra(
								"com.mivorio.dev5.app197875.extra.AUTOPLAY", false)) {
					// The service gets this playlist first so that TRACK_INDEX in the PLAY intent
					// below points into it; manual control is set as for the other plays the user
					// starts.
					if (podcast.audioService != null) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.notifyPlaylistChanged();
						podcast.audioService.setManualControl(true);
					}
					intent = new Intent("com.mivorio.dev5.app197875.audio.action.PLAY", null,
							podcast,
							AudioService.class);
					intent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX",
							index);
					intent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE",
							2);
					podcast.startService(intent);
					// Make sure the service is bound.
					podcast.startAudioService();
				}
			}
		} else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && podcast.playlist != null) {
				// Deletions of tracks outside this playlist pass silently.
				if (podcast.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FILENAME");
			// Only the cache's own data file triggers the refresh; LOADED for any other file name
			// is ignored.
			if (filename != null && filename.equals("Podcast2187_cache.dat")) {
				podcast.startCacheRefreshTask();
				// The call to notifyDataSetChanged() will refresh the layout of the views.
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0)
				Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

}
