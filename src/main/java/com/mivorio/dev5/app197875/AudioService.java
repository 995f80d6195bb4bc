/*
 * Commands arrive either as intents through onStartCommand or as direct calls from bound screens,
 * and both paths end in playItem. playItem releases any old player, builds a new MediaPlayer and
 * prepares it asynchronously. onPrepared then calls startPlayback, which starts a once-a-second
 * position loop on the main handler. Completion either loads the track the playlist moves to or
 * posts a stop. mediaPlayer, playerController, prepared and fromCache are only reset together, in
 * releasePlayer. playbackState is only changed through setPlaybackState, which mirrors it onto the
 * playlist, so setPlaylist must come before any PLAY intent that carries a TRACK_INDEX.
 */
package com.mivorio.dev5.app197875;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of the playlist a screen hands over through MediaPlayer: remote URLs, files and
 * bundled assets; a remote track the download cache holds plays from its file. Screens bind it,
 * give it a playlist with setPlaylist and drive it with the actions of the getXxxAction getters;
 * it reports back with the STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. A notification shows while a track plays or is
 * paused, and audio focus is asked for before playing: a loss pauses (or lowers the volume when
 * ducking is allowed) and the gain after it resumes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback
{
 /**
  * These are only the default action names: onStartCommand compares each intent against the
  * getXxxAction getters, so a subclass that overrides a getter must send its own string.
  */
 static final String ACTION_PLAY = "com.mivorio.dev5.app197875.audio.action.PLAY";
 static final String ACTION_PAUSE = "com.mivorio.dev5.app197875.audio.action.PAUSE";
 static final String ACTION_STOP = "com.mivorio.dev5.app197875.audio.action.STOP";
 static final String ACTION_SKIP = "com.mivorio.dev5.app197875.audio.action.SKIP";
 static final String ACTION_REWIND = "com.mivorio.dev5.app197875.audio.action.REWIND";
 /**
  * PLAY intents carry TRACK_INDEX and SEEK_TO, and a missing value reads as -1; TRACK_CHANGED
  * broadcasts reuse TRACK_INDEX for the new index.
  */
 static final String EXTRA_TRACK_INDEX = "com.mivorio.dev5.app197875.extra.TRACK_INDEX";
 static final String EXTRA_SEEK_TO = "com.mivorio.dev5.app197875.extra.SEEK_TO";
 static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev5.app197875.extra.PLAYER_TYPE";
 /**
  * STATE holds a PlaybackState name(), and CURRENT_ITEM holds the loaded item or
  * AudioItem.empty().
  */
 static final String EXTRA_STATE = "com.mivorio.dev5.app197875.extra.STATE";
 static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev5.app197875.extra.CURRENT_ITEM";
 static final String EXTRA_SEEK_POSITION = "com.mivorio.dev5.app197875.extra.SEEK_POSITION";
 static final String EXTRA_FILE = "com.mivorio.dev5.app197875.extra.FILE";
 static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev5.app197875.extra.ERROR_MESSAGE";
 /**
  * Every broadcast is built by newBroadcast, so each one carries CATEGORY_DEFAULT.
  */
 static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev5.app197875.broadcast.STATE_CHANGED";
 static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED";
 static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED";
 static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED";
 static final String BROADCAST_ERROR = "com.mivorio.dev5.app197875.broadcast.ERROR";
 private static final String CHANNEL_ID = "playback";
 /**
  * Milliseconds between POSITION_CHANGED broadcasts while a prepared track plays.
  */
 private static final int POSITION_INTERVAL = 1000;

 PlaybackState playbackState = PlaybackState.Stopped;
 /**
  * The player of the loaded track; null while none is loaded.
  */
 PlayerController playerController;
 /**
  * Starting from NoFocusNoDuck means the first startPlayback always asks for focus.
  */
 AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
 AudioFocusHelper audioFocusHelper;
 /**
  * The download cache while bound; a downloaded remote track plays from its file.
  */
 AudioCache cache;

 private Playlist playlist;
 private MediaPlayer mediaPlayer;
 private AudioItem currentItem;
 /**
  * True from startPlayback until releasePlayer; isPrepared also requires a player.
  */
 private boolean prepared;
 /**
  * Set only by the cache branch of playItem and cleared by releasePlayer.
  */
 private boolean fromCache;
 /**
  * Milliseconds to seek to once the track is prepared; 0 means start at the beginning.
  */
 private int seekOnStart;
 private int playerType;
 private boolean playlistActive = true;
 /**
  * Set only by pause(false) while playing; a user pause, a stop, setManualControl or any focus
  * gain clears it.
  */
 private boolean resumeOnFocusGain;
 private RepeatMode repeatMode = RepeatMode.OFF;
 /**
  * Because this starts as "", the first track title always fires onTitleChanged and a broadcast.
  */
 private String nowPlayingText = "";
 /**
  * Position updates and the posted play and stop runnables all run on the main thread through this
  * handler.
  */
 private final Handler handler = new Handler(Looper.getMainLooper());
 private final Runnable positionRunnable = new AudioServicePositionRunnable(this);
 private final ServiceConnection cacheConnection = new AudioServiceCacheConnection(this);

 @Override
 public void onCreate()
 {
  super.onCreate();
  audioFocusHelper = new AudioFocusHelper(this, this);
  // The cache arrives later through cacheConnection; until then cache is null and playItem streams
  // remote tracks.
  bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
  // The list screens keep the user's repeat mode here.
  SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5.app197875.SoundBoardActivity", MODE_PRIVATE);
  // valueOf throws when the stored name is no RepeatMode entry, and the mode then falls back to
  // OFF.
  try
  {
   repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }
  catch (IllegalArgumentException e)
  {
   repeatMode = RepeatMode.OFF;
  }
 }

 @Override
 public IBinder onBind(final Intent intent)
 {
  // A binding intent may also set the player type.
  readPlayerType(intent);
  return new ServiceBinder<AudioService>(this);
 }

 @Override
 public int onStartCommand(final Intent intent, final int flags, final int startId)
 {
  // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
  // recreating the service after it is killed.
  if (null != intent)
  {
   final String action = intent.getAction();
   // The type is read before dispatch so the broadcasts this command causes carry it.
   readPlayerType(intent);
   if (getPlayAction().equals(action))
   {
    handlePlay(intent);
   }
   else if (getPauseAction().equals(action))
   {
    pause(true);
   }
   else if (getStopAction().equals(action))
   {
    stopPlayback();
   }
   else if (getSkipAction().equals(action))
   {
    skip();
   }
   else if (getRewindAction().equals(action))
   {
    rewind();
   }
  }
  return START_NOT_STICKY;
 }

 @Override
 public void onDestroy()
 {
  // Pending position, play and stop runnables are removed before the player is released.
  handler.removeCallbacksAndMessages(null);
  unbindService(cacheConnection);
  releasePlayer();
  stopForeground(true);
  cancelNotifications();
  if (null != audioFocusHelper)
  {
   audioFocusHelper.abandonFocus();
  }
  super.onDestroy();
 }

 private void readPlayerType(final Intent intent)
 {
  // Only an intent that holds the extra changes the type; otherwise the last one is kept.
  if (null != intent && intent.hasExtra(EXTRA_PLAYER_TYPE))
  {
   playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
  }
 }

 // ------------------------------------------------------------------
 // Actions, ids and hooks a subclass may replace
 // ------------------------------------------------------------------

 public String getPlayAction()
 {
  return ACTION_PLAY;
 }

 public String getPauseAction()
 {
  return ACTION_PAUSE;
 }

 public String getStopAction()
 {
  return ACTION_STOP;
 }

 public String getSkipAction()
 {
  return ACTION_SKIP;
 }

 public String getRewindAction()
 {
  return ACTION_REWIND;
 }

 /**
  * Next track: the skip action, so a subclass's own skip action is the one sent.
  */
 public String getNextAction()
 {
  return getSkipAction();
 }

 /**
  * Previous track: the rewind action, so a subclass's own rewind action is the one sent.
  */
 public String getPreviousAction()
 {
  return getRewindAction();
 }

 /**
  * Two distinct ids let updateNotification cancel the paused notification while showing the
  * playing one, and the reverse.
  */
 int getNotificationId()
 {
  return 1;
 }

 int getPausedNotificationId()
 {
  return 2;
 }

 /**
  * Called from startPlayback right after the player starts, on a first start and on every resume.
  */
 protected void onPlaybackStarted()
 {
 }

 /**
  * Called only when the now-playing text really changes, including to "" on stop.
  */
 protected void onTitleChanged(final String title)
 {
 }

 /**
  * Receives the title and the duration in ms, which is 0 while unknown.
  */
 protected void onProgressChanged(final String title, final long totalDuration)
 {
 }

 /**
  * Called before the next track is loaded or the stop is posted.
  */
 protected void onPlaybackCompleted()
 {
 }

 protected void onPlaybackPaused()
 {
 }

 protected void onPlaybackStopped()
 {
 }

 // ------------------------------------------------------------------
 // Playlist
 // ------------------------------------------------------------------

 public Playlist getPlaylist()
 {
  return playlist;
 }

 /**
  * Null is allowed. TRACK_INDEX values of later PLAY intents index into this playlist.
  */
 public void setPlaylist(final Playlist playlist)
 {
  // Changes neither the loaded track nor the state; notifyPlaylistChanged brings the playlist in
  // line.
  this.playlist = playlist;
 }

 /**
  * Call after setPlaylist: the playlist takes the service's repeat mode, and the player's state
  * when its current item is the loaded track (Stopped otherwise).
  */
 public void notifyPlaylistChanged()
 {
  if (null != playlist)
  {
   playlist.setRepeatMode(repeatMode);
   // The playlist only shows the player's state when its current item is the loaded track, so a
   // different list never looks as if it were playing.
   final boolean holdsTrack = null != currentItem && currentItem.isSameAs(playlist.getCurrentItem());
   playlist.setState(holdsTrack ? playbackState : PlaybackState.Stopped);
  }
 }

 /**
  * While active (the default), a finished track is followed by the next one the playlist gives;
  * otherwise playback stops after it.
  */
 public void setPlaylistActive(final boolean active)
 {
  // Read only in onCompletion.
  playlistActive = active;
 }

 /**
  * A command from the user follows: a pause caused by a loss of audio focus no longer resumes by
  * itself.
  */
 public void setManualControl(final boolean manual)
 {
  if (manual)
  {
   resumeOnFocusGain = false;
  }
 }

 public void setRepeatMode(final RepeatMode mode)
 {
  // A null mode means OFF. The preferences are read in onCreate only, so this value lives in
  // memory.
  repeatMode = (null != mode) ? mode : RepeatMode.OFF;
  if (null != playlist)
  {
   playlist.setRepeatMode(repeatMode);
  }
 }

 public ShuffleMode getShuffleMode()
 {
  // With no playlist these fall back to SEQUENTIAL, "" and -1.
  return (null != playlist) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
 }

 public String getPlaylistId()
 {
  return (null != playlist) ? playlist.getId() : "";
 }

 public int getCurrentIndex()
 {
  return (null != playlist) ? playlist.getCurrentIndex() : -1;
 }

 /**
  * The PLAYER_TYPE of the screens that drive the service.
  */
 public int getPlaybackMode()
 {
  return playerType;
 }

 // ------------------------------------------------------------------
 // State
 // ------------------------------------------------------------------

 public PlaybackState getPlaybackState()
 {
  return playbackState;
 }

 public boolean isPlaying()
 {
  return PlaybackState.Playing == playbackState;
 }

 public boolean isPaused()
 {
  return PlaybackState.Paused == playbackState;
 }

 public boolean isStopped()
 {
  return PlaybackState.Stopped == playbackState;
 }

 /**
  * The loaded track is prepared, so its position and duration are known.
  */
 public boolean isPrepared()
 {
  return prepared && null != mediaPlayer;
 }

 /**
  * A track is loaded (preparing, playing or paused).
  */
 public boolean hasCurrentTrack()
 {
  return null != currentItem;
 }

 /**
  * The loaded track, or AudioItem.empty() when none is.
  */
 public AudioItem getCurrentItem()
 {
  return (null != currentItem) ? currentItem : AudioItem.empty();
 }

 /**
  * The loaded track plays from its remote URL.
  */
 public boolean isStreaming()
 {
  // True as soon as a remote track is loaded from its URL, including while it prepares.
  return null != currentItem && currentItem.isRemote() && !fromCache;
 }

 /**
  * The loaded track is a remote one played from its downloaded copy.
  */
 public boolean isPlayingFromCache()
 {
  return null != currentItem && fromCache;
 }

 /**
  * Title of the loaded track, "" when none is loaded.
  */
 public String getNowPlayingText()
 {
  return nowPlayingText;
 }

 String getTrackTitle()
 {
  if (null == currentItem)
  {
   return "";
  }
  final String title = currentItem.getTitle();
  // A track with an empty or null title shows its uri instead.
  return (null != title && 0 < title.length()) ? title : currentItem.getUri();
 }

 /**
  * Position in ms, -1 when no prepared track is loaded.
  */
 public int getPosition()
 {
  return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
 }

 /**
  * Duration in ms, 0 while unknown.
  */
 public int getDuration()
 {
  // A negative duration from the player is clamped to 0.
  return isPrepared() ? Math.max(0, mediaPlayer.getDuration()) : 0;
 }

 /**
  * Sets the state, records it on the playlist and broadcasts it with the loaded track.
  */
 void setPlaybackState(final PlaybackState state)
 {
  // The field is set before the broadcast so receivers that call back into the getters see the new
  // state.
  playbackState = state;
  if (null != playlist)
  {
   playlist.setState(state);
  }
  // A track resumed after a screen marked it paused in the cache loses that mark, so no status outlives its playback.
  if (PlaybackState.Playing == state && null != cache && null != currentItem && CacheStatus.PAUSED == cache.getStatus(currentItem.getUri()))
  {
   cache.setStatus(currentItem.getUri(), CacheStatus.NONE);
  }
  final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
  intent.putExtra(EXTRA_STATE, state.name());
  intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
  // After currentItem is cleared, this sends AudioItem.empty().
  intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
  sendBroadcast(intent);
 }

 // ------------------------------------------------------------------
 // Commands
 // ------------------------------------------------------------------

 /**
  * PLAY: plays the playlist's track TRACK_INDEX from SEEK_TO ms. The loaded track, when asked for
  * again (or with no index), resumes if paused and plays on if playing; -1 or no index otherwise
  * plays the playlist's current track, or its first.
  */
 void handlePlay(final Intent intent)
 {
  readPlayerType(intent);
  int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
  final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
  // With no playlist or an empty one, only ERROR is sent and nothing else changes.
  if (null == playlist || 0 == playlist.size())
  {
   broadcastError(getString(R.string.audio_error_no_track));
   return;
  }
  if (-1 == index)
  {
   // For example, a current index of 3 plays track 3, and a current index of -1 plays track 0.
   index = (-1 != playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
  }
  final AudioItem item = playlist.getItem(index);
  // When the playlist has no item at the index, ERROR is sent and the current index is left alone.
  if (null == item)
  {
   broadcastError(getString(R.string.audio_error_no_track));
   return;
  }
  // The current index moves before the same-track check, so the playlist points at the track even
  // when it only resumes.
  playlist.setCurrentIndex(index);
  // Example: PLAY with index 2 and SEEK_TO 30000 while track 2 plays only seeks to 30 s. A same
  // track that is still preparing is loaded again by playItem.
  if (null != currentItem && item.isSameAs(currentItem) && (isPaused() || isPlaying()))
  {
   if (0 <= seekTo)
   {
    seekTo(seekTo);
   }
   if (isPaused())
   {
    resume();
   }
   return;
  }
  playItem(index, seekTo);
 }

 /**
  * Releases the loaded track so the next PLAY prepares its track afresh.
  */
 public void resetPlayer()
 {
  if (null != mediaPlayer)
  {
   // Unlike stopPlayback, this keeps the notification, the focus and the started service. The
   // Stopped broadcast carries AudioItem.empty(), because currentItem is cleared first.
   stopPositionUpdates();
   releasePlayer();
   currentItem = null;
   setPlaybackState(PlaybackState.Stopped);
  }
 }

 /**
  * Starts the prepared player from the position asked for with the track.
  */
 void startPlayback()
 {
  // startPlayback also serves resume. There seekOnStart is already 0, so the player continues from
  // where it paused.
  if (null == mediaPlayer)
  {
   return;
  }
  // prepared is set before seeking so seekTo calls from now on go straight to the player.
  prepared = true;
  // Playback starts even when focus is refused; only audioFocusState records the result.
  updateAudioFocus();
  // A positive position is applied only when the controller supports seeking; otherwise the track
  // starts at 0.
  if (0 < seekOnStart && playerController.supportsCommand(PlayerCommand.SEEK_TO))
  {
   playerController.seekTo(seekOnStart);
  }
  // Cleared so a later resume does not seek again.
  seekOnStart = 0;
  mediaPlayer.start();
  onPlaybackStarted();
  onProgressChanged(getTrackTitle(), getDuration());
  startPositionUpdates();
 }

 /**
  * Pauses a playing track. byUser false is a pause for a loss of audio focus, which the gain
  * after it undoes.
  */
 void pause(final boolean byUser)
 {
  // Worked out before pausing. A focus loss while playing gives true; a user pause, or a focus
  // loss while already paused, gives false, so a focus gain never starts a track the user paused.
  resumeOnFocusGain = !byUser && isPlaying();
  // A track that is still preparing is not paused and keeps its state.
  if (isPlaying() && isPrepared())
  {
   mediaPlayer.pause();
   stopPositionUpdates();
   // The last position goes out before the Paused state so screens show where playback stopped.
   broadcastPosition(getPosition());
   setPlaybackState(PlaybackState.Paused);
   updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
   onPlaybackPaused();
  }
 }

 private void resume()
 {
  // The state is Playing before the notification is built, because updateNotification picks its
  // kind from the state.
  setPlaybackState(PlaybackState.Playing);
  updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
  startPlayback();
 }

 void pauseIfPlaying()
 {
  if (isPlaying())
  {
   pause(true);
  }
 }

 void playIfPaused(final Intent intent)
 {
  if (isPaused())
  {
   resume();
  }
 }

 /**
  * Stops and unloads the track, gives up focus and the notification.
  */
 void stopPlayback()
 {
  // Cleared first so a focus gain arriving later cannot resume anything.
  resumeOnFocusGain = false;
  stopPositionUpdates();
  // Only a prepared player has a real position; otherwise getPosition would give -1.
  if (isPrepared())
  {
   broadcastPosition(getPosition());
  }
  releasePlayer();
  setNowPlayingText("");
  // The Stopped broadcast carries the track that stopped, so its episode screen shows it stopped.
  setPlaybackState(PlaybackState.Stopped);
  currentItem = null;
  // The foreground and both notifications go whether playing or paused. stopSelf ends only the
  // started state, so the service stays alive while screens are bound.
  stopForeground(true);
  cancelNotifications();
  if (null != audioFocusHelper)
  {
   audioFocusHelper.abandonFocus();
  }
  audioFocusState = AudioFocusState.NoFocusNoDuck;
  onPlaybackStopped();
  stopSelf();
 }

 /**
  * Next track of the playlist; it plays unless the service is stopped.
  */
 void skip()
 {
  // moveToNext gets MANUAL, not COMPLETED, so the playlist can tell a skip from a finished track;
  // when it does not move, nothing happens.
  if (null != playlist && playlist.moveToNext(PlaylistAdvance.MANUAL))
  {
   changeTrack();
  }
 }

 /**
  * Previous track of the playlist; it plays unless the service is stopped.
  */
 void rewind()
 {
  if (null != playlist && playlist.moveToPrevious())
  {
   changeTrack();
  }
 }

 private void changeTrack()
 {
  final int index = playlist.getCurrentIndex();
  // A stopped service with no player only announces the new index. A playing, paused or preparing
  // one loads the track, so a skip while paused starts playing.
  if (isStopped() && null == mediaPlayer)
  {
   broadcastTrackChanged(index);
  }
  else
  {
   playItem(index, -1);
  }
 }

 /**
  * Plays the URL given as the intent's data.
  */
 void handleUrl(final Intent intent)
 {
  final String url = intent.getDataString();
  if (null != url && 0 < url.length())
  {
   // The play is posted to the main handler instead of being run inside this call.
   handler.post(new AudioServicePlayRunnable(this, url));
  }
 }

 /**
  * Plays the playlist's track with this uri, or the uri alone as a one-track playlist.
  */
 void play(final String name)
 {
  // A uri the playlist lacks replaces the whole playlist with a one-track list that uses the uri
  // as id, title, uri and url and carries the current state.
  int index = (null != playlist) ? playlist.indexOfUri(name) : -1;
  if (-1 == index)
  {
   final AudioItemBuilder builder = new AudioItemBuilder();
   builder.uri = name;
   builder.url = name;
   builder.title = name;
   final List<AudioItem> tracks = new ArrayList<AudioItem>();
   tracks.add(builder.build());
   playlist = new Playlist(name, name, "", "", tracks, 0, repeatMode, ShuffleMode.SEQUENTIAL, playbackState);
   index = 0;
  }
  playlist.setCurrentIndex(index);
  playItem(index, -1);
 }

 /**
  * Stops when the loaded track is still the one with this uri.
  */
 void stop(final String name)
 {
  // The uri comparison means a request naming an earlier track leaves a newer one playing.
  if (null != currentItem && currentItem.getUri().equals(name))
  {
   stopPlayback();
  }
 }

 /**
  * Seeks the loaded track; while it prepares, the position is kept for its start.
  */
 public void seekTo(final int millis)
 {
  // A paused prepared track seeks at once. When the controller cannot seek, the call is dropped
  // with no broadcast; with nothing prepared or preparing it is dropped as well.
  if (isPrepared())
  {
   if (playerController.supportsCommand(PlayerCommand.SEEK_TO))
   {
    playerController.seekTo(millis);
    broadcastPosition(millis);
   }
  }
  else if (PlaybackState.Preparing == playbackState)
  {
   seekOnStart = millis;
  }
 }

 // ------------------------------------------------------------------
 // Player
 // ------------------------------------------------------------------

 /**
  * Loads the playlist's track index into a new player and prepares it; onPrepared starts it.
  */
 private void playItem(final int index, final int seekTo)
 {
  final AudioItem item = playlist.getItem(index);
  // The old player is released before currentItem changes, so prepared and fromCache start false
  // for the new source.
  stopPositionUpdates();
  releasePlayer();
  currentItem = item;
  // A SEEK_TO of -1, meaning none, becomes 0, meaning start at the beginning.
  seekOnStart = Math.max(0, seekTo);
  // Listeners receive TRACK_CHANGED first, then the new title, then Preparing.
  broadcastTrackChanged(index);
  setNowPlayingText(getTrackTitle());
  setPlaybackState(PlaybackState.Preparing);
  final MediaPlayer player = new MediaPlayer();
  player.setAudioStreamType(AudioManager.STREAM_MUSIC);
  // Keeps the CPU awake while the screen is off, so a stream goes on playing.
  player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
  // Every callback gets the player back, so onCompletion and onError can ignore one that has since
  // been replaced.
  player.setOnPreparedListener(this);
  player.setOnCompletionListener(this);
  player.setOnErrorListener(this);
  mediaPlayer = player;
  playerController = new PlayerController(player, item);
  try
  {
   if (item.isAsset())
   {
    // An empty path is built from the playlist folder; for example, folder "sounds" and uri
    // "bell.mp3" open "sounds/bell.mp3".
    final AssetFileDescriptor fd = getAssets().openFd(0 < item.path.length() ? item.path : playlist.getFolder() + "/" + item.getUri());
    // Offset and length pick the asset's bytes out of the file that holds them; the descriptor is
    // closed once the data source is set.
    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    fd.close();
   }
   else if (item.isLocalFile())
   {
    player.setDataSource(0 < item.path.length() ? item.path : item.getUri());
   }
   else if (null != cache && cache.isDownloaded(item.getUri()) && new File(cache.getFilePath(item.getUri())).exists())
   {
    player.setDataSource(cache.getFilePath(item.getUri()));
    fromCache = true;
   }
   else
   {
    player.setDataSource(0 < item.url.length() ? item.url : item.getUri());
   }
   // prepareAsync returns at once, and onPrepared or onError follows later.
   player.prepareAsync();
  }
  catch (IOException | RuntimeException e)
  {
   failPlayback();
  }
 }

 @Override
 public void onPrepared(final MediaPlayer player)
 {
  // The Playing state and the foreground notification come before the player starts.
  setPlaybackState(PlaybackState.Playing);
  updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
  startPlayback();
 }

 /**
  * A finished track starts again at 0 next time. The playlist then gives the next track (the
  * same one under ONE_TRACK); at its end, or when the playlist is not active, playback stops.
  */
 @Override
 public void onCompletion(final MediaPlayer player)
 {
  // Completions from a replaced player, or arriving after a stop, are ignored.
  if (player != mediaPlayer || null == currentItem)
  {
   return;
  }
  stopPositionUpdates();
  // A position of 0 resets the screens' progress for the finished track.
  broadcastPosition(0);
  onPlaybackCompleted();
  if (playlistActive && null != playlist && playlist.moveToNext(PlaylistAdvance.COMPLETED))
  {
   playItem(playlist.getCurrentIndex(), -1);
  }
  else
  {
   // The stop is posted with the finished track's uri instead of being called inside the player
   // callback.
   handler.post(new AudioServiceStopRunnable(this, currentItem.getUri()));
  }
 }

 @Override
 public boolean onError(final MediaPlayer player, final int what, final int extra)
 {
  // Errors from a replaced player are ignored. Returning true marks the error handled, so
  // MediaPlayer does not go on to call onCompletion.
  if (player == mediaPlayer)
  {
   failPlayback();
  }
  return true;
 }

 /**
  * The loaded track cannot play: Stopped, then ERROR naming it.
  */
 private void failPlayback()
 {
  // The title is read first, because stopPlayback clears currentItem and getTrackTitle would then
  // give "".
  final String title = getTrackTitle();
  stopPlayback();
  broadcastError(getString(R.string.audio_error_playing, title));
 }

 private void releasePlayer()
 {
  // With no player it still clears the controller and the flags.
  if (null != mediaPlayer)
  {
   mediaPlayer.release();
  }
  mediaPlayer = null;
  playerController = null;
  prepared = false;
  fromCache = false;
 }

 // ------------------------------------------------------------------
 // Audio focus
 // ------------------------------------------------------------------

 /**
  * Asks for focus when it is not held; a refused request leaves the state as it is.
  */
 void updateAudioFocus()
 {
  // Only Focused skips the request; a duck or loss state asks again on the next start.
  if (AudioFocusState.Focused != audioFocusState && null != audioFocusHelper && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
  {
   audioFocusState = AudioFocusState.Focused;
  }
 }

 @Override
 public void onFocusGained()
 {
  audioFocusState = AudioFocusState.Focused;
  if (null != mediaPlayer)
  {
   // Full volume comes back after a duck.
   mediaPlayer.setVolume(1.0f, 1.0f);
  }
  // Only a pause caused by a focus loss resumes; a user pause stays paused.
  if (resumeOnFocusGain && isPaused())
  {
   resume();
  }
  resumeOnFocusGain = false;
 }

 @Override
 public void onFocusLost(final boolean canDuck)
 {
  // A duck lowers the volume to a tenth and keeps playing; any other loss pauses with byUser
  // false.
  audioFocusState = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
  if (canDuck)
  {
   if (null != mediaPlayer)
   {
    mediaPlayer.setVolume(0.1f, 0.1f);
   }
  }
  else
  {
   pause(false);
  }
 }

 // ------------------------------------------------------------------
 // Notification and broadcasts
 // ------------------------------------------------------------------

 /**
  * Shows text in the notification of the current state: the ongoing "playing" one, which keeps
  * the service in the foreground, or the "paused" one.
  */
 void updateNotification(final String text)
 {
  final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  final Notification.Builder builder;
  // On O and later a notification needs its channel, so the channel is created before the builder.
  if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
  {
   manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
   builder = new Notification.Builder(this, CHANNEL_ID);
  }
  else
  {
   builder = new Notification.Builder(this);
  }
  builder.setContentTitle(getString(R.string.app_name)).setContentText(text);
  // The kind follows isPaused, so callers set the state before calling.
  if (isPaused())
  {
   builder.setSmallIcon(android.R.drawable.ic_media_pause);
   // Paused leaves the foreground and shows a dismissible notification under its own id.
   stopForeground(true);
   manager.cancel(getNotificationId());
   manager.notify(getPausedNotificationId(), builder.build());
  }
  else
  {
   // While playing or preparing, the notification is ongoing and startForeground keeps the service
   // in the foreground.
   builder.setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true);
   manager.cancel(getPausedNotificationId());
   startForeground(getNotificationId(), builder.build());
  }
 }

 private void cancelNotifications()
 {
  final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  manager.cancel(getNotificationId());
  manager.cancel(getPausedNotificationId());
 }

 private void setNowPlayingText(final String text)
 {
  // Unchanged text neither calls the hook nor broadcasts. The broadcast has no extras, so
  // receivers read getNowPlayingText.
  if (!text.equals(nowPlayingText))
  {
   nowPlayingText = text;
   onTitleChanged(text);
   sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
  }
 }

 private void startPositionUpdates()
 {
  // Removing first leaves a single loop running, even when start is called while one is still
  // pending.
  handler.removeCallbacks(positionRunnable);
  handler.post(positionRunnable);
 }

 private void stopPositionUpdates()
 {
  handler.removeCallbacks(positionRunnable);
 }

 /**
  * Broadcasts the position and runs again a second later while playing.
  */
 void updatePosition()
 {
  // The loop ends by itself once playback is no longer Playing, because it no longer reposts.
  if (isPlaying() && isPrepared())
  {
   broadcastPosition(getPosition());
   handler.postDelayed(positionRunnable, POSITION_INTERVAL);
  }
 }

 private void broadcastPosition(final int position)
 {
  // With no track loaded, no position is sent. FILE carries the uri so a screen can match the
  // position to its track.
  if (null != currentItem)
  {
   final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
   intent.putExtra(EXTRA_SEEK_POSITION, position);
   intent.putExtra(EXTRA_FILE, currentItem.getUri());
   sendBroadcast(intent);
  }
 }

 private void broadcastTrackChanged(final int index)
 {
  final Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
  intent.putExtra(EXTRA_TRACK_INDEX, index);
  sendBroadcast(intent);
 }

 private void broadcastError(final String message)
 {
  final Intent intent = newBroadcast(BROADCAST_ERROR);
  intent.putExtra(EXTRA_ERROR_MESSAGE, message);
  sendBroadcast(intent);
 }

 private static Intent newBroadcast(final String action)
 {
  final Intent intent = new Intent(action);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  return intent;
 }
}
