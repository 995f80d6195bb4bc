/*
 * Receives broadcasts from the audio playback service and keeps the episode screen's controls,
 * seek bar, time display and status text in step with the player. A STATE_CHANGED broadcast is
 * applied in full only when three things hold: it reports player type 2, its current item is the
 * playlist's current item, and that item's index is the track shown here. Otherwise the screen is
 * reset to a stopped look. POSITION_CHANGED moves the seek bar and stores the position in the
 * cache, and TRACK_CHANGED reloads the screen through loadTrack. The receiver keeps no state of
 * its own and is registered only between the activity's onStart and onStop.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast4480_Episode$AudioServiceReceiver extends BroadcastReceiver {

final Podcast4480_Episode episode;

    public Podcast4480_Episode$AudioServiceReceiver(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev5.app197875.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev5.app197875.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which fails the type test below and leads to the
            // reset branch.
            int playerType = intent.getIntExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 0);
            AudioItem current = intent.getParcelableExtra("com.mivorio.dev5.app197875.extra.CURRENT_ITEM");

            // For example, if the playlist's current index is 3, currentTrack is 3 and the items
            // match, the state is applied. If the screen shows track 5 while track 3 plays, the
            // GUI is reset.
            if (playerType==2 && episode.playlist != null && current!= null && episode.playlist.getCurrentIndex()==episode.currentTrack && current.isSameAs(episode.playlist.getCurrentItem())) {
                // A null or unknown state name makes valueOf throw.
                PlaybackState state = PlaybackState.valueOf(stateString);

                episode.updateControlButtons(state == PlaybackState.Playing);

                if (state == PlaybackState.Playing) {
                    episode.updateSeekBar();
                    episode.startTimer();

                    // getStatusOr keeps a non-NONE status recorded in the cache, such as
                    // DOWNLOADED, and falls back to PLAYING otherwise.
                    episode.setStatus(episode.getStatusOr(episode.getCurrentFile(), CacheStatus.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    episode.pauseTimer();

                    episode.setStatus(CacheStatus.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    episode.resetProgress();
                    episode.startTimer();

                    episode.setStatus(episode.getStatusOr(episode.getCurrentFile(), CacheStatus.STOPPED));
                } else if (state == PlaybackState.Preparing) {
                    episode.startTimer();

                    if (episode.playlist != null) {
                        AudioItem playingItem = episode.playlist.getItem(episode.currentTrack);

                        // The buffering text appears only for a remote item that has no downloaded
                        // copy, or for any remote item when the cache is unbound.
                        if (playingItem != null && playingItem.isRemote() && (episode.audioCache == null || !episode.audioCache.isDownloaded(playingItem.getUri()))) {
                            // We're using a remote url, so we need to tell the user to wait
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }

                // Check for a change in state
                if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                    episode.updateGotoTrackItem();
                }
            } else {
                // Not the track shown here - reset the GUI
                episode.resetProgress();
                episode.updateControlButtons(false);
                episode.startTimer();
            }
        } else if ("com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FILE");

            // isCurrentFile rejects a null or empty FILE extra as well as other files.
            if (episode.isCurrentFile(file)) {
                int seekPosition = intent.getIntExtra("com.mivorio.dev5.app197875.extra.SEEK_POSITION", 0);

                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPosition);

                    episode.setCurrentTime(FormatUtils.formatMillis(seekPosition));
                }
                // The position is stored even when there is no seek bar, so
                // updateProgressFromCache can restore it later.
                if (episode.audioCache != null)
                    episode.audioCache.setProgress(file, seekPosition);

            }
        } else if ("com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to do
        } else if ("com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1, which is passed to loadTrack unless currentTrack is also
            // -1.
            int trackIndex = intent.getIntExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", -1);

            if (trackIndex != episode.currentTrack) {
                // Track changed

                episode.loadTrack(trackIndex);
            }
        } else if ("com.mivorio.dev5.app197875.broadcast.ERROR".equals(action)) {
            // Error playing file
            if (episode.audioService != null) {
                // The error status is shown only while the playback service is bound.
                episode.setStatus(CacheStatus.ERROR);
            }
        }
    }
}
