/*
 * Mirrors audio service broadcasts into the list screen, but only while the service plays the same
 * playlist the activity shows; broadcasts for any other list are dropped. State changes redraw the
 * rows, position changes move the seek bar and time text, and errors replace the track title.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast4480$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast4480 activity;
    
    public Podcast4480$AudioServiceReceiver(Podcast4480 podcast) {
        super();
        this.activity = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // False while the service is unbound or no playlist is shown, so broadcasts before binding
        // completes are ignored.
        if (this.activity.isPlayingCurrentPlaylist()) {
            if ("com.mivorio.dev5.app197875.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5.app197875.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 0);
                final BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up in onStart and cleared in onStop, so a position broadcast
                // outside that span changes nothing.
                if (this.activity.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev5.app197875.extra.SEEK_POSITION", 0);
                    if (this.activity.audioService != null) {
                        // The maximum is read from the service on every update because the
                        // duration differs per track; without a bound service the old maximum
                        // stays.
                        this.activity.seekBar.setMax(this.activity.audioService.getDuration());
                    }
                    this.activity.seekBar.setProgress(seekPosition);
                    this.activity.setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                }
            }
            else if ("com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The list shows no now-playing text.
            }
            else if (!"com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev5.app197875.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through with no effect; an ERROR message takes the title
                // line until the next setTrackTitle call, and a null message leaves the title as
                // it was.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
