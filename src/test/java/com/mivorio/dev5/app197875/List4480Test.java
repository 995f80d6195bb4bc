/*
 * Exercises the Podcast4480 list screen, and Podcast2187 for track info, under Robolectric. setUp
 * serves the archive playlist, the episode audio and a stats page from a loopback server used as
 * the HTTP proxy. It also binds one AudioCacheService and one AudioService and puts both in the
 * shared running map, so the ListsTest helper delivers started intents to those same instances.
 * open walks from a launcher row to its screen and waits for five rows with no start pending; the
 * static helpers read row texts, build context menus and select options.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast4480 list with its playback, playlist, options and share, from the launcher. A 127.0.0.1 server is the HTTP proxy, so
 * the sample's own addresses stay: it serves the archive playlist the refresh expands, the episodes'
 * audio and a live stream's SHOUTcast statistics page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class List4480Test {
    static final String P = "com.mivorio.dev5.app197875.";
    static final String HOST = "http://podcast4480.example.com";
    /**
     * The refresh expands this into two more rows: a 1500-second show at a host-relative path, and
     * a live entry of length -1. With the two shows and the bundled chime, that makes the five
     * rows open waits for.
     */
    static final String ARCHIVE = "#EXTM3U\n#EXTINF:1500,Show 3: Fermentation\n/media/show-03.mp3\n"
            + "#EXTINF:-1,Kitchen Radio\nhttp://radio4480.example.com:8000/live\n";
    /** ListsTest plays the system's part for started services here too. */
    final ListsTest host = new ListsTest();
    /**
     * The same map object as the helper's, so services put here are the ones its started-service
     * delivery finds.
     */
    final Map<String, Service> running = host.running;
    /**
     * Counts fetches, so a test can tell whether the archive was downloaded again.
     */
    final AtomicInteger archiveRequests = new AtomicInteger();
    /**
     * Counts fetches of the stats page, so a test can tell that a failed stream is not asked
     * again.
     */
    final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * The stats page body. Setting it to null makes the handler answer 404 with an empty body.
     */
    String stats = "<html><body>12,1,40,100,9,128,Bread &amp; Butter</body></html>";
    Application app;
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        host.app = app;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/archive.m3u", x -> {
            archiveRequests.incrementAndGet();
            answer(x, 200, ARCHIVE);
        });
        // Every episode path gets the same 20,000-byte body, so any download completes quickly.
        server.createContext("/media/", x -> answer(x, 200, new String(new char[20000])));
        server.createContext("/7.html", x -> {
            statsRequests.incrementAndGet();
            answer(x, null != stats ? 200 : 404, null != stats ? stats : "");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every media source reports 60,000 ms, so 3.2 s of playback reads 0:03 and the seek bar's
        // maximum is that duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache is bound by component only, so any bind intent naming AudioCacheService gets
        // this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // AudioService answers binds only for intents carrying these two package-prefixed actions.
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        }
        // Keyed by the full class name, which is the key a started intent's component gives, so
        // starts reach these bound instances.
        running.put(P + "AudioService", audio);
        running.put(P + "AudioCacheService", cache);
        // The record of AudioService's own bind to the cache, not a start.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    static void answer(HttpExchange x, int code, String body) throws IOException {
        // ISO-8859-1 maps each char to one byte, so the declared length equals the body's char
        // count.
        byte[] bytes = body.getBytes("ISO-8859-1");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    void runStartedServices() throws Exception {
        host.runStartedServices();
    }

    void await(BooleanSupplier condition) throws Exception {
        host.await(condition);
    }

    AudioService audio() {
        return (AudioService) running.get(P + "AudioService");
    }

    /** Opens the launcher's row for the screen and lets the services answer it, as a new user would. */
    <T extends Activity> ActivityController<T> open(Class<T> type, int row) throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView rows = launcher.getListView();
        // getView builds the row view without the list being laid out, unlike getChildAt.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        ListView list = screen.get().findViewById(android.R.id.list);
        // Five rows means the archive has been expanded. No pending started service means the
        // services have answered every start the screen made.
        await(() -> null != list.getAdapter() && list.getAdapter().getCount() == 5 && null == shadowOf(app).peekNextStartedService());
        return screen;
    }

    Podcast4480 open() throws Exception {
        return open(Podcast4480.class, 1).get();
    }

    /** The context menu of a row as the screen builds it, by entry title. */
    static Map<String, android.view.MenuItem> contextMenu(Activity screen, int row) {
        RoboMenu menu = new RoboMenu(screen);
        // RoboMenu is not a ContextMenu, so a proxy forwards calls to it. setHeader calls are not
        // forwarded; they return the proxy so chained calls keep working.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(List4480Test.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
        // The menu info carries only the row, as both position and id; the target view is null.
        screen.onCreateContextMenu(contextMenu, screen.findViewById(android.R.id.list), new AdapterView.AdapterContextMenuInfo(null, row, row));
        // Keyed by title in menu order, so keySet lists the entries as a user sees them. Entries
        // with the same title would collapse into one.
        Map<String, android.view.MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    static String rowText(Activity screen, int row) {
        ListView list = screen.findViewById(android.R.id.list);
        View view = list.getAdapter().getView(row, null, list);
        // An empty status still leaves the separator, which gives "Title | ".
        return ((TextView) view.findViewById(R.id.row_title)).getText() + " | " + ((TextView) view.findViewById(R.id.row_status)).getText();
    }

    static boolean options(Podcast4480 screen, int id) {
        // A bare item that carries only the id is enough for onOptionsItemSelected. The result is
        // whether the screen handled it.
        return screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, id, 0, 0, ""));
    }

    @Test
    public void opensFromTheLauncherAndListsTheExpandedEpisodes() throws Exception {
        Podcast4480 screen = open();
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < 5; row++) {
            rows.add(rowText(screen, row));
            System.out.println("row " + row + ": " + rowText(screen, row));
        }
        // Rows 3 and 4 come from the archive, in its order, after the two shows and the bundled
        // chime.
        assertEquals(List.of("Show 1: Sourdough Basics | ", "Show 2: Market Day | ", "Intro Chime | ", "Show 3: Fermentation | ", "Kitchen Radio | "), rows);
        assertEquals(ErrorType.SAVED, Podcast4480_PlaylistManager.getStatus(screen));
        // SAVED and the JSON file show that the expanded playlist was written to app storage.
        assertTrue(new File(app.getFilesDir(), "Podcast4480_playlist.json").exists());
        // A tap opens the episode screen on the row's track of this playlist.
        ListView list = screen.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast4480_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // The screen's playlist is the very object the manager holds.
        assertTrue(screen.playlist == Podcast4480_PlaylistManager.getCurrentPlaylist());

        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/podcast4480.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void buttonsAndContextMenuDrivePlayback() throws Exception {
        Podcast4480 screen = open();
        AudioService audio = audio();
        // With nothing playing, row 1 offers the three start actions and Share.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), new ArrayList<>(contextMenu(screen, 1).keySet()));
        assertTrue(screen.onContextItemSelected(contextMenu(screen, 1).get("Stream")));
        await(() -> audio.isPlaying());
        assertEquals(HOST + "/media/show-02-market-day.mp3", audio.getCurrentItem().getUri());
        assertEquals("Show 2: Market Day | Playing", rowText(screen, 1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3200));
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(audio.getDuration() > 3200);
        assertEquals(audio.getDuration(), ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        screen.findViewById(R.id.next).performClick();
        await(() -> audio.getCurrentIndex() == 2 && audio.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.getCurrentIndex() == 1 && audio.isPlaying());
        screen.findViewById(R.id.pause).performClick();
        await(() -> audio.isPaused());
        assertEquals("Show 2: Market Day | Paused", rowText(screen, 1));
        screen.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        screen.onContextItemSelected(contextMenu(screen, 1).get("Pause"));
        await(() -> audio.isPaused());
        screen.onContextItemSelected(contextMenu(screen, 1).get("Rewind"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());
        screen.onContextItemSelected(contextMenu(screen, 1).get("Stop"));
        await(() -> audio.isStopped());
        screen.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        screen.findViewById(R.id.stop).performClick();
        await(() -> audio.isStopped());

        // Downloads, delete and share of a remote episode; the bundled chime only plays.
        AudioCacheService cache = screen.audioCacheService;
        String uri = HOST + "/media/show-01-sourdough.mp3";
        screen.onContextItemSelected(contextMenu(screen, 0).get("Download"));
        await(() -> cache.isDownloaded(uri));
        // Once the file is downloaded, the row offers Play and Delete in place of the download
        // entries.
        assertEquals(List.of("Play", "Delete", "Share"), new ArrayList<>(contextMenu(screen, 0).keySet()));
        screen.onContextItemSelected(contextMenu(screen, 0).get("Delete"));
        await(() -> !cache.isDownloaded(uri) && !new File(cache.createFilePath(uri)).exists());
        screen.onContextItemSelected(contextMenu(screen, 3).get("Download and play"));
        // Download and play starts the track from the cache once its file is there.
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 3 && audio.isPlayingFromCache());
        screen.onContextItemSelected(contextMenu(screen, 0).get("Share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The shared text is "Listening to", then the title, then the episode's address.
        assertEquals("Listening to Show 1: Sourdough Basics " + uri, share.getStringExtra(Intent.EXTRA_TEXT));
        // The bundled chime has no download or delete entries.
        assertEquals(List.of("Play", "Share"), new ArrayList<>(contextMenu(screen, 2).keySet()));
        screen.onContextItemSelected(contextMenu(screen, 2).get("Play"));
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 2);
    }

    @Test
    public void refreshRepeatAndGoToCurrentTrack() throws Exception {
        ActivityController<Podcast4480> first = open(Podcast4480.class, 1);
        Podcast4480 screen = first.get();
        AudioService audio = audio();
        // With nothing playing, the option is still handled; it shows the no_current_track toast.
        assertTrue(options(screen, R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(options(screen, R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // The repeat mode is saved in the package-prefixed SoundBoardActivity preference file
        // under REPEAT_MODE.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        screen.onContextItemSelected(contextMenu(screen, 3).get("Stream"));
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 3);
        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 4);
        // Under repeat all, next from the last episode goes round to the first.
        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && audio.getCurrentIndex() == 0);
        assertTrue(options(screen, R.id.repeat_mode_single));
        // The single-track option changes the repeat mode of the player's own playlist.
        assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
        assertTrue(options(screen, R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast4480_Episode", episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        assertEquals(1, archiveRequests.get());
        assertTrue(options(screen, R.id.refresh));
        // The refresh fetches the archive a second time and saves the playlist again.
        await(() -> archiveRequests.get() == 2 && ErrorType.SAVED == Podcast4480_PlaylistManager.getStatus(screen));
        // The first screen is closed and any starts it made while closing are delivered. The
        // in-memory playlist is then cleared, so the next open has to load it from storage.
        first.pause().stop().destroy();
        runStartedServices();
        Podcast4480_PlaylistManager.setCurrentPlaylist(null);
        // A second start within a day loads the saved playlist without fetching the archive.
        Podcast4480 second = open();
        // Still two fetches, because the saved playlist is used. Row 4 shows that the archive's
        // entry was kept in what was saved.
        assertEquals(2, archiveRequests.get());
        assertEquals("Kitchen Radio | ", rowText(second, 4));
    }

    /** The indicator boxes: repeat goes one, all, off; shuffle toggles with a toast; the options set shuffle too. */
    @Test
    public void indicatorBoxesCycleRepeatAndToggleShuffle() throws Exception {
        Podcast4480 screen = open();
        // Each click on the repeat box moves the mode one step, in this order.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            screen.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(mode, screen.playlist.getRepeatMode());
        }
        for (ShuffleMode mode : new ShuffleMode[] {ShuffleMode.SHUFFLE, ShuffleMode.SEQUENTIAL}) {
            screen.findViewById(R.id.indicator_shuffle_box).performClick();
            assertEquals(mode, screen.playlist.getShuffleMode());
        }
        // The last toggle, back to SEQUENTIAL, leaves the shuffle-off toast.
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(options(screen, R.id.shuffle_mode_on));
        assertEquals(ShuffleMode.SHUFFLE, screen.getShuffleMode());
        assertTrue(options(screen, R.id.shuffle_mode_off));
        assertEquals(ShuffleMode.SEQUENTIAL, screen.getShuffleMode());
    }

    /**
     * Track info: context-menu group 6 on a row (no menu adds it) fetches the row's details behind progress
     * dialog 3 and shows them in dialog 2; returns the visible texts of dialog 2.
     */
    List<String> trackInfo(Activity screen, int row) throws Exception {
        // Group 6, with the row as item id, selects the info action for that row.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "Info"));
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        // The progress dialog is removed once the details have been fetched.
        await(() -> null == shadowOf(screen).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue("dialog 2 is shown", null != dialog && dialog.isShowing());
        List<String> shown = new ArrayList<>();
        // The fields are read in a fixed order and hidden ones are left out, so the list shows
        // exactly which details the row has.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                shown.add(text.getText().toString());
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Android prepares a managed dialog on every showDialog; Robolectric only on its creation.
        screen.removeDialog(2);
        return shown;
    }

    static void registerTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Baker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kitchen Notes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    }

    /** Runs the four track-info paths on a list screen whose rows 0, 2 and 4 are remote, bundled and live. */
    void trackInfoOfEachKindOfRow(Activity screen, String assetPath) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        AudioItem remote = (AudioItem) list.getAdapter().getItem(0);
        AudioItem asset = (AudioItem) list.getAdapter().getItem(2);
        // The host's part: the bundled file's and the remote file's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd(assetPath);
        registerTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        // The remote row's tags are keyed by its URI, with no headers.
        registerTags(DataSource.toDataSource(remote.getUri(), new HashMap<String, String>()));

        assertEquals(List.of(asset.getTitle(), "Ann Baker", "Kitchen Notes", "2021", asset.getDescription()), trackInfo(screen, 2));
        assertEquals(List.of(remote.getTitle(), "Ann Baker", "Kitchen Notes", "2021", remote.getDescription()), trackInfo(screen, 0));
        // From the page's comma fields the screen shows 12 listeners, 9 unique, a peak of 40, a
        // maximum of 100 and 128 kbps. The last field, with &amp; unescaped, becomes the second
        // part of the title text.
        String stream = "Stream is online\n12 listeners (9 unique)\nPeak: 40 listeners\nMaximum: 100 listeners\n128 kbps";
        assertEquals(List.of("Kitchen Radio\n\nBread & Butter", stream), trackInfo(screen, 4));
        // A stats page that fails closes the progress dialog and shows the row without stats; the
        // failed stream is then not asked again.
        stats = null;
        assertEquals(List.of("Kitchen Radio"), trackInfo(screen, 4));
        // Two requests: one for the page that worked and one for the page that failed.
        assertEquals(2, statsRequests.get());
        assertEquals(List.of("Kitchen Radio"), trackInfo(screen, 4));
        // The third call makes no request, because the failed stream is not asked again.
        assertEquals(2, statsRequests.get());
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveRows() throws Exception {
        trackInfoOfEachKindOfRow(open(), "Podcast4480/podcast_playlist_197875_5_4480/intro_chime.wav");
    }

    /** Recreated while the bundled row's details load, before the playlist is loaded again: the details dialog still comes. */
    @Test
    public void trackInfoOfABundledRowOverARecreation() throws Exception {
        // The two screens in turn: Podcast4480 from launcher row 1 and Podcast2187 from row 0.
        for (ActivityController<? extends Activity> screen : List.of(open(Podcast4480.class, 1), open(Podcast2187.class, 0))) {
            screen.get().onContextItemSelected(new RoboMenu(screen.get()).add(6, 2, 0, "Info"));
            // Recreated while the bundled row's details are still loading.
            screen.recreate();
            // The system's part: the managed progress dialog shown again (Robolectric keeps none over a recreation).
            screen.get().showDialog(3);
            // The details dialog still reaches the recreated instance.
            await(() -> null != shadowOf(screen.get()).getDialogById(2));
        }
    }

    /** The same on Podcast2187, whose refresh here expands the same archive (one server). */
    @Test
    public void trackInfoOnPodcast2187() throws Exception {
        trackInfoOfEachKindOfRow(open(Podcast2187.class, 0).get(), "Podcast2187/podcast_playlist_197875_5_2187/station_jingle.wav");
    }
}
