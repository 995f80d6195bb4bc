/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, stream, download,
 * cancel or delete it. In onStart the activity binds to two services: AudioService for playback,
 * and AudioCacheService for downloads and per-file status and progress. It also registers three
 * broadcast receivers that call back into its package-visible methods and fields. onStop saves the
 * cache, unbinds whatever is bound and unregisters the receivers. loadTrack is the central
 * refresh: it sets currentTrack, fills the text views, pulls status and position from the cache
 * and matches the controls to the player state. Commands go through the bound service objects, or
 * as startService intents when a service is not bound.
 */
package com.mivorio.dev5.app197875;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast4480_Episode extends SherlockActivity {

    /**
     * Static, so shared by every instance. It gates the download entries in onCreateContextMenu
     * and the download items in onPrepareOptionsMenu, and nothing in this class changes it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Supplies the action bar background that onCreate applies.
     */
    private static IconProvider themeHelper = new IconProvider();

    /**
     * Stays -1 until onCreate resolves the theme index; a negative result selects the
     * untitled-theme branch there.
     */
    int themeId = -1;
    /**
     * Index of the shown episode in playlist, or -1 for none. It is saved under "Track" in
     * onSaveInstanceState and compared with the service's index to tell whether this episode is
     * the one playing.
     */
    int currentTrack = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean showShareAction = false;

    /**
     * playlist, audioService and audioCache are package-visible so the receivers can use them.
     * onStop clears the two service references after unbinding.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCache;
    /**
     * Cached lookup of R.id.seekbar, filled by getSeekBar, resetProgress and updateSeekBar and
     * dropped in onStop. Its values are milliseconds, since loadTrack sets the max to the duration
     * in seconds times 1000.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. The null checks
     * in onStart and onStop keep a receiver from being registered or unregistered twice.
     */
    private Podcast4480_Episode$AudioServiceReceiver audioReceiver;
    private Podcast4480_Episode$FileDownloaderReceiver downloadReceiver;
    private Podcast4480_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Found lazily by the receivers, which also store it here.
     */
    ProgressBar downloadProgress;

    /**
     * Mode used by the Play context item. It is STREAM until onStart reloads it from preferences
     * on every start.
     */
    PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Created with the activity, so it posts to the thread that built it; the cache receiver uses
     * it for a delayed status task.
     */
    final Handler handler = new Handler();

    /**
     * Click handlers for play and pause. updateControlButtons also swaps them onto the shared
     * buttons view.
     */
    private EpisodePlayClickListenerAlt playClickListener = new EpisodePlayClickListenerAlt(this, (byte)0);
    private EpisodePauseClickListenerAlt pauseClickListener = new EpisodePauseClickListenerAlt(this, (byte)0);

    /**
     * serviceBinding marks a bind that has been requested, so onStart does not call bindService
     * again. onStop resets both flags after unbinding.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection audioConnection = new  EpisodePlaybackServiceConnection(this);

    /**
     * Same pair of flags as above, for the cache service connection.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    private ServiceConnection cacheConnection = new  EpisodePlaybackCacheConnection(this);

    /**
     * Drives the current-time view through showLoading and showPaused.
     */
    private TimeViewBlinker timeBlinker = new TimeViewBlinker(new EpisodeIndicatorBlinkerAlt(this));
    boolean timeHidden;

    /**
     * Finds the seek bar once and caches it. Callers test the result and then use the seekBar
     * field directly.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Treats NONE, or an unbound cache, as no information. For example, DOWNLOADED is returned as
     * it is, while NONE yields def.
     */
    final CacheStatus getStatusOr(String file, CacheStatus def) {
        CacheStatus status = audioCache != null ? audioCache.getStatus(file) : CacheStatus.NONE;

        return status == CacheStatus.NONE ?  def : status;
    }

    /**
     * Posted one second later by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new EpisodeProgressUpdaterAlt(this);

    /**
     * Does nothing without a playlist or an item at index. Otherwise currentTrack changes before
     * any view is filled, so getCurrentFile and the status helpers called below already refer to
     * the new track.
     */
    void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrack = index;
                String title = item.getTitle();
                String description = item.getDescription();
                String date = "";
                // A parsable pubDate becomes an abbreviated relative span measured from now in
                // minute steps. An unparsable one is shown raw, and a missing one hides the date
                // view.
                if (item.getPubDate()!=null && item.getPubDate().length()>0) {
                    Date d = DateFormatter.parse(item.getPubDate());
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }else{
                        date = item.getPubDate();
                    }
                }

                TextView title_text = (TextView) findViewById(R.id.title_text);
                if (title_text != null) title_text.setText(title);

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrack!=-1 && playlist!=null) {
                    // The track number is shown 1-based: index 2 in a playlist of 10 passes 3 and
                    // 10 to the x_of_y string.
                    String trackString = getString(R.string.x_of_y,(currentTrack+1),playlist.size());
                    if (trackText!=null){
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (trackText!=null) trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date!=null && date.length()>0) {
                    if (dateText!=null ) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (dateText!=null ) dateText.setVisibility(View.GONE);
                }
                TextView description_text = (TextView) findViewById(R.id.description_text);

                if (description_text != null) {
                    if (description != null) {
                        description_text.setText(description);
                    }else{
                        // A null description shows the no_description text, but an empty one is
                        // shown as empty.
                        description_text.setText(getString(R.string.no_description));
                    }
                }
                String artist = item.getArtist();

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Cache status comes first, then the stored position, so the bar resumes where it
                // was left before the player state below can override it.
                updateCacheStatus(item.getUri());
                updateProgressFromCache(item.getUri());

                // The item's duration is in seconds and the seek bar works in milliseconds, so
                // 1800 s gives a max of 1800000. A zero duration leaves the max and the total time
                // unchanged.
                if (item.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.getDuration()));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                updateGotoTrackItem();
                updateMenuItems();

                // Applies the bound service's current state the same way the STATE_CHANGED
                // broadcast does. This covers a track loaded while the player is already running,
                // with no state change broadcast on its way.
                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());

                    PlaybackState state = audioService.getPlaybackState();

                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startTimer();

                        setStatus(getStatusOr(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        pauseTimer();

                        setStatus(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startTimer();

                        setStatus(getStatusOr(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startTimer();
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getItem(currentTrack);

                            if (playingItem != null && playingItem.isRemote() && (audioCache == null || !audioCache.isDownloaded(playingItem.getUri()))) {
                                // We're using a remote url, so we need to tell the user to wait
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starting the service and binding to it are separate steps. The bind happens once, flagged by
     * serviceBinding, and when the service is already bound the seek bar is refreshed at once
     * instead.
     */
    void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound to the service
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its own label.
     */
    void setStatus(CacheStatus cs) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cs == CacheStatus.STOPPED || cs == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cs.getLabel(this));
            }
        }
    }
    
    /**
     * Plays the current track, and does nothing unless currentTrack is a valid playlist index.
     * Local and bundled items play directly. Remote items go through the cache: a downloaded copy
     * plays, otherwise the file is streamed or downloaded first, depending on mode. Live streams
     * fall through without action.
     */
    void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // This runs only when bound: the service gets this playlist, is reset and is
                // marked active before any play intent below is sent.
                audioService.setPlaylist(playlist);

                audioService.resetPlayer();
                audioService.setPlaylistActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);

            if (item != null) {
                if (item.isLocalFile() || item.isBundled()) {
                    Intent playIntent = new Intent("com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);

                    // The seek bar position, in milliseconds, is both sent as SEEK_TO and stored
                    // in the cache, so playback starts from where the bar stands.
                    int seekTo = getSeekPosition();

                    playIntent.putExtra("com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo);

                    // Save progress
                    if (audioCache != null) {
                        audioCache.setProgress(item.getUri(), seekTo);
                    }

                    setStatus(CacheStatus.PLAYING);

                    // Start and bind to the AudioService
                    startAndBind(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote file - see if it's already in the cache
                    if (audioCache != null) {
                        if (audioCache.isDownloaded(item.getUri())) {
                            // File is already downloaded, play it
                            Intent playIntent = new Intent("com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            playIntent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();

                            playIntent.putExtra("com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo);

                            // Save progress
                            audioCache.setProgress(item.getUri(), seekTo);

                            // A downloaded file is still labelled STREAMING when the service is
                            // already streaming this same item.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                setStatus(CacheStatus.STREAMING);
                            } else {
                                setStatus(CacheStatus.PLAYING);
                            }

                            // Start and bind to the AudioService
                            startAndBind(playIntent);
                        } else {
                            if (mode == PlayMode.STREAM) {
                                // Stream the file
                                Intent playIntent = new Intent("com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                playIntent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();

                                playIntent.putExtra("com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo);

                                // Save progress
                                audioCache.setProgress(item.getUri(), seekTo);

                                // The mirror case of the one above: a stream request shows PLAYING
                                // when the service already plays this item from the cache.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
                                    setStatus(CacheStatus.PLAYING);
                                } else {
                                    setStatus(CacheStatus.STREAMING);
                                }

                                // Start and bind to the AudioService
                                startAndBind(playIntent);
                            } else {
                                // Download it in the background and play it when it's finished
                                if (isDownloadable(item.getUri())) {
                                    String uri = item.getUri();

                                    // The stored position is saved before the download starts, so
                                    // autoplay after the download can pick it up from the cache.
                                    if (uri != null && uri.length() > 0) {
                                        if (NetworkChecker.isStorageAvailable()) {
                                            audioCache.setProgress(item.getUri(), getSeekPosition());

                                            // download returns false when the download could not
                                            // be started, which the user sees as a toast.
                                            if (!audioCache.download(uri, false, true)) {
                                                Toast.makeText(Podcast4480_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast4480_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }else {
                        Toast.makeText(Podcast4480_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The shared buttons view switches listeners too, so
     * while playing a tap anywhere on it pauses.
     */
    void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache is unbound. A status such as NONE, CANCELLED or ERROR allows a
     * download.
     */
    private boolean isDownloadable(String file) {
        boolean downloadable = false;

        if (audioCache != null) {
            // Don't attempt to download files that are already queued, are downloading, have downloaded, or are playing
            CacheStatus status = audioCache.getStatus(file);

            downloadable = status != CacheStatus.QUEUED &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING;
        }

        return downloadable;
    }

    /**
     * Only checks that the service holds this playlist, whatever index it is on and whether it is
     * actually playing. isPlayingCurrentTrack adds the index test.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylistId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * QUEUED counts as downloading, so the cancel entries appear before any bytes arrive.
     */
    private boolean isDownloading(String file) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(file);

            return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }

        return false;
    }

    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylistId())) {
                if (audioService.getCurrentIndex() == currentTrack) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Null and empty uris never match, even when getCurrentFile is empty.
     */
    final boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Pauses only if the service holds this playlist at the shown index. The cache is marked
     * PAUSED before the pause intent goes out, so the status is recorded even before the service
     * reports its new state.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playing = false;
            if (playlist.isSamePlaylist(audioService.getPlaylistId())) {
                if (audioService.getCurrentIndex() == currentTrack) {
                    playing = true;
                }
            }

            if (playing) {
                // Set pause status
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }

                startService(new Intent("com.mivorio.dev5.app197875.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    final void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns milliseconds from the seek bar, or 0 when the layout has none.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Does nothing while the cache is unbound, so the old status text stays.
     */
    final void updateCacheStatus(String file) {
        if (audioCache != null) {
            setStatus(audioCache.getStatus(file));
        }
    }

    /**
     * Empty string without a playlist or a track at currentTrack; otherwise the uri of that item.
     */
    final String getCurrentFile() {
        return playlist != null ? playlist.getUri(currentTrack) : "";
    }

    /**
     * Only a positive stored position is applied; 0 leaves the bar and the time text as they were.
     */
    final void updateProgressFromCache(String file) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(file);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);

                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Shows the item when the service holds this playlist and the playlist's current index differs
     * from the shown track. The menu is invalidated only when the visibility really changes.
     */
    final void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean showItem = audioService != null && currentTrack!= -1 &&
                    isCurrentTrackPlaying() && !(playlist != null && playlist.getCurrentIndex()==currentTrack);

            if (visible != showItem) {
                gotoTrackItem.setVisible(showItem);

                // Visibility changed - update the menu
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu, but flips only the items whose visibility
     * differs and invalidates the menu once at the end if any changed. Here isRemote means a
     * remote item without a downloaded copy.
     */
    final void updateMenuItems() {
        // Update download items
        boolean invalidateOptionsMenu = false;

        if (audioCache != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);

            boolean isRemote = item != null && item.isRemote() && !audioCache.isDownloaded(file);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean showItem = isRemote && isDownloadable(file);

                if (visible != showItem) {
                    downloadItem.setVisible(showItem);

                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING shows cancel here, while onPrepareOptionsMenu also counts
                // QUEUED through isDownloading.
                boolean showItem = isRemote && (audioCache != null && audioCache.getStatus(file) == CacheStatus.DOWNLOADING);

                if (visible != showItem) {
                    cancelDownloadItem.setVisible(showItem);

                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is offered only for a remote item that has a downloaded copy; local and
                // bundled items never show it.
                boolean showItem = item != null && item.isRemote() && audioCache.isDownloaded(getCurrentFile());

                if (visible != showItem) {
                    deleteItem.setVisible(showItem);

                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);

                invalidateOptionsMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);

                invalidateOptionsMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);

                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) invalidateOptionsMenu();
    }

    final void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Zeroes the bar and time without touching the stored progress in the cache.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Finds the seek bar again on every call and changes nothing unless a service is bound. If the
     * service is prepared and playing this track, the max, position and total come from it in
     * milliseconds. Otherwise the bar falls back to the position stored in the cache. Either way
     * the seek listener is attached again and the buttons are set.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playingCurrentFile = false;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId())) {
                if (audioService.getCurrentIndex() == currentTrack) {
                    playingCurrentFile = true;
                }
            }

            if (audioService.isPrepared() && playingCurrentFile) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);

                    setCurrentTime(FormatUtils.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar runs progressUpdater on the UI thread one
                    // second later, and only while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Fall back to the progress stored in the cache
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;

                if (audioCache != null && item != null) {
                    int progress = audioCache.getProgress(item.getUri());

                    if (progress > 0) {
                        seekBar.setProgress(progress);

                        setCurrentTime(FormatUtils.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

            // Pause is shown only when the service is playing this very track, not merely playing
            // something.
            updateControlButtons(audioService.isPlaying() && playingCurrentFile);
        }
    }

    /**
     * Freezes the time view in its paused look.
     */
    final void pauseTimer() {
        if (timeBlinker != null) {
            timeBlinker.showPaused();
        }
    }

    /**
     * Acts only after setCurrentTime has looked up currentTimeText; before that the call has no
     * effect.
     */
    final void startTimer() {
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.showLoading();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);

        finish();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds. Download and delete go through the bound
     * cache, or as intents to AudioCacheService when it is unbound. Cancel has no unbound
     * fallback.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            case 12:
                // Download and don't autoplay
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            case 11:
                // Download and autoplay
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", true);

                    startService(intent);
                }
                break;
            case 13:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;
            case 14:
                // Stream file
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                // Play file
                startPlayback(playbackMode);
                break;
            case 16:
                // Pause acts only when the service plays this playlist at the shown index, while
                // stop below needs only the same playlist.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isCurrentTrackPlaying()) {
                    startService(new Intent("com.mivorio.dev5.app197875.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                // Reset playback to beginning
                if (isCurrentTrackPlaying()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();

                        if (playingItem != null) {
                            audioCache.setProgress(playingItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                // Start deleting the file from the cache
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
                break;
            default:
                // Pass up
                success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Builds the layout, wires the buttons and the action bar, and restores currentTrack. On a
     * fresh activity playlist is still null here, so the first loadTrack happens in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.podcast_episode_podcast4480);

        TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text!=null) {
            try {
                // An unrecognized color string throws IllegalArgumentException, which is caught,
                // so the status text keeps its default color.
                status_text.setTextColor(ColorUtils.parseColor("#bebebe"));
            } catch (final IllegalArgumentException exc) {
                // Unrecognized color
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // A long press on play, pause or the buttons view opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeIndex(this,"com.mivorio.dev5.app197875.Podcast4480");
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setBackground(actionBar, themeHelper.getActionBarBackground(this, "list"));
            // Are we using a theme?
            if (themeId >= 0) {
                // Yes
                ActionBarHelper.getAppTitle(Podcast4480_Episode.this, themeId);
            } else {
                // No
                getString(R.string.app_name);
            }
        }

        View headingBox = findViewById(R.id.background_frosting);
        if (headingBox != null) {
            headingBox.setBackgroundColor(Color.argb(127, 51, 51, 51));
        }

        if (icicle != null) {
            // The "Track" value is written by onSaveInstanceState, so a restored activity keeps
            // the episode it showed.
            currentTrack = icicle.getInt("Track");

            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast4480_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        ActivityTracker.onCreate(this);

        // Hardware volume keys control music playback volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The menu is built only when both the cache and the playlist exist. For a local or already
     * downloaded item it offers play, pause and stop according to the player state. For a remote
     * item without a copy it offers the download entries, cancel, stream and player controls
     * according to the cache status. Rewind is added while the bar has progress, and delete when a
     * downloaded copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                boolean isRemote = item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentFile());

                if (!isRemote) {
                    if (audioService != null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    // Both download entries need downloadEnabled and a status that isDownloadable
                    // accepts.
                    if (downloadEnabled && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String file = getCurrentFile();

                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(file);

                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused. For example, a QUEUED file still offers
                        // it.
                        if (status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED) {
                            // Add the streaming menu item
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Add rewind menu item, if necessary
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCache.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // Dialog id 0 is built by DialogFactory; any other id is left to the superclass.
            case 0:
                dialog = DialogFactory.create(this);
                break;
        }

        return dialog;
    }

    /**
     * Keeps references to the four items whose visibility updateMenuItems and onPrepareOptionsMenu
     * change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            // Find the share item
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // Get the action provider
                ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();

                if (sap != null) {
                    // Set the history file
                    sap.setShareHistoryFileName("share_history.xml");
                    // Get text for the item we are sharing
                    String shareText = "";

                    // Get the activity title
                    String label = getTitle().toString();

                    if (playlist != null) {
                        // Playlist activity
                        AudioItem audioItem = playlist.getItem(currentTrack);

                        if (audioItem != null) {

                            String enclosedStuff = "";
                            String title = audioItem.getTitle();

                            String artist = audioItem.getArtist();
                            String duration = audioItem.getDurationText();
                            String publishDate = audioItem.getPubDate();
                            boolean haveArtist = artist != null && artist.length() > 0;
                            boolean haveDuration = duration != null && duration.length() > 0;
                            boolean havePublishDate = publishDate != null && publishDate.length() > 0;

                            // Build the share item string
                            if (haveArtist || haveDuration || havePublishDate) {
                                enclosedStuff += "(";

                                if (haveArtist) {
                                    enclosedStuff += artist;

                                    if (haveDuration) {
                                        enclosedStuff += ", " + duration;
                                    }
                                    if (havePublishDate) {
                                        Date d = DateFormatter.parse(publishDate);

                                        if (d != null) {
                                            enclosedStuff += ", " + DateUtils.formatDateTime(Podcast4480_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (haveDuration) {
                                    enclosedStuff += duration;

                                    if (havePublishDate) {
                                        Date d = DateFormatter.parse(publishDate);

                                        if (d != null) {
                                            enclosedStuff += ", " + DateUtils.formatDateTime(Podcast4480_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (havePublishDate) {
                                    Date d = DateFormatter.parse(publishDate);

                                    if (d != null) {
                                        enclosedStuff += DateUtils.formatDateTime(Podcast4480_Episode.this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                enclosedStuff += ")";
                            }

                            if (enclosedStuff.length() > 0) {
                                title += " " + enclosedStuff;
                            }

                            // Append the URL
                            title += " " + audioItem.getUri();

                            shareText = title;
                        }
                    } else {
                        shareText = label;
                    }

                    // Set the text to share
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    // The built text is wrapped in the listening_to string and offered as plain
                    // text.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                    sap.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Common items are added after the share item is handled, so removing R.id.share affects
        // only this menu's inflated items.
        ActionBarHelper.inflateCommonItems(mi, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        // Drops the background image's drawables so the destroyed activity no longer holds them.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Takes the manager's current playlist only when it has one, and loads TRACK_INDEX when given.
     * A missing index keeps the track already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Get the current playlist
            Playlist p = Podcast4480_PlaylistManager.getCurrentPlaylist();

            if (p != null) {
                playlist = p;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);

                startActivity(prefsIntent);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {

                    // -1 means the playlist has no current track, and the user is told so by a
                    // toast.
                    int track = playlist.getCurrentIndex();

                    if (track != -1) {
                        loadTrack(track);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.stop:
                if (isCurrentTrackPlaying()) {
                    startService(new Intent("com.mivorio.dev5.app197875.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.rewind:
                // Reset playback to beginning
                if (isCurrentTrackPlaying()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();

                        if (playingItem != null) {
                            audioCache.setProgress(playingItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
                break;
            default:
                // Reports unhandled only when neither ActionBarHelper nor the superclass accepts
                // the item.
                if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
                    success = false;
                }
                break;
        }

        return success;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Recomputes the four items from scratch each time the menu is prepared. Go-to is shown when
     * the service holds this playlist and its current index is set and differs from the shown
     * track, e.g. playing 2 while showing 4.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylistId())) {
                    int track = playlist.getCurrentIndex();

                    gotoTrackItem.setVisible(track != -1 && track != currentTrack);
                } else {
                    gotoTrackItem.setVisible(false);
                }
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download and cancel items need a remote item without a downloaded copy. Delete needs
        // a remote item with one.
        if (downloadEnabled && audioCache != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem current = playlist.getItem(currentTrack);
            boolean good = current != null && current.isRemote() && !audioCache.isDownloaded(file);

            if (downloadItem != null) {
                downloadItem.setVisible(good && isDownloadable(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(good && isDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(current != null && current.isRemote() && audioCache.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved so onCreate can restore the shown episode after the activity is recreated.
        state.putInt("Track", currentTrack);
    }

    /**
     * The order matters. The playlist is fetched before any track is loaded, a saved currentTrack
     * takes priority over the intent's TRACK_INDEX, and the playback mode is read before the
     * services are bound and the receivers registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        // Check stored playlist
        if (playlist == null) {
            playlist = Podcast4480_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast4480_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrack!=-1 ) { // If we have already a track set, lets load it
                loadTrack(currentTrack); // Force the update
            } else { // Let's take the track to play from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Load the playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start the audio service and bind to it
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;

            Intent startServiceIntent = new Intent("com.mivorio.dev5.app197875.audio.action.START", null, getApplicationContext(), AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);

            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent startServiceIntent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered, with a filter listing
        // the actions its service broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5.app197875.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new Podcast4480_Episode$AudioServiceReceiver(this);

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            downloadReceiver = new Podcast4480_Episode$FileDownloaderReceiver(this);

            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioCacheReceiver = new Podcast4480_Episode$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Refresh the seek bar
        updateSeekBar();
    }

    /**
     * Saves the cache first, while audioCache may still be bound, and falls back to an intent
     * otherwise. It then unbinds both services and clears their flags so the next onStart binds
     * again, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCache != null) {
            // The same file name is what the cache receiver's LOADED branch matches.
            audioCache.startSaving("Podcast4480_cache.dat");
        } else {
            // Ask the service to save the cache
            Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev5.app197875.extra.FILENAME", "Podcast4480_cache.dat");

            startService(intent);
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);

            downloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);

            audioCacheReceiver = null;
        }

        // Cleared so the next lookup finds the views afresh after a restart.
        statusText = null;
        seekBar = null;

        ActivityTracker.onStop(this);
    }
}
