/*
 * Drives AudioService and SoundboardService under Robolectric through the intents and binder calls
 * the screens use, then checks the state they broadcast. setUp gives three fake URLs a 10-second
 * length so ShadowMediaPlayer can play them, creates one AudioCacheService, and records every
 * broadcast in heard. bind wires that cache into bindService before building the service under
 * test, so it relies on setUp having run. Tests send actions with send, which calls onStartCommand
 * and drains the main looper, and read the newest broadcast of a kind with last and state.
 * Playback time only moves when a test idles the looper for a duration.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback, the soundboard service and audio focus: AudioService driven as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package prefix shared by every action, extra and broadcast name the services use; a name is
     * built by appending a suffix, e.g. P + "broadcast.ERROR".
     */
    static final String P = "com.mivorio.dev5.app197875.";
    /**
     * Three playable sources; setUp gives each a 10000 ms length, and playlist titles each one by
     * the text after its last slash, e.g. "one.mp3".
     */
    static final String[] URIS = {"http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3"};
    /**
     * Every broadcast received since setUp, in arrival order; last searches it from the end, and a
     * test may clear it to look only at what follows.
     */
    final List<Intent> heard = new ArrayList<>();
    Application app;
    /**
     * Created once per test and handed out for every bindService to its component, so the service
     * under test and the test share the same cache entries.
     */
    AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String uri : URIS) {
            // MediaInfo(10000, 0) means 10000 ms long with no preparation delay, so a track
            // finishes after 10 seconds of idled looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // Every category an intent carries must also be in the filter, so without this line
        // broadcasts sent with CATEGORY_DEFAULT would never reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Each item uses its URI as both uri and url and the file name as title. The starting state is
     * index -1, repeat OFF and sequential order, so the first moveToNext lands on index 0.
     */
    static Playlist playlist(String... uris) {
        List<AudioItem> tracks = new ArrayList<>();
        for (String uri : uris) {
            AudioItemBuilder b = new AudioItemBuilder();
            b.uri = uri;
            b.url = uri;
            b.title = uri.substring(uri.lastIndexOf('/') + 1);
            tracks.add(b.build());
        }
        // The first argument is the id that isSamePlaylist is later checked against, and the
        // fourth is the owner name that getOwnerId is checked against.
        return new Playlist("Podcast2187/list", "list", "Podcast2187/list", P + "Podcast2187_Episode", tracks, -1, RepeatMode.OFF, ShuffleMode.SEQUENTIAL, null);
    }

    /** Binds the service with the screens' START intent and hands it a playlist, as the list screens do. */
    <T extends AudioService> T bind(Class<T> type, Playlist list) {
        // Any bindService to AudioCacheService is answered with the binder of the cache from
        // setUp; this is set first so a bind made while the service is being created also finds
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // PLAYER_TYPE 2 is the value the Playing broadcast is expected to report back.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        T service = Robolectric.buildService(type, start).create().get();
        @SuppressWarnings("unchecked")
        T bound = (T) ((ServiceBinder) service.onBind(start)).getService();
        bound.setPlaylist(list);
        bound.notifyPlaylistChanged();
        return bound;
    }

    /**
     * Sends one action as a screen would, then runs everything posted to the main looper so the
     * resulting broadcasts are in heard on return. An index of -2 omits both TRACK_INDEX and
     * PLAYER_TYPE; a negative seekTo omits SEEK_TO. For example, send(s, play, 0, 4000) carries
     * index 0 and seek 4000, while send(s, next, -2, -1) carries neither.
     */
    void send(AudioService service, String action, int index, int seekTo) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        if (seekTo >= 0) {
            intent.putExtra(P + "extra.SEEK_TO", seekTo);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Newest broadcast whose action is P + "broadcast." + the given name, or null if none has
     * arrived; e.g. last("ERROR") finds the latest error.
     */
    Intent last(String broadcast) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(heard.get(i).getAction())) {
                return heard.get(i);
            }
        }
        return null;
    }

    /**
     * State text of the newest STATE_CHANGED, such as "Playing", "Paused" or "Stopped"; it throws
     * NullPointerException if no state has been broadcast yet.
     */
    String state() {
        return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    @Test
    public void playNextPauseStopThroughTheActions() throws IOException {
        AudioService service = bind(AudioService.class, playlist(URIS));
        send(service, service.getPlayAction(), 0, 4000);
        Intent playing = last("STATE_CHANGED");
        assertEquals("Playing", state());
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).isSameAs(service.getPlaylist().getItem(0)));
        // The 4000 from SEEK_TO was applied before playing, and the duration is the 10000
        // registered in setUp.
        assertEquals(4000, service.getPosition());
        assertEquals(10000, service.getDuration());
        assertEquals("one.mp3", service.getNowPlayingText());
        // While playing, the service runs in the foreground under notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        send(service, service.getNextAction(), -2, -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Playing", state());
        assertEquals(URIS[1], service.getCurrentItem().getUri());
        assertEquals(1, service.getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getPlaylist().getState());

        // Three seconds of playback on track 1; the position broadcasts sent in that time name the
        // file being played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(URIS[1], last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        send(service, service.getPauseAction(), -2, -1);
        assertEquals("Paused", state());
        int pausedAt = service.getPosition();
        // The position is at least the 3000 ms just idled, because track 1 began at 0.
        assertTrue(pausedAt >= 3000);
        assertEquals(pausedAt, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing drops foreground notification 1 and leaves a separate notification 2 posted.
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertNull(shadowOf(notifications).getNotification(1));

        // PLAY of the paused track with its index resumes it where it was.
        send(service, service.getPlayAction(), 1, -1);
        assertEquals("Playing", state());
        // The position is unchanged, so the track was not restarted from 0.
        assertEquals(pausedAt, service.getPosition());

        send(service, service.getPreviousAction(), -2, -1);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Track 0 has no cached file, so it plays from its URL.
        assertTrue(service.isStreaming());

        // A downloaded track plays from its cached file.
        File file = new File(app.getCacheDir(), "three.mp3");
        // Only the file's existence and path matter here; the shadow player plays it using the
        // 5000 ms info registered for that path below.
        Files.write(file.toPath(), new byte[100]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A complete cache entry with this path makes PLAY of index 2 use the file; the 5000 ms
        // duration checked below, not the URL's 10000, shows the file was loaded.
        cache.setFilePath(URIS[2], file.getPath());
        cache.setComplete(URIS[2], true);
        send(service, service.getPlayAction(), 2, -1);
        assertEquals("Playing", state());
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
        assertEquals(5000, service.getDuration());
        send(service, service.getStopAction(), -2, -1);
        assertEquals("Stopped", state());
        assertFalse(service.hasCurrentTrack());
        // Stopping removes both the foreground notification and the paused one.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Each idle of 10500 ms lets the current 10000 ms track finish with a 500 ms margin, so
        // each step sees exactly one completion.
        AudioService service = bind(AudioService.class, playlist(URIS[0], URIS[1]));
        send(service, service.getPlayAction(), 0, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // With repeat OFF, finishing track 0 of two moves on to track 1 and keeps playing.
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Playing", state());
        // The finished track starts again from 0 next time.
        assertTrue(heard.stream().anyMatch(i -> URIS[0].equals(i.getStringExtra(P + "extra.FILE")) && i.getIntExtra(P + "extra.SEEK_POSITION", -1) == 0));

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // ALL_TRACKS wraps from the last track back to index 0.
        assertEquals(0, service.getCurrentIndex());
        assertEquals("Playing", state());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // ONE_TRACK plays track 0 again instead of advancing.
        assertEquals(0, service.getCurrentIndex());
        assertEquals("Playing", state());

        // Off at the last track: playback ends.
        service.setRepeatMode(RepeatMode.OFF);
        // Playing index 1 directly puts the service on the last track before the OFF completion.
        send(service, service.getPlayAction(), 1, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("Stopped", state());
        // After stopping, the index stays on the last track that finished.
        assertEquals(1, service.getCurrentIndex());
        // The user's repeat mode is kept for the next service.
        app.getSharedPreferences(P + "SoundBoardActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // The playlist is built with OFF, so ALL_TRACKS here can only come from the REPEAT_MODE
        // value stored in the preferences just above.
        assertEquals(RepeatMode.ALL_TRACKS, bind(AudioService.class, playlist(URIS)).getPlaylist().getRepeatMode());
    }

    @Test
    public void badSourcesStopAndReportAnError() {
        // Setting bad.mp3 as the data source throws this IOException, so the failure happens
        // before playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/bad.mp3"), new IOException("no such file"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // broken.mp3 starts playing normally and raises a player error once 2000 ms have been
        // played.
        broken.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/broken.mp3"), broken);
        AudioService service = bind(AudioService.class, playlist("http://localhost/bad.mp3", "http://localhost/broken.mp3"));

        send(service, service.getPlayAction(), 0, -1);
        // The message is "Unable to play " followed by the item's title.
        assertEquals("Unable to play bad.mp3", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Stopped goes out before the error, so an episode screen keeps showing the error.
        assertTrue(heard.indexOf(last("STATE_CHANGED")) < heard.indexOf(last("ERROR")));
        assertEquals("Stopped", state());

        // Clearing heard lets the checks below see only broadcasts from the second track.
        heard.clear();
        send(service, service.getPlayAction(), 1, -1);
        assertEquals("Playing", state());
        // 2500 ms is past the error scheduled at 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Unable to play broken.mp3", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", state());
        // After the error, the player no longer counts as prepared.
        assertFalse(service.isPrepared());
    }

    @Test
    public void focusLossPausesAndTheGainAfterItResumes() {
        AudioService service = bind(AudioService.class, playlist(URIS));
        send(service, service.getPlayAction(), 0, -1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request; calling it directly
        // delivers focus changes the way the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Playback asks for lasting focus, not a transient grant.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        // A transient loss pauses playback, and the following gain resumes it because that pause
        // came from focus.
        assertEquals("Paused", state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", state());

        // A pause the user asked for is not undone by the next gain.
        send(service, service.getPauseAction(), -2, -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", state());
        // Nor is a focus pause once the user took control.
        send(service, service.getPlayAction(), -2, -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Sending no action, this flag by itself keeps the next gain from resuming the focus
        // pause.
        service.setManualControl(true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", state());
    }

    @Test
    public void soundboardServiceAnswersItsOwnActions() {
        // The soundboard's actions all live under P + "soundboard.action.", and its next action is
        // named SKIP.
        String sb = P + "soundboard.action.";
        SoundboardService service = bind(SoundboardService.class, playlist(URIS));
        assertEquals(sb + "SKIP", service.getNextAction());
        send(service, sb + "PLAY", 0, -1);
        assertEquals("Playing", state());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // Three seconds in, so a restart shows as a position near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // PLAY while playing starts the sound again from the beginning.
        send(service, sb + "PLAY", 0, -1);
        // The position is below 1000 ms rather than about 3000.
        assertTrue(service.getPosition() < 1000);
        send(service, sb + "SKIP", -2, -1);
        assertEquals(1, service.getCurrentIndex());
        send(service, sb + "PAUSE", -2, -1);
        assertEquals("Paused", state());
        send(service, sb + "PLAY_IF_PAUSED", -2, -1);
        assertEquals("Playing", state());
        // URL carries the address as the intent's data rather than a track index; send cannot
        // build that intent, so onStartCommand is called and the looper drained by hand.
        service.onStartCommand(new Intent(sb + "URL", Uri.parse(URIS[2]), app, SoundboardService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URIS[2], service.getCurrentItem().getUri());
        assertEquals("Playing", state());
        send(service, sb + "STOP", -2, -1);
        assertEquals("Stopped", state());
        // The audio service's own actions are not the soundboard's.
        send(service, P + "audio.action.PLAY", 0, -1);
        // The state is still Stopped, so the audio service's PLAY was ignored by the soundboard.
        assertEquals("Stopped", state());
    }

    @Test
    public void playlistRulesAndTheParcelledItem() {
        // Checks how Playlist moves its index without a service, then checks an AudioItem's round
        // trip through a Parcel.
        Playlist list = playlist(URIS);
        // From index -1 a manual next lands on 0; with repeat OFF, previous from 0 then fails.
        assertTrue(list.moveToNext(PlaylistAdvance.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.moveToPrevious());
        list.setCurrentIndex(2);
        // With repeat OFF, next from the last index fails.
        assertFalse(list.moveToNext(PlaylistAdvance.MANUAL));
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(list.moveToNext(PlaylistAdvance.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
        // A manual next leaves a repeated track; a finished one is repeated.
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        list.moveToNext(PlaylistAdvance.COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.setShuffleMode(ShuffleMode.SHUFFLE);
        // Thirty manual nexts in shuffle mode never stay on the current index of this three-track
        // list.
        for (int i = 0; i < 30; i++) {
            int before = list.getCurrentIndex();
            list.moveToNext(PlaylistAdvance.MANUAL);
            assertTrue(before != list.getCurrentIndex());
        }
        Playlist other = playlist(URIS[0]);
        // A list with the same id matches even with one track, yet it is not equal; a fresh
        // three-track list is not equal to this moved and shuffled one either.
        assertTrue(list.matches(other));
        assertFalse(list.isEqualTo(other));
        assertFalse(list.isEqualTo(playlist(URIS)));
        assertTrue(list.isSamePlaylist("Podcast2187/list"));
        // getOwnerId returns part of the owner name the playlist was built with.
        assertTrue((P + "Podcast2187_Episode").contains(list.getOwnerId()));

        AudioItemBuilder b = new AudioItemBuilder();
        b.uri = "a.mp3";
        // The source type parsed from "asset" is what isAsset reports after the round trip.
        b.type = AudioSourceType.parse("asset");
        b.description = "About a";
        b.pubDate = "2013-05-01";
        b.duration = 75;
        Parcel parcel = Parcel.obtain();
        b.build().writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem item = (AudioItem) AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(item.isAsset() && item.isSameAs(b.build()));
        assertEquals("About a", item.getDescription());
        assertEquals("2013-05-01", item.getPubDate());
        // A duration of 75 is shown as minutes and seconds: 75 = 1 × 60 + 15, giving "1:15".
        assertEquals("1:15", item.getDurationText());
        // The empty item is not the same as a real item.
        assertFalse(AudioItem.empty().isSameAs(item));
    }
}
