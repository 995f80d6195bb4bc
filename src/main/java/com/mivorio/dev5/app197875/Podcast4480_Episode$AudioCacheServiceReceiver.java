/*
 * Receives broadcasts from the audio cache service and applies those about the episode screen's
 * current file to that activity. It updates the status text, the download progress bar and the
 * menu items, and it starts playback when a finished download asked for autoplay. Each branch
 * compares the broadcast's file extra with episode.getCurrentFile() and ignores events for other
 * files. The LOADED branch is the exception and matches a fixed cache file name instead. The
 * receiver keeps no state of its own and writes straight into the activity's package-visible
 * fields (downloadProgress, audioCache, audioService, playlist, handler). The activity registers
 * it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast4480_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

/**
 * The activity whose views and fields every branch reads and changes; it is set once in the
 * constructor.
 */
final Podcast4480_Episode episode;

    public Podcast4480_Episode$AudioCacheServiceReceiver(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    /**
     * Dispatches on the action string; an action with no matching branch is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FILENAME");

            // LOADED is matched against the file name that onStop passes to the cache's save call,
            // not against the current track, so the menu refreshes whenever that cache file
            // reports loaded.
            if (fileName != null && fileName.equals("Podcast4480_cache.dat")) {
                // Cache completed loading - update the menu items
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            // A missing or empty FROM_URI never matches, because getCurrentFile returns an empty
            // string when no playlist is set.
            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                // The progress bar is found lazily and stored back in the activity; it can still
                // be null if the layout lacks it, which is why it is checked a second time.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateMenuItems();

                // AUTOPLAY defaults to false, so a DOWNLOADED or ALREADY_IN_CACHE broadcast
                // without the extra only marks the file as downloaded.
                if (intent.getBooleanExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false)) {
                    Intent playIntent = new Intent("com.mivorio.dev5.app197875.audio.action.PLAY",
                            null,
                            episode.getApplicationContext(),
                            AudioService.class);

                    episode.setStatus(CacheStatus.PLAYING);

                    // The cache and playlist are null before binding and after onStop, so the
                    // per-file status is stored only while both are available.
                    if (from != null && episode.audioCache != null && episode.playlist != null) {
                        // Without a bound audio service the position is -1, and only the status is
                        // stored. Otherwise the service's current position is saved with it, e.g.
                        // 73000 ms together with PLAYING.
                        int position = episode.audioService != null ? episode.audioService.getPosition() : -1;

                        if (position != -1) {
                            episode.audioCache.setProgressStatus(from, position, CacheStatus.PLAYING);
                        } else {
                            episode.audioCache.setStatus(from, CacheStatus.PLAYING);
                        }
                    }

                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);

                    // Starts the service with the play intent, and binds to it if not yet bound.
                    episode.startAndBind(playIntent);
                } else {
                    episode.setStatus(CacheStatus.DOWNLOADED);

                    if (from != null && episode.audioCache != null && episode.playlist != null) {
                        int position = episode.audioService != null ? episode.audioService.getPosition() : -1;

                        if (position != -1) {
                            episode.audioCache.setProgressStatus(from, position, CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCache.setStatus(from, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                // Show the deleted message for a few seconds
                episode.setStatusText(context.getString(R.string.status_deleted));

                if (episode.handler != null) {
                    // After 4500 ms a DeletedStatusTask built from this receiver runs on the
                    // activity's handler; without a handler nothing is scheduled.
                    episode.handler.postDelayed(new DeletedStatusTask(this), 4500);
                }

                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                episode.setStatus(CacheStatus.CANCELLED);

                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                // Update the status text with the error
                String errorMessage = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE");

                // A non-empty message from the service is shown through the error_message format.
                // Otherwise setStatus shows the generic ERROR label.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Override the message
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    // Use a generic message
                    episode.setStatus(CacheStatus.ERROR);
                }

                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FILE");

            if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile())) {
                String statusString = intent.getStringExtra("com.mivorio.dev5.app197875.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must be exactly the name of a CacheStatus constant; any
                    // other text makes valueOf throw IllegalArgumentException out of onReceive.
                    CacheStatus status = CacheStatus.valueOf(statusString);

                    episode.setStatus(status);

                    episode.updateMenuItems();
                }
            }
        }
    }
}
