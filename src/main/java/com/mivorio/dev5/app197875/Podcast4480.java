/*
 * Drives a podcast episode list screen: it shows a playlist that is either built from resource
 * arrays or loaded and expanded by the playlist manager service, and lets the user play, pause,
 * rewind, download, delete, share or set each episode as a ringtone. Playback goes through a bound
 * audio service and downloads through a bound cache service; both references are filled
 * asynchronously by connection objects, so most paths check them for null. Four broadcast
 * receivers, registered in onStart and dropped in onStop, feed results back into the playlist,
 * adapter and progress views. Scroll position goes to preferences, and track info and refresh
 * state go to the saved bundle.
 */
package com.mivorio.dev5.app197875;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Podcast4480 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private Podcast4480$AudioServiceReceiver audioServiceReceiver;
    private Podcast4480$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast4480$SetRingtoneReceiver ringtoneReceiver;
    private Podcast4480$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is created and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The action bar refresh item; null before the menu is built or when needRefreshAction is
     * false, in which case showRefreshProgress defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Added to list positions to get playlist indices; the field is private and only read, so it
     * keeps 0 and positions equal indices.
     */
    private int listOffset;
    private PlayMode playbackMode;
    /**
     * One toast reused by the shuffle and repeat setters, so quick toggles replace its text
     * instead of queueing new toasts.
     */
    private Toast toast;
    /**
     * True from a bindService call on the audio service until onStop unbinds; together with
     * serviceBound it keeps bindAudioService from binding twice.
     */
    private boolean bindingInProgress;
    private boolean audioCacheBinding;
    /**
     * Checked in onContextItemSelected before the ringtone, notification, alarm and share groups
     * act; only canShare starts true.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean retainingConfig;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager service rather than being built in place; it
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean showShareAction;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
     * applied once.
     */
    private Parcelable listState;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Last text given to setTrackTitle, saved in the bundle so an error title survives recreation.
     */
    private String statusText;
    private int displayRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    private TimeViewBlinker timeViewBlinker;
    /**
     * Created during construction on the activity's thread, so runnables posted to it touch views
     * on that thread.
     */
    private final Handler mainHandler;
    /**
     * Static switch for the download items in the row context menu; true from class load.
     */
    private static boolean downloadEnabled;
    private static IconProvider themeHelper;
    /**
     * -1 until onCreate fills it from ActionBarHelper.getThemeIndex; also used to pick the app
     * title for fallback share text.
     */
    int sourceId;
    /**
     * The list shown on screen; null until built or loaded, and replaced wholesale by the playlist
     * manager receiver, so code reads the field fresh each time.
     */
    Playlist playlist;
    /**
     * Track info dialog state: restored from the bundle in onCreate, filled by applyTrackInfo and
     * shown by onPrepareDialog for dialog 2.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Filled when the audio service connection completes and nulled in onDestroy; binding is
     * asynchronous, so it is null for a while after onStart.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * The item whose track info is being fetched and the task fetching it; pendingItem is saved in
     * the bundle so a recreated activity fetches again, and onDestroy cancels pendingTask.
     */
    AudioItem pendingItem;
    CancellableTask pendingTask;
    /**
     * Declared volatile so a write from another thread is seen by differsFromLastHtml; saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * Most recent task started by startCacheRefreshTask; onStop cancels it.
     */
    CacheRefreshTask cacheRefreshTask;
    boolean timeHidden;
    int trackInfoScrollY;
    Runnable updateRunnable;
    AudioCache adapterListener;
    /**
     * True while the matching service is bound; onStop unbinds only when set.
     */
    boolean audioCacheBound;
    boolean serviceBound;
    /**
     * Makes refreshListAdapter restart playback once; onCreate clears it.
     */
    boolean needsResumeSync;

    static {
        // Runs once per class load, so all instances share one icon provider and the download
        // switch.
        Podcast4480.downloadEnabled = true;
        Podcast4480.themeHelper = new IconProvider();
    }

    public Podcast4480() {
        super();
        this.playbackMode = PlayMode.STREAM;
        this.canShare = true;
        this.showShareAction = false;
        this.timeHidden = false;
        this.mainHandler = new Handler();
        // -1 marks sourceId as not chosen yet; onCreate only looks it up in that case.
        this.sourceId = -1;
        this.serviceBound = false;
        this.audioCacheBound = false;
        this.bindingInProgress = false;
        this.audioCacheBinding = false;
        this.needsResumeSync = false;
        this.canSetRingtone = false;
        this.canSetNotification = false;
        this.canSetAlarm = false;
        // The connection, blinker and updater objects get this activity so their callbacks can
        // write its fields.
        this.audioServiceConnection = new PlaylistServiceConnection(this);
        this.audioCacheConnection = new PlaylistCacheServiceConnection(this);
        this.timeViewBlinker = new TimeViewBlinker(new PlaylistIndicatorBlinker(this));
        this.updateRunnable = new PlaylistProgressUpdater(this);
        // -1 until onCreate reads the rotation of the default display.
        this.displayRotation = -1;
        this.toast = null;
    }

    /**
     * Builds the share text for one item: title, then artist, album and date in parentheses when
     * present, then the URI, all wrapped in listening_to. Title "Ep 1", artist "Ann" and URI
     * "e1.mp3" give "Ep 1 (Ann) e1.mp3". A null item, or one with neither title nor URI, gives "".
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.getTitle();
            // Details in parentheses are added only after a non-empty title; without a title only
            // the URI is used.
            if (description != null && description.length() > 0) {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String date = audioItem.getPubDate();
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasDate = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (date != null && date.length() > 0) {
                    hasDate = true;
                }
                // Details join with ", " in the fixed order artist, album, date; an item with
                // artist "Ann" and a date but no album gives "Ep 1 (Ann, <date>) e1.mp3".
                if (hasArtist || hasAlbum || hasDate) {
                    description += " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed by DateFormatter and shown as an
                            // abbreviated date in the device's locale.
                            description = description + ", " + DateUtils.formatDateTime(this, DateFormatter.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        description = description + album;
                        if (hasDate) {
                            description = description + ", " + DateUtils.formatDateTime(this, DateFormatter.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        description += DateUtils.formatDateTime(this, DateFormatter.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.getUri();
            }
            else {
                final String uri = audioItem.getUri();
                description = "";
                if (uri != null) {
                    final int length = uri.length();
                    description = "";
                    if (length > 0) {
                        description = audioItem.getUri();
                    }
                }
            }
        }
        // Wrapped in listening_to only when something was found; otherwise "" is returned so
        // callers can substitute the app title.
        return description.length() > 0 ? this.getString(R.string.listening_to, new Object[] { description }) : "";
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 that setRingtoneFromItem receives to display names
     * for its toasts; any other code throws IllegalArgumentException.
     */
    private String describeRingtoneType(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * A null URI never counts as different, so it never starts a fetch. While lastBadUrl is null,
     * every non-null URI differs.
     */
    boolean differsFromLastHtml(final String anObject) {
        return anObject != null && !anObject.equals(this.lastBadUrl);
    }

    /**
     * Share text comes from the service's now-playing text and current URI when it has a track,
     * else from the playlist's current item, else from the app title. Example: now playing "Ep 2"
     * with URI "e2.mp3" gives listening_to("Ep 2") followed by " e2.mp3".
     */
    private Intent buildShareIntent() {
        String text = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            final String nowPlaying = this.audioService.getNowPlayingText();
            // The no_track placeholder counts as nothing playing, so it never ends up in a share.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
            }
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentItem.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeItem(this.playlist.getCurrentItem());
        }
        // The app title fallback covers both an empty service result and a playlist with no
        // current index, so the shared text is never empty.
        String shareText = text;
        if (text.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getAppTitle(this, this.sourceId) });
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * Plays the given index of this playlist through the audio service, resuming at the position
     * the cache service stored for that URI. The playlist's current index moves even when nothing
     * can be sent because the service is unbound.
     */
    void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Requires the list adapter to be set, which refreshListAdapter does; the item comes from
        // the adapter, not the playlist.
        final AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
        if (item != null && this.audioService != null) {
            // The service gets this playlist before the play intent so TRACK_INDEX refers to the
            // same list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.notifyPlaylistChanged();
            this.audioService.setManualControl(true);
            // The play action and target class come from the bound service instance itself.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                final int savedPosition = this.audioCacheService.getProgress(item.getUri());
                // A negative stored progress adds no SEEK_TO; 0 or more is sent, so a rewound
                // track explicitly starts at 0.
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev5.app197875.extra.SEEK_TO", savedPosition);
                }
            }
            this.startService(intent);
            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            this.trackTitleView = null;
            // Binds with the same intent when not bound yet; bindingInProgress stops
            // bindAudioService from issuing a second bind meanwhile.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binds to the audio service at most once at a time, since serviceBound and bindingInProgress
     * both stop it. Called from onStart and after an autoplay download; onStop clears both flags
     * after unbinding.
     */
    final void bindAudioService() {
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // Uses the START action and player type 2, the same player type the play paths send.
            final Intent intent = new Intent("com.mivorio.dev5.app197875.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the play order to the playlist, which is the service's own while it plays this list.
     * A null or empty message, as the menu path passes, shows nothing.
     */
    private void setShuffleMode(final ShuffleMode playOrder, final String message) {
        if (this.playlist != null) {
            this.playlist.setShuffleMode(playOrder);
        }
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so repeated taps update one toast rather
            // than queueing many.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist separately, then stores its enum
     * name under REPEAT_MODE; unlike setShuffleMode, the service is told directly even when it
     * plays another list.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        // commit returns only after the preference write finishes, so the value is stored before
        // the toast shows.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev5.app197875.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The text is recorded first so onSaveInstanceState keeps it even when the view is missing;
     * the view is looked up lazily because playTrack and onStop clear the cached reference.
     */
    void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the time view up once and caches it; a layout without time_current makes this do
     * nothing.
     */
    void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Each call replaces the stored task reference, so onStop cancels only the most recent task.
     */
    void startCacheRefreshTask() {
        this.cacheRefreshTask = new CacheRefreshTask(this);
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.execute(new Void[0]);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and its cache file exists on
     * disk; an unbound service reads as not downloaded.
     */
    boolean isDownloaded(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * Podcast4480_playlist.json, and shows the refresh spinner until a PLAYLIST_EXPANDED or
     * expansion ERROR broadcast hides it.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast4480_PlaylistManager.class);
        // The folder, source, repeat mode and detail activity must match the builder in
        // onCreate, so expanded and built-in playlists behave the same. Unlike that builder, no
        // tracks are added here; the manager receives the array IDs instead.
        final Playlist expanded = new PlaylistBuilder(this).setDirectory("Podcast4480/podcast_playlist_197875_5_4480").setSource(PlaylistSource.MANUAL).setShuffleMode(this.getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.mivorio.dev5.app197875.Podcast4480_Episode").build();
        if (expanded != null) {
            // The template travels through the manager's static current playlist rather than the
            // intent, and is set before the request is sent.
            Podcast4480_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4480_track_files);
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4480_track_titles);
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast4480_track_descriptions);
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4480_track_types);
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", "Podcast4480_playlist.json");
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        }
        else {
            // When building fails, the list is redrawn with whatever playlist it already had.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListAdapter(this.getListView());
        }
    }

    /**
     * Asks the manager to load Podcast4480_playlist.json, passing a maximum age in milliseconds;
     * 86400000 ms is one day, which onCreate and onRestart pass in the usual case.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.action.LOAD", null, this, Podcast4480_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", "Podcast4480_playlist.json");
        intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and for type 1 only that the device has a phone radio; each
     * failure shows its own long toast. On success the item, folder and type go to
     * SetRingtoneService, whose result comes back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state stops here.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.describeRingtoneType(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else {
                        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                        int hasPhone;
                        // A missing TelephonyManager counts as having a phone, so only a device
                        // reporting PHONE_TYPE_NONE is refused a ringtone; notification and alarm
                        // sounds are allowed either way.
                        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            hasPhone = 0;
                        }
                        else {
                            hasPhone = 1;
                        }
                        if (hasPhone == 0 && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5.app197875.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev5.app197875.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                            intent.putExtra("com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.describeRingtoneType(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    // The play order of the playlist, else of the service's playlist, else sequential.
    final ShuffleMode getShuffleMode() {
        ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.getShuffleMode();
            }
            else if (this.audioService != null) {
                playOrder = this.audioService.getShuffleMode();
            }
            else {
                playOrder = ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Creates the list adapter on first use, else points the existing one at the current playlist
     * and cache service, then restores the saved scroll position. Called after every playlist
     * swap; a null listView makes it do nothing.
     */
    void refreshListAdapter(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast4480));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                    // A null cache service is not pushed, so the adapter keeps its last one until
                    // onStop detaches it.
                    if (this.audioCacheService != null) {
                        playlistAdapter.setCacheService(this.audioCacheService);
                    }
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Reads the pair saveListPosition writes; without them the list goes to the top.
                this.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
            }
            // Restarts playback once: track 0 plays when the service is stopped, or paused on
            // another playlist; the flag clears even when nothing played.
            if (this.needsResumeSync && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.needsResumeSync = false;
            }
        }
    }

    /**
     * Stores the first visible row and its pixel offset, plus the playlist state and current
     * track. Example: row 12 scrolled 30 px up gives listIndex 12 and listTop -30, which
     * setSelectionFromTop later restores exactly.
     */
    void saveListPosition() {
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View child = this.getListView().getChildAt(0);
        int top;
        if (child == null) {
            top = 0;
        }
        else {
            top = child.getTop();
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.getState().name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * The list to save is handed over through the manager's static current playlist, set before
     * the SAVE request goes out.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.action.SAVE", null, this, Podcast4480_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", "Podcast4480_playlist.json");
        Podcast4480_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Forgets the finished or cancelled track-info fetch; the dialog fields stay as they are.
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    // Scrolls the list back to the row and offset saveListPosition stored.
    void restoreScroll() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        this.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
    }

    /**
     * Drops the cache service reference and the binding flag but leaves audioCacheBound as it is,
     * so onStop still unbinds.
     */
    void onCacheServiceDisconnected() {
        this.audioCacheService = null;
        this.audioCacheBinding = false;
    }

    /**
     * Clears the pending fetch at once, then posts the display through mainHandler so views are
     * touched on the activity's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new ShowTrackInfoRunnable(this, audioItem, trackInfo));
        }
    }

    // Fills the track info dialog fields, adding stream server details when available.
    void applyTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
        // no stream data.
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getCurrentSong().length() > 0) {
                // With a current song, the title gets a blank line and the song: "Show" and "Song
                // A" give "Show", two separators, then "Song A".
                this.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackInfo.getCurrentSong();
            }
            else {
                this.trackInfoTitle = audioItem.getTitle();
            }
            // A server status of 0 reads as offline and any other value as online; listener counts
            // and bitrate follow, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.getServerStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.getPeakListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.getMaxListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.getBitrate()))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides their rows for items
        // shown this way.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.getDescription();
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track when it plays the same list.
    void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getVersion();
                // When the service already holds this.playlist itself, the index is left as it is
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // When the service's list does not match the new one, the method returns
                    // before anything is copied or handed to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only when its item is the one the
                    // service plays; otherwise the playing item is looked up in the new list,
                    // first as the same item, then by URI. Example: the service plays e3.mp3 but
                    // its index points elsewhere; with e3.mp3 at 4 in the new list, the index
                    // becomes 4.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end of the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so the rows show
                // playing or paused at once.
                newPlaylist.setState(this.audioService.getPlaybackState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.notifyPlaylistChanged();
        }
    }

    /**
     * True only when the service is bound and its playlist matches the shown one; receivers and
     * the prev and next buttons use it to choose between commanding the service and moving the
     * local index.
     */
    final boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Puts the indeterminate spinner into the refresh item, or, before that item exists, sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred spinner request is dropped too.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play always sends the whole playlist and its
     * current index to the service; prev and next command the service only when it plays this
     * list, otherwise they move the local index and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.notifyPlaylistChanged();
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    // The playlist's current index, even -1, is sent as is; 0 is used only when
                    // there is no playlist.
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Moving locally changes only which row is current; nothing plays until play
                    // is pressed.
                    this.playlist.moveToPrevious();
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(PlaylistAdvance.MANUAL);
                    final BaseAdapter nextAdapter = (BaseAdapter) this.getListAdapter();
                    if (nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two orders; any order other than SEQUENTIAL counts as
                // shuffled and turns to sequential.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    final ShuffleMode playOrder = ShuffleMode.SHUFFLE;
                    this.setShuffleMode(playOrder, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    final ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(playOrder, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist it
                // starts from OFF, so the first tap sets ONE_TRACK.
                final RepeatMode repeatMode = this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position stored when the menu was built and the group id selects the
     * action; listOffset turns the position into a playlist index. Each listed group returns true
     * even when its guard skips the work, so only unknown groups and an item id of -1 reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        final boolean handled = true;
        final int itemId = menuItem.getItemId();
        boolean result;
        if (itemId != -1) {
            final int index = itemId + this.listOffset;
            switch (menuItem.getGroupId()) {
                default: {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
                case 1: {
                    if (this.canSetRingtone) {
                        // Groups 1, 2 and 3 send ringtone type codes 1, 2 and 4; each is skipped
                        // while its can-set flag is false.
                        this.setRingtoneFromItem(index, 1);
                    }
                    result = handled;
                    break;
                }
                case 2: {
                    if (this.canSetNotification) {
                        this.setRingtoneFromItem(index, 2);
                    }
                    result = handled;
                    break;
                }
                case 3: {
                    if (this.canSetAlarm) {
                        this.setRingtoneFromItem(index, 4);
                    }
                    result = handled;
                    break;
                }
                case 4: {
                    if (this.canShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                String shareText = this.describeItem(shareItem);
                                // An item with neither title nor URI falls back to the app title,
                                // as buildShareIntent does.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getAppTitle(this, this.sourceId) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    result = handled;
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.getType().isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // dialog 3 is shown.
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    result = handled;
                    break;
                }
                // Groups 14 (stream) and 15 (play) both go through playTrack; neither chooses
                // between streaming and cached playback here.
                case 14: {
                    this.playTrack(index);
                    result = handled;
                    break;
                }
                case 15: {
                    this.playTrack(index);
                    result = handled;
                    break;
                }
                case 16: {
                    boolean isCurrent;
                    if (this.audioService != null && this.playlist != null) {
                        // Pause acts only on the row the service is playing from this list; on any
                        // other row the action does nothing.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            isCurrent = true;
                        }
                        else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setManualControl(true);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    result = handled;
                    break;
                }
                case 17: {
                    boolean isCurrent;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            isCurrent = true;
                        }
                        else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setManualControl(true);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    result = handled;
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        int rewound;
                        // The playing row is sought to 0 and its stored progress reset; any other
                        // row only has its stored progress reset, which needs the cache service.
                        // The list is redrawn whenever something changed.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            rewound = 1;
                        }
                        else {
                            rewound = 0;
                        }
                        if (rewound != 0) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setManualControl(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                        }
                        else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                rewound = 1;
                            }
                            else {
                                rewound = 0;
                            }
                        }
                        if (rewound != 0) {
                            final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = handled;
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem == null) {
                            result = handled;
                            break;
                        }
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service with the URI.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(deleteItem.getUri());
                            result = handled;
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", deleteItem.getUri());
                        this.startService(deleteIntent);
                    }
                    result = handled;
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem == null) {
                            result = handled;
                            break;
                        }
                        // Only remote items that are not live streams can be downloaded; other
                        // items are ignored without a message.
                        if (downloadItem.isRemote() && !downloadItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Groups 11 and 12 differ only in this last argument and in the
                                // AUTOPLAY extra of the fallback intent.
                                this.audioCacheService.download(downloadItem.getUri(), false, true);
                                result = handled;
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", downloadItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }
                    }
                    result = handled;
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem == null) {
                            result = handled;
                            break;
                        }
                        if (downloadItem.isRemote() && !downloadItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.getUri(), false, false);
                                result = handled;
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", downloadItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    result = handled;
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.getUri());
                        }
                    }
                    result = handled;
                    break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Sets up the list screen and picks where the playlist comes from: when the manager is already
     * loading or expanding, it waits for that broadcast; when the resources describe an expandable
     * playlist, it asks the manager to load the saved file; otherwise it builds the playlist from
     * the resource arrays and shows it at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.audio_list);
        // sourceId is -1 only on the first creation of this instance.
        if (this.sourceId == -1) {
            this.sourceId = ActionBarHelper.getThemeIndex(this);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.applyIcon(supportActionBar, Podcast4480.themeHelper.getIcon(this, "list"));
        }
        final ListView listView = this.getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        this.registerForContextMenu(listView);
        final View frostingView = this.findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            final boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts like an open dialog when the load age is chosen
            // below.
            restoringTrackInfo = this.pendingItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // Cleared so refreshListAdapter does not restart playback on this creation.
        this.needsResumeSync = false;
        // When a load or expansion is already running, as after a rotation, no new request is
        // sent; the receiver picks up its result.
        if (!Podcast4480_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4480_track_types, R.array.Podcast4480_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliseconds;
                // A fresh start accepts a saved playlist up to one day (86400000 ms) old; with
                // track info open or being fetched, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMilliseconds = 86400000L;
                }
                else {
                    maxAgeMilliseconds = 0L;
                }
                this.loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Here playlist and audioService are both still null, so getShuffleMode gives
                // SEQUENTIAL; repeat is OFF.
                this.playlist = new PlaylistBuilder(this).setDirectory("Podcast4480/podcast_playlist_197875_5_4480").fromResources(this, R.array.Podcast4480_track_files, R.array.Podcast4480_track_titles, R.array.Podcast4480_track_descriptions, R.array.Podcast4480_track_types).setSource(PlaylistSource.MANUAL).setShuffleMode(this.getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.mivorio.dev5.app197875.Podcast4480_Episode").build();
                this.refreshListAdapter(listView);
            }
        }
        else {
            if (bundle == null) {
                // Only without a bundle are the flags recomputed; a recreated activity keeps the
                // values it saved.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4480_track_types, R.array.Podcast4480_track_files);
            }
            // The spinner comes back only for an expansion still running, not for a plain load.
            if (Podcast4480_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Hardware volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.setup(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        StartupHelper.onCreate(this);
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the per-row menu: each item's id is the row position and its group id selects the
     * action in onContextItemSelected (4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete). Nothing is added for
     * an index outside the playlist, and while the cache service is unbound only share can appear.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        boolean isCurrent = true;
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        final int position = adapterContextMenuInfo.position;
        final int index = this.listOffset + position;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.getTitle());
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // This branch covers remote items, not playlist files, that are not cached yet. The
                // else branch covers local or cached items, and a null item.
                if (item != null && item.isRemote() && !item.isPlaylistFile() && !this.audioCacheService.isDownloaded(item.getUri())) {
                    if (Podcast4480.downloadEnabled) {
                        final String uri = item.getUri();
                        boolean canDownload;
                        CacheStatus status;
                        // Download is offered only when the cache status is not queued,
                        // downloading, downloaded or playing; download-and-play is further
                        // withheld while the URI streams.
                        if (this.audioCacheService != null && (status = this.audioCacheService.getStatus(uri)) != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING) {
                            canDownload = true;
                        }
                        else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                contextMenu.add(11, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String uri = item.getUri();
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final String streamUri = item.getUri();
                    boolean canStream;
                    CacheStatus streamStatus;
                    // Stream is offered unless the URI is already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCacheService != null && (streamStatus = this.audioCacheService.getStatus(streamUri)) != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING && streamStatus != CacheStatus.DOWNLOADED
                            && streamStatus != CacheStatus.PLAYING) {
                        canStream = true;
                    }
                    else {
                        canStream = false;
                    }
                    if (canStream) {
                        contextMenu.add(14, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service plays this playlist and the row
                    // is its current track.
                    if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs a playing or paused current row, and rewind also needs a position
                    // past 0; a row that is not current offers rewind only when the cache holds
                    // progress for it.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.getUri()) > 0) {
                        contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    final PlaybackState state = this.playlist.getState();
                    // Here the playlist's own state decides: play is hidden only for the current
                    // row while Playing, pause shows while Playing or Preparing, and stop whenever
                    // the state is not Stopped.
                    if (!isCurrent || state != PlaybackState.Playing) {
                        contextMenu.add(15, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            contextMenu.add(16, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            contextMenu.add(17, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.getUri()) > 0) {
                        contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a URI the cache service reports as downloaded.
                    if (item != null && this.audioCacheService.isDownloaded(item.getUri())) {
                        contextMenu.add(19, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.canShare) {
                contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 the indeterminate
     * progress shown while info is fetched; others go to the superclass. Managed dialogs are
     * created once, then refreshed by onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog onCreateDialog;
        switch (id) {
            default: {
                onCreateDialog = super.onCreateDialog(id);
                break;
            }
            case 0: {
                onCreateDialog = DialogFactory.create(this);
                break;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                onCreateDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new PodcastDismissListener(this)).setOnCancelListener(new PodcastCancelListener(this)).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                onCreateDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new PodcastCancelTaskListener(this));
                break;
            }
        }
        return onCreateDialog;
    }

    /**
     * Runs again after invalidateOptionsMenu, so the share intent and refresh item follow the
     * current playlist; the share item is removed unless showShareAction is set, and it starts
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonItems(supportMenuInflater, menu, true);
        // refreshMenuItem is captured here, and a spinner requested before the menu existed is
        // shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            // Cleared so showRefreshProgress defers instead of touching a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels an unfinished track info fetch with interruption, drops the service reference and
     * releases the background image's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row. The index travels as TRACK_INDEX and the
     * playlist through the manager's static current playlist, which is set before the start is
     * scheduled; CLEAR_TOP brings an episode screen already in the task to the front and finishes
     * the activities above it.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        final int index = position + this.listOffset;
        if (index >= 0) {
            final Intent intent = new Intent(this, Podcast4480_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast4480_PlaylistManager.setCurrentPlaylist(this.playlist);
            ActivityTracker.runOnActivity(this, new StartActivityRunnable(this, intent));
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handled items return true; the rest go to ActionBarHelper's common items and then to the
     * superclass. Repeat items report unhandled with no playlist, which lets the helper try them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshListAdapter can restore
                // it when the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.buildShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                final ShuffleMode playOrder = ShuffleMode.SHUFFLE;
                // Menu choices pass a null message, so unlike the indicator buttons no toast
                // appears.
                this.setShuffleMode(playOrder, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                final ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(playOrder, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    // Opens the current track's episode screen only when the service plays this
                    // playlist and it has a current index; otherwise a toast says there is none.
                    if (samePlaylist && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast4480_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast4480_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || ActionBarHelper.handleMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Saved on each pause, so a later refreshListAdapter or restoreScroll returns to this row
        // and offset.
        ActivityTracker.onPause(this);
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills each heading, divider and text from the trackInfo fields, showing a row
     * only when its field is non-empty. For dialog 3, starts the fetch that later fills those
     * fields: live streams query the stream server, assets are read from the APK and other items
     * from their URI. Without a pending item an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are applied only while showingTrackInfo is set, so a dialog prepared without
            // fetched data keeps its old text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows a placeholder instead of a blank line.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog has laid out the new description.
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.getType().isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl gets empty info right away
                    // instead of a new fetch.
                    if (this.differsFromLastHtml(pendingItem.getUri())) {
                        this.pendingItem = pendingItem;
                        final PodcastTrackInfoListener podcastTrackInfoListener = new PodcastTrackInfoListener(this, pendingItem);
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(podcastTrackInfoListener);
                        // Kept in pendingTask so onDestroy can cancel it.
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingItem.getUri() });
                    }
                    else {
                        this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    final PodcastDetailsCallback podcastDetailsCallback = new PodcastDetailsCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        final MetadataAsyncTask assetTask = new MetadataAsyncTask(podcastDetailsCallback);
                        this.pendingTask = assetTask;
                        try {
                            final String fileName = pendingItem.getUri();
                            final String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Assets are opened as folder/fileName; with a null or empty folder
                            // (no playlist loaded yet), the file name alone is used.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws FileNotFoundException, an IOException, for a missing
                            // or compressed asset; both end in the catch.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure the fetch state is cleared, as showTrackInfo does, before
                            // the details runnable is posted for the item.
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new PodcastDetailsRunnable(this, pendingItem));
                            }
                        }
                    }
                    else {
                        final FileMetadataTask remoteTask = new FileMetadataTask(podcastDetailsCallback);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.getUri() });
                    }
                }
            }
            else if (this.mainHandler != null) {
                this.mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and it has a current
     * index, the same test onOptionsItemSelected repeats on selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean visible = false;
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
                item.setVisible(visible);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the screen an expandable playlist follows the manager's last status: EXPANDED
     * expands again, SAVED reloads with the one-day limit, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            final ErrorType status = Podcast4480_PlaylistManager.getStatus(this);
            if (status == ErrorType.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == ErrorType.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Only stored here; onResume applies it to the list once and then clears it.
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the track info fields and scroll, the pending fetch item,
     * lastBadUrl, the refresh flags and the status text; the list state goes under its own key for
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        // A pending item is saved so the recreated activity treats the fetch as still wanted.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read and saved only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers, so service calls and broadcasts work
     * from here until onStop undoes each step. Each receiver is created only while its field is
     * null, which onStop restores.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        this.getSupportActionBar();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        this.bindAudioService();
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            // audioCacheBinding blocks a second bind until onStop or a disconnect clears it.
            this.bindService(new Intent("com.mivorio.dev5.app197875.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR");
            // A broadcast matches a filter only if each of its categories is in the filter, so
            // each filter also lists DEFAULT.
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast4480$AudioCacheServiceReceiver(this);
            if (this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev5.app197875.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5.app197875.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast4480$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev5.app197875.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Podcast4480$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5.app197875.Podcast4480.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Podcast4480$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache refresh task, unbinds both services, detaches the cache service
     * from the adapter, unregisters the four receivers and clears view references and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast4480_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.getListAdapter();
        if (playlistAdapter != null) {
            // The adapter loses its cache service before the unbind below; audioCacheService
            // itself is not cleared here.
            playlistAdapter.setCacheService(null);
        }
        if (this.audioCacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
        }
        if (this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
