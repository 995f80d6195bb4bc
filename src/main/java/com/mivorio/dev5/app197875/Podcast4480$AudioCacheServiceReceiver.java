/*
 * Reacts to audio cache broadcasts on behalf of the list activity it holds. Status changes and a
 * loaded cache file redraw the rows, a deleted file or a failed download raises a toast, and a
 * finished or already cached download of a track in the shown playlist can start playback. The
 * activity creates and registers it in onStart and unregisters it in onStop, so it only acts while
 * the screen is started.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast4480$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose playlist, services and list adapter each broadcast reads or changes;
     * fixed by the constructor.
     */
    final Podcast4480 activity;
    
    public Podcast4480$AudioCacheServiceReceiver(Podcast4480 podcast) {
        super();
        this.activity = podcast;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter stays null until refreshListAdapter first runs, so a status change
            // before any playlist is shown is ignored.
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
        else if (!"com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // DOWNLOADED and ALREADY_IN_CACHE both skip this chain and reach the last else branch;
            // the remaining actions are told apart here.
            if ("com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");
                // The toast shows only when the deleted URI is in the playlist this screen shows;
                // deletions of other files pass silently, as do empty URIs.
                if (deletedUri != null && deletedUri.length() > 0 && this.activity.playlist != null && this.activity.playlist.indexOfUri(deletedUri) != -1) {
                    Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FILENAME");
                // Only a load of this cache file name triggers a refresh; loads of any other file
                // name are ignored.
                if (fileName != null && fileName.equals("Podcast4480_cache.dat")) {
                    // Each call starts a new refresh task and replaces the activity's reference,
                    // so onStop cancels only the most recent one.
                    this.activity.startCacheRefreshTask();
                    BaseAdapter loadedAdapter = (BaseAdapter) this.activity.getListAdapter();
                    if (loadedAdapter != null) {
                        loadedAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE");
                // A missing or empty message shows no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            // Reached for both DOWNLOADED and ALREADY_IN_CACHE, so a file that was cached already
            // can still start playback.
            String downloadedUri = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");
            if (downloadedUri != null && downloadedUri.length() > 0) {
                int trackIndex;
                if (this.activity.playlist != null) {
                    // indexOfUri gives -1 for a URI outside this playlist, and a null playlist is
                    // given the same -1, so both skip playback.
                    trackIndex = this.activity.playlist.indexOfUri(downloadedUri);
                }
                else {
                    trackIndex = -1;
                }
                // Playback starts only when the broadcast carries AUTOPLAY true; the
                // download-and-play context action puts true into its fallback start intent, plain
                // download puts false.
                if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false)) {
                    if (this.activity.audioService != null) {
                        // The service gets this playlist before the play intent so TRACK_INDEX
                        // refers to the same list; manual control is set first as well.
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.notifyPlaylistChanged();
                        this.activity.audioService.setManualControl(true);
                    }
                    Intent playIntent = new Intent("com.mivorio.dev5.app197875.audio.action.PLAY", null, this.activity, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);
                    this.activity.startService(playIntent);
                    // Without a binding yet, this binds so the activity gets the service
                    // reference; bindAudioService returns at once when already bound or binding.
                    this.activity.bindAudioService();
                }
            }
        }
    }
}
