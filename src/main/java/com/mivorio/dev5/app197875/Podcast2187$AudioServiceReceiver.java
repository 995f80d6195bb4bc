/*
 * Mirrors audio service broadcasts into the Podcast2187 activity's list rows, seek bar, time text
 * and status text, but only while the service is playing the activity's own playlist, so
 * broadcasts about any other playlist are dropped. State changes redraw the rows, position changes
 * move the seek bar and time, and error messages replace the status text; now-playing text and
 * track changes are ignored.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast2187$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast2187 podcast;

	public Podcast2187$AudioServiceReceiver(Podcast2187 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (podcast.isPlayingPlaylist()) {
			if ("com.mivorio.dev5.app197875.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED".equals(action)) {
				if (podcast.seekBar != null) {
					final String SEEK_POSITION = "com.mivorio.dev5.app197875.extra.SEEK_POSITION";
					// A broadcast without the extra puts the seek bar and time at 0.
					int position = intent.getIntExtra(SEEK_POSITION, 0);
					if (podcast.audioService != null) {
						// The maximum is refreshed from the service's duration before the progress
						// is set, so the position falls in the current track's range; with no
						// service the previous maximum stays.
						podcast.seekBar.setMax(podcast.audioService.getDuration());
					}
					podcast.seekBar.setProgress(position);
					podcast.setCurrentTimeText(FormatUtils.formatMillis(position));
				}
			} else if ("com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5.app197875.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					podcast.setStatusText(errorMessage);
			}
		}
	}

}
