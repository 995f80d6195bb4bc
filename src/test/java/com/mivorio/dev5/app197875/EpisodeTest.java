/*
 * Drives the Podcast2187 episode screen under Robolectric while standing in for the system's
 * service handling. setUp starts a loopback HTTP server that every http address reaches as the
 * proxy, creates one AudioCacheService and one AudioService and registers their binders, and fixes
 * every media duration at 90 seconds. The helpers then move the app forward: idle delivers
 * started-service intents and drains the main looper, await repeats idle until a condition holds,
 * and later advances the clock first. open must run before the view helpers, because it sets
 * episode, which text, shown, bar, click, inMenu, menu and touchSeekBar all read.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Podcast2187 episode screen, its services run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpisodeTest {
    /**
     * Episode 1's audio address. The proxy settings send it to the local server, whose /audio/
     * handler serves it quickly because the path lacks the slow marker.
     */
    static final String EP1 = "http://podcast2187.example.com/audio/episode-01-harbour-mornings.mp3";
    /**
     * Every response is sent in 10,000-byte slices of this array, so the fast episode's download
     * is exactly 40,000 bytes, the length the download test expects of the saved file.
     */
    final byte[] audio = new byte[40000];
    /**
     * Service instances keyed by class name. idle looks each started intent's component up here,
     * so the bound player and cache receive starts as well as binds.
     */
    final Map<String, Service> running = new HashMap<>();
    /**
     * Intents registered for binding. Robolectric records binds among its started services, and
     * idle skips any intent that compares equal to one of these.
     */
    final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    Application app;
    HttpServer server;
    Podcast2187 list;
    ActivityController<Podcast2187> listController;
    ActivityController<Podcast2187_Episode> controller;
    Podcast2187_Episode episode;
    AudioService player;
    AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The podcast's host is this loopback server, reached as the HTTP proxy; episode 2 is slow.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", x -> {
            // Any path naming the clockmaker episode is slow: it declares 4,000,000 bytes (40,000
            // × 100) and sends 400 slices 20 ms apart, about eight seconds, which leaves the
            // download test time to see progress and cancel. Other paths send 4 slices 100 ms
            // apart.
            boolean slow = x.getRequestURI().getPath().contains("clockmaker");
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals what the loop writes (400 × 10,000 or 4 × 10,000 bytes),
            // so a client that reads to the end gets a complete file.
            x.sendResponseHeaders(200, slow ? audio.length * 100 : audio.length);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < (slow ? 400 : 4); i++) {
                    out.write(audio, 0, 10000);
                    out.flush();
                    Thread.sleep(slow ? 20 : 100);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        // A cached pool serves a slow download and other requests at the same time, so they do not
        // queue behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // JVM-wide proxy properties leave the feed's own http addresses unchanged in the app while
        // still sending them to this server. tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        app = RuntimeEnvironment.getApplication();
        // The null action also registers a bind intent that names only the component, next to the
        // START action intent.
        cache = (AudioCacheService) bindable(AudioCacheService.class, "com.mivorio.dev5.app197875.AudioCache.action.START", null);
        player = (AudioService) bindable(AudioService.class, "com.mivorio.dev5.app197875.audio.action.START");
        // Every media source reports 90,000 ms with no preparation delay. That is why the screen
        // shows a total of 1:30, and why a touch at half the bar lands near 45,000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The system's part of bindService: one running instance answers the binds with these actions. */
    Service bindable(Class<? extends Service> type, String... actions) {
        // Created once, before any activity exists, so every later bind returns a binder of this
        // same instance.
        Service service = Robolectric.buildService(type).create().get();
        running.put(type.getName(), service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            bindOnly.add(new Intent.FilterComparison(intent));
            // onBind is called once per action, and its binder is stored for intents equal to this
            // one. A bind with any other intent gets nothing from here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    /** The system's part of startService: each started intent (marshalled) to one instance a class, anew after stopSelf. */
    void idle() throws Exception {
        // Three rounds are needed because draining the looper can run code that starts more
        // services, and one onStartCommand can start others. Work left after the third round waits
        // for the next idle.
        for (int round = 0; round < 3; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly.contains(new Intent.FilterComparison(started))) {
                    continue; // Robolectric lists binds too; a bind starts nothing
                }
                // Writing the intent to a Parcel and reading it back gives the service a rebuilt
                // copy whose extras went through marshalling, as a start through the system would,
                // rather than the sender's own objects.
                Parcel parcel = Parcel.obtain();
                started.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent intent = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // The unmarshalled extras need the test's class loader to rebuild the app's own
                // Parcelable types.
                intent.setExtrasClassLoader(getClass().getClassLoader());
                String name = intent.getComponent().getClassName();
                Service service = running.get(name);
                // A service that called stopSelf is destroyed and replaced by a fresh instance.
                // The player and cache are exempt because the binders registered in setUp belong
                // to those exact instances.
                if (service != null && service != player && service != cache && shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    service = null;
                }
                if (service == null) {
                    // Built with the started intent and recorded under its class name, so the next
                    // start of that class reaches this instance.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    running.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void await(BooleanSupplier condition) throws Exception {
        // Up to 1000 tries, each an idle plus 10 ms of real time for the server and service
        // threads. A condition therefore gets at least ten seconds before the assertion fails with
        // "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Advances the main looper's clock, running whatever comes due, then delivers any starts that
     * caused. later(5) is what carries playback from 0:00 to the 0:04 the first test reads.
     */
    void later(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    /** Opens the episode at track as a new user does: the launcher's Podcast2187 row, then the episode's row. */
    void open(int track) throws Exception {
        // Only the first call walks from the launcher to the list. The list screen and its
        // controller are kept, so later calls reuse the loaded rows.
        if (list == null) {
            Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            ListView rows = launcher.getListView();
            // Launcher row 0 is the Podcast2187 entry. The activity intent it starts is then used
            // to build the list screen, as the system would launch it.
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            idle();
            listController = Robolectric.buildActivity(Podcast2187.class, shadowOf(launcher).getNextStartedActivity()).setup();
            list = listController.get();
            // More than three laid-out rows means all four tracks are present (the screen shows "1
            // of 4"), so getChildAt(track) below finds a view.
            await(() -> list.getListView().getChildCount() > 3);
        }
        ListView rows = list.getListView();
        rows.performItemClick(rows.getChildAt(track), track, track);
        idle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The first episode opens a new activity. Later ones arrive through newIntent on that same
        // instance, so episode and its views stay the ones the helpers read.
        if (controller == null) {
            controller = Robolectric.buildActivity(Podcast2187_Episode.class, intent).setup();
            episode = controller.get();
            // the cache map the screen asked for is read before the user acts
            await(() -> "Podcast2187_cache.dat".equals(cache.loadedFileName));
        } else {
            controller.newIntent(intent);
        }
        idle();
    }

    /**
     * Returns "(gone)" for any view that is not VISIBLE, so an assertion can tell a hidden field
     * from an empty one such as the cleared status.
     */
    String text(int id) {
        TextView view = (TextView) episode.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(gone)";
    }

    boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    int bar() {
        return ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress();
    }

    void click(int id) throws Exception {
        episode.findViewById(id).performClick();
        idle();
    }

    /** Whether the options menu, as shown now, has the item. */
    boolean inMenu(int id) {
        // A new menu on each call, created and then prepared, so visibility reflects the screen's
        // state at this moment.
        Menu menu = new RoboMenu(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        return item != null && item.isVisible();
    }

    /** Taps the item of the options menu, which must be shown. */
    void menu(int id) throws Exception {
        Menu menu = new RoboMenu(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        // Fails if the item is hidden, since a user could not tap it.
        assertTrue(menu.findItem(id).isVisible());
        episode.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /** Lays the screen out (as shown) and writes target/name.png. */
    void screenshot(String name) throws Exception {
        View decor = episode.getWindow().getDecorView();
        // A fixed 480 × 800 layout gives every view, the seek bar included, a real width and
        // height.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger put down and lifted at fraction of the seek bar's track. */
    void touchSeekBar(float fraction) throws Exception {
        // The screenshot's layout is what gives the bar its width. Without it, x below would be
        // computed from a width of zero.
        screenshot("episode_playing");
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Maps the fraction onto the track between the paddings. With the 90,000 ms duration, 0.5
        // lands at 45,000 ms, which the first test checks.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // A down and an up at the same point, 10 ms apart, form a tap that moves the bar to that
        // spot.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void showsPlaysPausesSeeksRewindsAndStops() throws Exception {
        // The first open loads the playlist, whose first item then gets a publication date two
        // days before now. The second open makes the screen read the item again.
        open(0);
        // a date from the feed shows relative to now
        Playlist playlist = Podcast2187_PlaylistManager.getCurrentPlaylist();
        AudioItemBuilder dated = new AudioItemBuilder(playlist.getItem(0));
        // Locale.US keeps the day and month names in English whatever the default locale is.
        dated.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        playlist.getTracks().set(0, dated.build());
        open(0);
        screenshot("episode");
        assertEquals("Episode 1: Harbour Mornings", text(R.id.title_text));
        assertEquals("1 of 4", text(R.id.track_text));
        assertEquals("2 days ago", text(R.id.date_text));
        assertTrue(text(R.id.description_text).startsWith("Fishing boats"));

        click(R.id.play);
        assertEquals(PlaybackState.Playing, player.getPlaybackState());
        assertEquals(EP1, player.getCurrentItem().getUri());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));
        assertEquals("1:30", text(R.id.time_total));
        later(5);
        assertEquals("0:04", text(R.id.time_current));
        // The delta of 1000 lets the bar's progress, in milliseconds, be up to a second away from
        // the four seconds shown.
        assertEquals(4000, bar(), 1000);

        touchSeekBar(0.5f);
        assertEquals(45000, player.getPosition(), 100);
        assertEquals("0:45", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, player.getPlaybackState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, player.getPlaybackState());
        assertEquals(45000, player.getPosition(), 100);
        assertEquals("Playing", text(R.id.status_text));

        menu(R.id.rewind);
        assertEquals(0, player.getPosition(), 100);
        assertEquals(0, bar());

        // another episode shown while the first plays: go to current track comes back to it
        open(1);
        assertEquals("Episode 2: The Clockmaker", text(R.id.title_text));
        assertTrue(shown(R.id.play));
        menu(R.id.goto_current_track);
        assertEquals("Episode 1: Harbour Mornings", text(R.id.title_text));
        // The option is hidden once the shown episode is the one playing.
        assertFalse(inMenu(R.id.goto_current_track));

        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, player.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void backFromThePlayingEpisodeTheListFollowsIt() throws Exception {
        open(1);
        // The list is stopped while the episode covers it, as when an activity is started on top
        // of it.
        listController.pause().stop();
        click(R.id.play);
        click(R.id.pause);
        click(R.id.play);
        assertEquals("Playing", text(R.id.status_text));
        // Pause the episode, bring the list back, then stop and destroy the episode: the order in
        // which back navigation moves the two activities.
        controller.pause();
        listController.restart().start().resume();
        controller.stop().destroy();
        await(() -> list.playlist.getCurrentIndex() == 1);
        // Row text is "title | status", so the part after the separator is the status.
        assertEquals("Playing", ListsTest.rowText(list, 1).split(" \\| ")[1]);
        assertTrue(ListsTest.options(list, R.id.goto_current_track));
        // The goto_current_track option started an episode screen on track 1.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        list.findViewById(R.id.next).performClick();
        await(() -> player.getCurrentIndex() == 2 && player.isPlaying());
        // the resumed episode keeps no live status once the player has left it
        assertFalse(ListsTest.rowText(list, 1).matches(".*\\| .*(Playing|Streaming).*"));
        list.findViewById(R.id.stop).performClick();
        await(() -> player.getPlaybackState() == PlaybackState.Stopped);
        // With playback stopped, the row's context menu offers Stream, which starts that track
        // again.
        assertTrue(list.onContextItemSelected(ListsTest.contextMenu(list, 1).get("Stream")));
        await(() -> player.getCurrentIndex() == 1 && player.isPlaying());
    }

    @Test
    public void downloadsCancelsAndDeletes() throws Exception {
        // Episode 2 is the slow download, so it stays in progress long enough to be seen and
        // cancelled.
        open(1);
        assertFalse(inMenu(R.id.cancel_download));
        menu(R.id.download);
        // the cache's DOWNLOADING label may come after the first progress: the next tick (half a second on) replaces it
        await(() -> {
            // Each try also advances the looper clock by 100 ms, because the progress ticks run
            // only when their time comes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The total "4.00 MB" is the slow response's declared 4,000,000 bytes.
            return shown(R.id.download_progress) && text(R.id.status_text).endsWith(" of 4.00 MB");
        });
        assertFalse(inMenu(R.id.download));
        menu(R.id.cancel_download);
        await(() -> text(R.id.status_text).equals("Download cancelled"));
        assertFalse(shown(R.id.download_progress));

        // Episode 1 takes about 0.4 s to download, so this download completes.
        open(0);
        menu(R.id.download);
        await(() -> text(R.id.status_text).equals("Downloaded"));
        assertFalse(shown(R.id.download_progress));
        File file = new File(cache.getFilePath(EP1));
        assertEquals(audio.length, file.length());
        assertFalse(inMenu(R.id.download));

        menu(R.id.delete);
        await(() -> text(R.id.status_text).equals("Deleted"));
        assertFalse(file.exists());
        // After five more seconds the "Deleted" note has been cleared, and the download option is
        // offered again.
        later(5);
        assertEquals("", text(R.id.status_text));
        assertTrue(inMenu(R.id.download));
    }

    /** Opened with no track (no TRACK_INDEX in its intent): its options and the play button's long press still come up. */
    @Test
    public void menusWithoutATrack() throws Exception {
        // The first open sets up the playlist and services before a second screen is built with no
        // track index.
        open(0);
        episode = Robolectric.buildActivity(Podcast2187_Episode.class, new Intent(app, Podcast2187_Episode.class)).setup().get();
        idle();
        assertFalse(inMenu(R.id.download));
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(episode.findViewById(R.id.play).performLongClick());
    }

    @Test
    public void downloadPlayModeDownloadsThenPlays() throws Exception {
        // commit writes synchronously, so the preference is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        click(R.id.play);
        // Right after the tap nothing plays yet, because the episode is downloaded first.
        assertEquals(PlaybackState.Stopped, player.getPlaybackState());
        await(() -> player.isPlaying());
        assertTrue(cache.isDownloaded(EP1));
        assertEquals(EP1, player.getCurrentItem().getUri());
        assertTrue(shown(R.id.pause));
        assertEquals("Playing", text(R.id.status_text));
    }
}
