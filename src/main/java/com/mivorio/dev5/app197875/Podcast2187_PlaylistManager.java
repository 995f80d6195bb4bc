/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast. LOAD reads a cached
 * playlist file and keeps it only if it is fresh enough. EXPAND rebuilds the shared current
 * playlist from string-array resources and can then save it, and SAVE writes the current playlist
 * to a named file. Each step records its status both in a field and in a private SharedPreferences
 * file, so the static helpers can report progress to other components. A CANCEL intent is acted on
 * in onStartCommand on the main thread: it marks the cache and expander cancelled and sets a
 * volatile flag that the worker checks.
 */
package com.mivorio.dev5.app197875;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2187_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, and onDestroy uses it to leave a running save alone.
     */
    private volatile ErrorType status = ErrorType.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by callers of the static accessors; only a
     * successful LOAD or EXPAND replaces it here, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save, so it always refers to the most recent one;
     * cancellation marks it by setting its state directly.
     */
    private volatile PlaylistCache playlistCache;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible to the worker, and nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService is used to name its worker thread.
     */
    public Podcast2187_PlaylistManager() {
        super("Podcast2187_PlaylistManager");
    }

    /**
     * Get the currerntly loaded Playlist
     *
     * @return current playlist
     * @remark the current Playlist may have expanded or unexpnaded Tracks
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the currently saved playlist file if it's not older than specified
     *
     * @param filename             playlist filename
     * @param maxStalenessMillisec maximum allowable staleness (in msec), zero or negative means there is no limit
     * @return the playlist, null if there was a problem
     */
    private Playlist loadPlaylist(String filename, long maxStalenessMillisec) {
        Playlist p = null;
        playlistCache = new PlaylistCache();
        if (playlistCache != null) {
            try {
                // Taken before load runs, so the time spent reading the file does not count toward
                // staleness.
                long now = System.currentTimeMillis();
                playlistCache.load(this, filename);
                // On a cancelled or failed load the playlist stays null. A cancel leaves the status to
                // the caller; a failure is ERROR_LOADING.
                if (!playlistCache.isCancelled() && !playlistCache.isFailed()) {
                    long staleness = now - playlistCache.timestamp;
                    // With now 10000, timestamp 4000 and a limit of 5000, staleness is 6000, so
                    // the status is STALE and null is returned; a timestamp later than now gives
                    // negative staleness, which is also STALE unless the limit is zero or less.
                    if (maxStalenessMillisec <= 0 || (staleness >= 0 && staleness <= maxStalenessMillisec)) {
                        p = playlistCache.getPlaylist(this);
                        setStatus(ErrorType.FRESH);
                    } else {
                        setStatus(ErrorType.STALE);
                    }
                } else if (playlistCache.isFailed()) {
                    setStatus(ErrorType.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(ErrorType.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ErrorType.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Get the status of the playlist manager
     *
     * @param wrapper context wrapper
     * @return status
     */
    static ErrorType getStatus(ContextWrapper wrapper) {
        ErrorType retVal = ErrorType.UNKNOWN;
        // The file name must match the one in setStatus; each manager class uses its own file, so
        // their statuses do not overwrite each other.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager", Context.MODE_PRIVATE);
        // The stored name goes through ErrorType.valueOf, which throws IllegalArgumentException if
        // it names no constant.
        if (prefs != null && prefs.contains("STATUS"))
            retVal = ErrorType.valueOf(prefs.getString("STATUS", ErrorType.UNKNOWN.name()));
        return retVal;
    }

    /**
     * Sets the currently loaded Playlist
     *
     * @param p Playlist
     * @remark the provided Playlist may have expanded or unexpnaded Tracks
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves the playlist
     *
     * @param p        playlist to save
     * @param filename filename
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast;
        // a null filename adds no FILENAME extra.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(ErrorType.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(ErrorType.SAVING);
            // Replacing the cache makes onDestroy see this save, and onDestroy skips cancelling it
            // while the status is SAVING.
            playlistCache = new PlaylistCache(p);
            if (playlistCache != null) {
                try {
                    playlistCache.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(ErrorType.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ErrorType.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status of this service
     *
     * @param status desired status
     */
    private void setStatus(ErrorType status) {
        this.status = status;
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows is sent.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Indicates an error has occurred, broadcasts this
     *
     * @param filename   filename
     * @param playlistId playlist id
     * @remark should only be called if an error has occurred, this is indicated by status
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the status held in the field, so callers must call setStatus with the error before
        // calling this.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Indicates is an expand operation is in progress
     *
     * @return true if is, false otherwise
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the stored status rather than the field, so it works from any context without a
        // service instance.
        return getStatus(wrapper) == ErrorType.EXPANDING;
    }

    /**
     * Indicates if a load or expand operation is in progress
     *
     * @return true if is, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        ErrorType status = getStatus(wrapper);
        // For example, a stored EXPANDED or SAVED gives false here; only the two in-progress
        // values give true.
        return (status == ErrorType.LOADING || status == ErrorType.EXPANDING);
    }

    /**
     * Indicates if a save or expand operation is in progress
     *
     * @return true if is, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        ErrorType status = getStatus(wrapper);
        // The same stored-status check as above, but it pairs SAVING with EXPANDING.
        return (status == ErrorType.SAVING || status == ErrorType.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // --- cancel inflights
        if ((status != ErrorType.SAVING) && playlistCache != null && (playlistCache.isPending() || playlistCache.isRunning())) {
            playlistCache.state = TaskState.CANCELLED;
        }
        // The expander is cancelled through its own method, unlike the cache.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread with one queued intent at a time, so a
        // load, an expand and a save never run at the same moment.
        Playlist p = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.LOAD".equals(action)) {
                // --- Load playlist from storage
                setStatus(ErrorType.LOADING);
                // Extra keys have no manager-specific segment, whereas the action strings do.
                String filename = intent.getStringExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME");
                // Defaults to one day. A value of zero or less disables the age check.
                long maxStalenessMillis = intent.getLongExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING, without reading
                // storage.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxStalenessMillis);
                    // Any cancellation, from the flag, the cache or the expander, overrides the
                    // result of loadPlaylist: the status becomes CANCELLED_LOADING, the loaded
                    // playlist is dropped and the current playlist stays as it was.
                    if (cancelled || (playlistCache != null && playlistCache.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(ErrorType.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist gets the new one.
                                currentPlaylist = p;
                                intent1.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent1);
                            }
                        } else {
                            // A null playlist without cancellation is reported as
                            // PLAYLIST_NOT_LOADED rather than ERROR, with the status set in
                            // loadPlaylist, such as STALE or NOT_FOUND, as the reason.
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent1);
                        }
                    }
                } else {
                    setStatus(ErrorType.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.EXPAND".equals(action)) {
                // --- Expand playlist
                setStatus(ErrorType.EXPANDING);
                // Holding the playlist in a local keeps the expansion working on one playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist original = currentPlaylist;
                String originalPlaylistId = null;
                if (original != null) {
                    originalPlaylistId = original.getId();
                    // Each of the four resource ids is 0 when its extra is absent.
                    int fileResId = intent.getIntExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int ttypesResId = intent.getIntExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // The save flag is read only when filename is not the empty string; a null
                    // filename still reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        savePlaylist = intent.getBooleanExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion starts skips the expander entirely
                    // and reports CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        setStatus(ErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                    } else if (original != null) {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new PlaylistExpander(original.getId(), original.getName());
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descs = r.getStringArray(descResId);
                                String[] ttypes = r.getStringArray(ttypesResId);
                                // The expander takes the tracks, current index and repeat and
                                // shuffle modes from the original plus the four resource arrays,
                                // and expand returns the new playlist, or null.
                                p = playlistExpander.setTracks(original.getTracks()).setPosition(original.getCurrentIndex()).setRepeatMode(original.getRepeatMode()).setShuffleMode(original.getShuffleMode()).setTrackResources(files, titles, descs, ttypes).expand();
                            }
                        }
                    }
                    // A cancelled expander takes priority over its result, even when expand
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(ErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (p != null) {
                            // EXPANDED is stored first; if a save follows, the final stored status
                            // becomes SAVED or ERROR_SAVING.
                            setStatus(ErrorType.EXPANDED);
                            if (p != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                intent1.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                                sendBroadcast(intent1);
                            }
                            if (savePlaylist) {
                                savePlaylist(p, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(ErrorType.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(ErrorType.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.SAVE".equals(action)) {
                // --- Save playlist
                setStatus(ErrorType.SAVING);
                // Saves whatever the shared current playlist is when this intent is handled;
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
                String filename = intent.getStringExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.CANCEL".equals(action)) {
                // --- Cancel is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while onHandleIntent is still busy with earlier work.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.CANCEL".equals(action)) {
                // Setting the flag before cancelling the tasks means the worker's checks see a
                // cancellation whichever of the three it tests.
                cancelled = true;
                if (playlistCache != null)
                    playlistCache.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
