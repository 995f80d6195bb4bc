/*
 * Runs the podcast screen end to end under Robolectric, with a local HTTP server set as the HTTP
 * proxy so every feed and audio request made by the app is answered by it. setUp builds one
 * AudioService and one AudioCacheService and makes every bind to them return their binders.
 * Because no framework runs started services here, tests drive them through runStartedServices and
 * await, which pump the start queue, any IntentService looper and the main looper until a
 * condition holds. Helpers open the screen from the launcher, build row context menus, press
 * options, read row text and render screenshots into target, and the last tests call the playlist
 * manager, expander and stream-statistics parser directly.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Podcast2187 list, its playback, playlist, options and context-menu share, from the
 * launcher: the podcast's sample episodes, the archive playlist its refresh expands (served by a
 * 127.0.0.1 server that the HTTP client reaches as its proxy, so the sample's own addresses stay as
 * they are), playback through AudioService and the cache's downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest {
    /**
     * Package prefix used to form full class names and action strings; keys of running and the
     * names read from started intents must share it, or runStartedServices builds a second
     * instance.
     */
    static final String P = "com.mivorio.dev5.app197875.";
    /**
     * Base of the sample episodes' addresses; requests to it reach the local server through the
     * proxy, so assertions compare against it unchanged.
     */
    static final String HOST = "http://podcast2187.example.com";
    /**
     * Served as the archive playlist: two entries that expand into rows 3 and 4, and the entry
     * with length -1 is the one the first test expects to be a live stream.
     */
    static final String ARCHIVE = "#EXTM3U\n#EXTINF:1710,Episode 3: Night Trains\n/audio/ep3.mp3\n"
            + "#EXTINF:-1,Harbour Radio\nhttp://radio.example.com:8000/live\n";
    /**
     * Service instances by full class name, seeded in setUp so that starts aimed at the audio or
     * cache service reach the same objects the screen is bound to.
     */
    final Map<String, Service> running = new HashMap<>();
    /**
     * Counts archive fetches: 1 after the first open, 2 after a refresh, and still 2 after a
     * restart that reads the saved file instead.
     */
    final AtomicInteger archiveRequests = new AtomicInteger();
    Application app;
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the real port is read back below for the
        // proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/archive.m3u", x -> {
            archiveRequests.incrementAndGet();
            answer(x, ARCHIVE.getBytes("UTF-8"));
        });
        // Any path under /audio/ answers 20000 zero bytes, the length the download test checks on
        // the cached file.
        server.createContext("/audio/", x -> answer(x, new byte[20000]));
        // Each exchange is handled on a pooled thread rather than the server's single dispatch
        // thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // With these set, plain HTTP requests for any host go to the local server, and its
        // contexts match on the path, so the sample's host-qualified addresses still reach them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The host's part: every source, remote or the bundled jingle's descriptor, is a minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cache is created first and registered as the answer to binds on its component, so
        // both the screen and AudioService receive this binder.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        running.put(P + "AudioService", audio);
        running.put(P + "AudioCacheService", cache);
        // The audio service's own binding to the cache is recorded as a start; the system only binds it.
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        // Binds with either action on AudioService get the same audio binder; the intent is built
        // with action, null data and explicit class so it matches what the app sends.
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        }
    }

    @After
    public void tearDown() {
        // Cleared so later tests do not route requests through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Sends 200 with the exact body length; closing the stream ends the exchange. A zero-length
     * body would be sent chunked, since sendResponseHeaders treats 0 as an unknown length.
     */
    static void answer(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The system's part: hands each started service its intent, one instance per class. */
    void runStartedServices() throws Exception {
        Intent started;
        // Services started while handling an intent join the queue and are handled in the same
        // loop, so it returns only when nothing is left to start.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Writing and reading the intent through a parcel hands the service an unmarshalled
            // copy, as a system delivery would, rather than the sender's own object.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Lets Parcelable extras defined by the app be unmarshalled when the service reads
            // them.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                // Built with the first intent and created once; later starts for the same class
                // reuse this instance.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                running.put(name, service);
            }
            // Every start is delivered with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // An IntentService handles intents on its own looper, held in a private field;
                // idling that looper makes onHandleIntent finish before the loop goes on.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            // Then delivers whatever the handler posted to the main thread, such as broadcasts and
            // service callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls at most 500 rounds with a 10 ms sleep, about five seconds plus work, since the server
     * answers on real threads; each round drains services and the main looper, and the final check
     * fails with "timed out".
     */
    void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens Podcast2187 from the launcher's first row and lets the services answer it. */
    ActivityController<Podcast2187> open() throws Exception {
        // The launcher's click only records the started activity, so the screen is built here from
        // the same intent.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView rows = launcher.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(P + "Podcast2187", intent.getComponent().getClassName());
        ActivityController<Podcast2187> screen = Robolectric.buildActivity(Podcast2187.class, intent).setup();
        // Ready means the adapter is set, the cache service is bound and the playlist manager has
        // finished loading or expanding.
        await(() -> screen.get().getListAdapter() != null && screen.get().audioCacheService != null
                && !Podcast2187_PlaylistManager.isLoadingOrExpanding(screen.get()));
        return screen;
    }

    static List<String> titles(Podcast2187 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            titles.add(((AudioItem) screen.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** The context menu of a row as the screen builds it: title of each entry, and the entries. */
    static Map<String, android.view.MenuItem> contextMenu(Podcast2187 screen, int row) {
        // The menu is built directly rather than by a long press; the menu info has no target
        // view, and both its position and id are the row.
        ContextMenu menu = new RowMenu(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        // A LinkedHashMap keeps the menu's order, which tests compare exactly; a repeated title
        // would keep only its last item.
        Map<String, android.view.MenuItem> items = new java.util.LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    /** A context menu as the list gives the screen: a menu with a header. */
    static class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu(Context context) {
            super(context);
        }

        public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        public ContextMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) {
            return this;
        }

        public ContextMenu setHeaderView(View view) {
            return this;
        }

        public void clearHeader() {
        }
    }

    /**
     * A fresh row view gives title and status joined by " | ", for example "Station Jingle |
     * Playing".
     */
    static String rowText(Podcast2187 screen, int row) {
        View view = screen.getListAdapter().getView(row, null, screen.getListView());
        return ((TextView) view.findViewById(R.id.row_title)).getText() + " | " + ((TextView) view.findViewById(R.id.row_status)).getText();
    }

    /**
     * Only the id is meaningful; group, order and title are zero or empty, so the screen must
     * choose its action by id. Returns whether the screen handled it.
     */
    static boolean options(Podcast2187 screen, int id) {
        return screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, id, 0, 0, ""));
    }

    /** Lays the screen out on a 480x800 display and writes what it shows. */
    static void shoot(Podcast2187 screen, String file) throws IOException {
        // Measures and lays out the whole window at exactly 480x800 before drawing; the native
        // graphics mode on the class makes the bitmap hold real pixels.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void opensFromTheLauncherAndListsTheExpandedEpisodes() throws Exception {
        // Two sample episodes and the bundled jingle come first, then the two archive entries
        // expanded in place; SAVED status and the file show the expanded list was written.
        Podcast2187 screen = open().get();
        assertEquals(List.of("Episode 1: Harbour Mornings", "Episode 2: The Clockmaker", "Station Jingle", "Episode 3: Night Trains", "Harbour Radio"),
                titles(screen));
        AudioItem radio = (AudioItem) screen.getListAdapter().getItem(4);
        assertTrue(radio.isLiveStream());
        assertEquals(ErrorType.SAVED, Podcast2187_PlaylistManager.getStatus(screen));
        assertTrue(new File(app.getFilesDir(), "Podcast2187_playlist.json").exists());

        // Besides the picture, this layout gives the ListView child views, which getChildAt(3)
        // below depends on.
        shoot(screen, "target/podcast2187.png");
        for (int row = 0; row < screen.getListAdapter().getCount(); row++) {
            System.out.println("row " + row + ": " + rowText(screen, row));
        }
        // A tap on an episode opens its screen.
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast2187_Episode", episode.getComponent().getClassName());
        // The episode screen gets the row position as TRACK_INDEX.
        assertEquals(3, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 3: Night Trains", Podcast2187_PlaylistManager.getCurrentPlaylist().getItem(3).getTitle());
    }

    @Test
    public void playsPausesAndMovesThroughTheServiceWhileTheListFollows() throws Exception {
        Podcast2187 screen = open().get();
        AudioService audio = (AudioService) running.get(P + "AudioService");
        // Stream on row 1 starts the service playing that episode's remote address.
        assertTrue(screen.onContextItemSelected(contextMenu(screen, 1).get("Stream")));
        await(() -> audio.isPlaying());
        assertEquals(HOST + "/audio/episode-02-the-clockmaker.mp3", audio.getCurrentItem().getUri());
        assertEquals("Episode 2: The Clockmaker | Playing", rowText(screen, 1));
        // Advancing 3200 ms shows as 0:03, so the time label counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        // The seek bar's maximum follows the service's duration, which setUp fixes at 60000 ms for
        // every source.
        assertEquals(audio.getDuration(), ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        shoot(screen, "target/podcast2187_playing.png");

        screen.findViewById(R.id.next).performClick();
        await(() -> audio.getCurrentIndex() == 2 && audio.isPlaying());
        assertEquals("Station Jingle | Playing", rowText(screen, 2));
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.getCurrentIndex() == 1 && audio.isPlaying());

        Map<String, android.view.MenuItem> menu = contextMenu(screen, 1);
        // The key set is the failure message so a wrong menu shows its actual entries.
        assertTrue(menu.keySet().toString(), menu.keySet().containsAll(List.of("Pause", "Stop", "Rewind", "Share")));
        screen.onContextItemSelected(menu.get("Pause"));
        await(() -> audio.isPaused());
        assertEquals("Episode 2: The Clockmaker | Paused", rowText(screen, 1));
        // Rewind while paused returns to position 0; Play then resumes from there.
        screen.onContextItemSelected(contextMenu(screen, 1).get("Rewind"));
        await(() -> audio.getPosition() == 0);
        screen.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        screen.onContextItemSelected(contextMenu(screen, 1).get("Stop"));
        await(() -> audio.isStopped());

        // The bundled jingle is local: it offers Play, not the download entries.
        assertEquals(List.of("Play", "Share"), new ArrayList<>(contextMenu(screen, 2).keySet()));
        screen.onContextItemSelected(contextMenu(screen, 2).get("Play"));
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 2);
    }

    @Test
    public void contextMenuDownloadsDeletesAndShares() throws Exception {
        Podcast2187 screen = open().get();
        AudioCacheService cache = screen.audioCacheService;
        String uri = HOST + "/audio/episode-01-harbour-mornings.mp3";
        // An undownloaded remote row offers these four entries in this order.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), new ArrayList<>(contextMenu(screen, 0).keySet()));

        screen.onContextItemSelected(contextMenu(screen, 0).get("Download"));
        await(() -> cache.isDownloaded(uri));
        // 20000 is the length of every /audio/ body the server sends.
        assertTrue(new File(cache.getFilePath(uri)).length() == 20000);
        // Once downloaded, the row swaps the download and stream entries for Play and Delete.
        assertEquals(List.of("Play", "Delete", "Share"), new ArrayList<>(contextMenu(screen, 0).keySet()));
        assertTrue(rowText(screen, 0).endsWith("Downloaded"));

        screen.onContextItemSelected(contextMenu(screen, 0).get("Delete"));
        await(() -> !cache.isDownloaded(uri));

        AudioService audio = (AudioService) running.get(P + "AudioService");
        // Download and play leaves the episode cached as well as playing.
        screen.onContextItemSelected(contextMenu(screen, 1).get("Download and play"));
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 1);
        assertTrue(cache.isDownloaded(HOST + "/audio/episode-02-the-clockmaker.mp3"));

        screen.onContextItemSelected(contextMenu(screen, 0).get("Share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Harbour Mornings " + uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareReadsFeedDatesWithoutSecondsAndLeavesOutUnreadableOnes() throws Exception {
        // The archive is replaced by an RSS body whose two items become rows 3 and 4, after the
        // three fixed rows.
        server.removeContext("/feeds/archive.m3u");
        server.createContext("/feeds/archive.m3u", x -> answer(x, ("<rss><channel><item><title>Late</title><pubDate>Wed, 02 Oct 2024 21:40 GMT</pubDate>"
                + "<enclosure url=\"/audio/late.mp3\"/></item><item><title>Spring</title><pubDate>sometime in spring</pubDate>"
                + "<enclosure url=\"/audio/spring.mp3\"/></item></channel></rss>").getBytes("UTF-8")));
        Podcast2187 screen = open().get();
        screen.onContextItemSelected(contextMenu(screen, 3).get("Share"));
        // A publication date without seconds is still read and shown in parentheses after the
        // title.
        assertEquals("Listening to Late (Oct 2, 2024) " + HOST + "/audio/late.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(contextMenu(screen, 4).get("Share"));
        // An unreadable date is left out, so the text is only title and address.
        assertEquals("Listening to Spring " + HOST + "/audio/spring.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSavesThePlaylistAndARestartLoadsIt() throws Exception {
        ActivityController<Podcast2187> first = open();
        // Opening fetches the archive once.
        assertEquals(1, archiveRequests.get());
        assertTrue(options(first.get(), R.id.refresh));
        await(() -> archiveRequests.get() == 2 && ErrorType.SAVED == Podcast2187_PlaylistManager.getStatus(first.get()));
        String saved = new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "Podcast2187_playlist.json").toPath()), "UTF-8");
        assertTrue(saved.contains("Harbour Radio"));
        // Tearing the screen down may start services, which are run before the restart.
        first.pause().stop().destroy();
        runStartedServices();
        // Clearing the manager's in-memory playlist makes the second open read the saved file; the
        // request count staying at 2 shows nothing was fetched.
        Podcast2187_PlaylistManager.setCurrentPlaylist(null);

        Podcast2187 second = open().get();
        assertEquals(2, archiveRequests.get());
        assertEquals(5, second.getListAdapter().getCount());
        assertEquals("Harbour Radio", ((AudioItem) second.getListAdapter().getItem(4)).getTitle());
    }

    @Test
    public void repeatAndGoToCurrentTrackOptions() throws Exception {
        Podcast2187 screen = open().get();
        AudioService audio = (AudioService) running.get(P + "AudioService");
        assertTrue(options(screen, R.id.goto_current_track));
        // With nothing playing, go-to-current only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertTrue(options(screen, R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // The repeat mode is stored by its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        screen.onContextItemSelected(contextMenu(screen, 4).get("Stream"));
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 4);
        // Under repeat all, next from the last episode goes round to the first.
        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 0);
        assertTrue(options(screen, R.id.repeat_mode_off));
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());

        assertTrue(options(screen, R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast2187_Episode", episode.getComponent().getClassName());
        // Go-to-current opens the track that next wrapped round to, index 0.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
    }

    /** The indicator boxes: repeat goes one, all, off; shuffle toggles with a toast; the options set shuffle too. */
    @Test
    public void indicatorBoxesCycleRepeatAndToggleShuffle() throws Exception {
        Podcast2187 screen = open().get();
        // A fresh screen starts at OFF, and each click advances one step: ONE_TRACK, ALL_TRACKS,
        // then back to OFF.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            screen.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(mode, screen.playlist.getRepeatMode());
        }
        for (ShuffleMode mode : new ShuffleMode[] {ShuffleMode.SHUFFLE, ShuffleMode.SEQUENTIAL}) {
            screen.findViewById(R.id.indicator_shuffle_box).performClick();
            assertEquals(mode, screen.playlist.getShuffleMode());
        }
        // The second shuffle click turns it off, so the latest toast is the shuffle-off text.
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(options(screen, R.id.shuffle_mode_on));
        assertEquals(ShuffleMode.SHUFFLE, screen.getShuffleMode());
        assertTrue(options(screen, R.id.shuffle_mode_off));
        assertEquals(ShuffleMode.SEQUENTIAL, screen.getShuffleMode());
    }

    /** The manager's LOAD: a missing, a stale and a corrupt file are not loaded, each with its status. */
    @Test
    public void loadReportsMissingStaleAndCorruptPlaylists() throws Exception {
        // The loaded broadcast carries no status extra, so it is recorded as LOADED.
        List<String> statuses = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter(P + "Podcast2187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(P + "Podcast2187.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                statuses.add(status != null ? status : "LOADED");
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The maximum age is 86400000 ms, one day.
        Runnable load = () -> app.startService(new Intent(P + "Podcast2187.PlaylistManager.action.LOAD", null, app, Podcast2187_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast2187_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        // No playlist file exists yet, so this load reports NOT_FOUND.
        load.run();
        runStartedServices();
        // The saved playlist comes from the same resources as the screen, with current index 2, to
        // check that index and the asset entry survive saving and loading.
        Playlist playlist = new PlaylistBuilder(app).setDirectory("Podcast2187/p").fromResources(app, R.array.Podcast2187_track_files,
                R.array.Podcast2187_track_titles, R.array.Podcast2187_track_descriptions, R.array.Podcast2187_track_types).build();
        playlist.setCurrentIndex(2);
        new PlaylistCache(playlist).save(app, "Podcast2187_playlist.json");
        load.run();
        runStartedServices();
        assertEquals(List.of("NOT_FOUND", "LOADED"), statuses);
        Playlist loaded = Podcast2187_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(playlist) && loaded.size() == playlist.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("station_jingle.wav", loaded.getItem(2).getUri());
        assertTrue(loaded.getItem(2).isAsset());

        File file = new File(app.getFilesDir(), "Podcast2187_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // A timestamp of 1000 ms is far older than one day, so the next load reports STALE.
        java.nio.file.Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
        load.run();
        runStartedServices();
        // Truncated JSON that cannot be read reports ERROR_LOADING.
        java.nio.file.Files.write(file.toPath(), "{\"version\":1,".getBytes("UTF-8"));
        load.run();
        runStartedServices();
        assertEquals(List.of("NOT_FOUND", "LOADED", "STALE", "ERROR_LOADING"), statuses);
    }

    /** The expand task reads PLS and RSS playlist files, keeps one it cannot fetch, and stops when cancelled. */
    @Test
    public void expanderReadsPlaylistFiles() throws Exception {
        // Length -1 becomes a STREAM with duration 0; the relative File2 resolves against the
        // server and keeps its length 125.
        server.createContext("/radio.pls", x -> answer(x, "[playlist]\nNumberOfEntries=2\nFile1=http://radio.example.com:8000/live\nTitle1=Harbour Radio\nLength1=-1\nFile2=/audio/late.mp3\nTitle2=Late Show\nLength2=125\n".getBytes("UTF-8")));
        // The entity is decoded, a duration of 1:02:03 gives 3600 + 120 + 3 = 3723 seconds, the
        // relative enclosure resolves beside feed.xml, and the item without audio is dropped.
        server.createContext("/feed.xml", x -> answer(x, ("<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
                + "<item><title>Bread &amp; Salt</title><description>Loaves.</description><pubDate>Tue, 01 Dec 2026 08:00:00 GMT</pubDate>"
                + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"media/bread.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>").getBytes("UTF-8")));
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // Position and repeat mode set here must come through on the expanded playlist.
        PlaylistExpander expander = new PlaylistExpander("Podcast2187/p", "p").setPosition(3).setRepeatMode(RepeatMode.ALL_TRACKS)
                .setTrackResources(new String[] {"jingle.wav", local + "/radio.pls", local + "/feed.xml", local + "/missing.m3u"},
                        new String[] {"Jingle", "Radio", "Feed", "Missing"}, new String[] {"", "", "", ""}, new String[] {"ASSET", "PLAYLIST", "PLAYLIST", "PLAYLIST"});
        // Expansion runs synchronously here, returning the playlist, and the task is no longer
        // running afterwards.
        assertTrue(expander.isPending());
        Playlist p = expander.expand();
        assertFalse(expander.isRunning());
        List<String> got = new ArrayList<>();
        for (AudioItem item : p.getTracks()) {
            got.add(item.getTitle() + " " + item.getUri() + " " + item.getType() + " " + item.getDuration());
        }
        assertEquals(List.of("Jingle jingle.wav ASSET 0", "Harbour Radio http://radio.example.com:8000/live STREAM 0",
                "Late Show " + local + "/audio/late.mp3 URI 125", "Bread & Salt " + local + "/media/bread.mp3 URI 3723",
                "Missing " + local + "/missing.m3u PLAYLIST 0"), got);
        // An asset's path joins the directory given to the expander and its file name.
        assertEquals("Podcast2187/p/jingle.wav", p.getItem(0).path);
        assertEquals("Tue, 01 Dec 2026 08:00:00 GMT", p.getItem(3).getPubDate());
        assertEquals(3, p.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, p.getRepeatMode());

        PlaylistExpander cancelled = new PlaylistExpander("Podcast2187/p", "p").setTracks(p.getTracks());
        // Cancelling before expanding makes expand return null.
        cancelled.cancel();
        assertNull(cancelled.expand());
        assertTrue(cancelled.isCancelled());
    }

    /** A SHOUTcast 7.html page: six numbers, then a song title that may hold commas and entities. */
    @Test
    public void readsStreamStatistics() {
        // The six numbers are read in order as current, status, peak, maximum, unique listeners
        // and bitrate; everything after them is the title, commas included, with entities decoded.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,40,100,9,128,Tides, Winds &amp; Bells</body></html>");
        assertEquals(12, info.getCurrentListeners());
        assertEquals(1, info.getServerStatus());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(9, info.getUniqueListeners());
        assertEquals(128, info.getBitrate());
        assertEquals("Tides, Winds & Bells", info.getCurrentSong());
        // A page that does not start with the numbers yields null.
        assertNull(ShoutcastInfo.parse("<html><body>Not a statistics page</body></html>"));
    }
}
