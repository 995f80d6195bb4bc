/*
 * Drives the episode screen end to end as a user would, through the launcher, the podcast list and
 * the episode's buttons, menu and seek bar, against EpisodeTest's player, cache and loopback
 * server. setUp adds two server routes: a feed with one show dated three hours back, and a media
 * route that sends files slowly in chunks. The helpers open, await, click and menu each idle the
 * host after acting, so service callbacks and posted work land before the next assertion. open
 * must run first, since it sets list, controller and episode.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** The Podcast4480 episode screen and its downloads, on EpisodeTest's services and loopback server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Episode4480Test {
    /**
     * Media addresses as the player and cache report them for shows 1 and 3.
     */
    static final String SHOW1 = "http://podcast4480.example.com/media/show-01-sourdough.mp3";
    static final String SHOW3 = "http://podcast4480.example.com/media/show-03-fermentation.mp3";
    /**
     * A fresh EpisodeTest is used only for its fixtures; its setUp and tearDown are called from
     * this class's own.
     */
    final EpisodeTest host = new EpisodeTest();
    /**
     * Set by the first open and reused, so later opens go back from the episode instead of passing
     * through the launcher again.
     */
    Podcast4480 list;
    ActivityController<Podcast4480_Episode> controller;
    Podcast4480_Episode episode;

    @Before
    public void setUp() throws IOException {
        host.setUp();
        // The 4480 podcast's archive (a feed with one dated show) and files, from the same
        // loopback server; show 2 is slow.
        host.server.createContext("/feeds/archive.m3u", x -> {
            // The pubDate is formatted three hours before now in the RFC 822 style, so the screen
            // shows it as 3 hr. ago.
            byte[] feed = ("<rss><channel><item><title>Show 3: Fermentation</title><description>Jars, salt and time.</description><pubDate>"
                    + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 3600000L))
                    + "</pubDate><enclosure url=\"/media/show-03-fermentation.mp3\"/></item></channel></rss>").getBytes("UTF-8");
            x.sendResponseHeaders(200, feed.length);
            x.getResponseBody().write(feed);
            x.close();
        });
        host.server.createContext("/media/", x -> {
            // A path containing market is the slow file: 4,000,000 bytes in 400 chunks 20 ms
            // apart, about 8 s; any other path gets 40,000 bytes in four chunks 100 ms apart.
            boolean slow = x.getRequestURI().getPath().contains("market");
            x.sendResponseHeaders(200, slow ? 4000000 : 40000);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < (slow ? 400 : 4); i++) {
                    out.write(new byte[10000]);
                    out.flush();
                    Thread.sleep(slow ? 20 : 100);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /**
     * Opens the episode at row as a new user does: the launcher's Podcast4480 row, then the
     * episode's row; back from the episode shown first.
     */
    void open(int row) throws Exception {
        // First call: the launcher's row 1 starts the list activity, which is built from the
        // started intent and awaited until its adapter holds four episodes.
        if (list == null) {
            Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            ListView rows = launcher.getListView();
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            host.idle();
            list = Robolectric.buildActivity(Podcast4480.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
            await(() -> null != list.getListAdapter() && list.getListAdapter().getCount() == 4);
        } else {
            // Later calls: back from the episode, then the controller goes through pause, stop and
            // destroy so the screen lets go of its services.
            episode.onBackPressed();
            controller.pause().stop().destroy();
            host.idle();
        }
        ListView rows = list.getListView();
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        host.idle();
        // The episode activity is built from the intent the list started, so it gets that row's
        // extras.
        controller = Robolectric.buildActivity(Podcast4480_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        episode = controller.get();
        host.idle();
    }

    /** As the host's await, with the clock going on 100 ms a round (the downloader reports progress by it). */
    void await(BooleanSupplier condition) throws Exception {
        // Up to 1000 rounds, each moving the looper clock 100 ms and sleeping 10 ms of real time
        // for the server and download threads; a condition still false after that fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    String text(int id) {
        TextView view = (TextView) episode.findViewById(id);
        // A view that is not VISIBLE reads as (gone), so a hidden or blinking field can be
        // compared as text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(gone)";
    }

    boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        episode.findViewById(id).performClick();
        host.idle();
    }

    /** Taps the options item if the menu, as prepared now, shows it; tells whether it did. */
    boolean menu(int id, boolean tap) throws Exception {
        // A new RoboMenu is filled and prepared on every call, so item visibility reflects the
        // screen's state at this moment.
        Menu menu = new RoboMenu(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        if (!item.isVisible()) {
            return false;
        }
        if (tap) {
            episode.onOptionsItemSelected(item);
            host.idle();
        }
        return true;
    }

    void menu(int id) throws Exception {
        assertTrue(menu(id, true));
    }

    /** Lays the screen out at 480x800 and writes target/name.png. */
    void screenshot(String name) throws Exception {
        View decor = episode.getWindow().getDecorView();
        // Exact 480 x 800 specs fix the decor's size before it draws into a bitmap of the same
        // size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void showsPlaysSeeksPausesRewindsGoesToCurrentAndStops() throws Exception {
        // Row 3 is the last of four rows, the dated show 3 from the feed, so the track text reads
        // 4 of 4.
        open(3);
        assertEquals("Show 3: Fermentation", text(R.id.title_text));
        assertEquals("4 of 4", text(R.id.track_text));
        assertEquals("3 hr. ago", text(R.id.date_text));
        assertEquals("Jars, salt and time.", text(R.id.description_text));

        click(R.id.play);
        assertEquals(PlaybackState.Playing, host.player.getPlaybackState());
        assertEquals(SHOW3, host.player.getCurrentItem().getUri());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));
        assertEquals("1:30", text(R.id.time_total));
        host.later(3);
        assertEquals("0:02", text(R.id.time_current));

        // a finger put down and lifted at three quarters of the seek bar
        screenshot("episode4480_playing");
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // x lies 75% of the way across the track between the paddings; with the 1:30 total, 90,000
        // ms, this seeks to 67,500 ms, checked to within a second.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.idle();
        assertEquals(67500, host.player.getPosition(), 1000);
        host.later(2);
        assertEquals(host.player.getPosition(), bar.getProgress(), 1000);
        assertEquals("1:09", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, host.player.getPlaybackState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // the paused time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms paused, the time field is hidden, the off phase of its blink.
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, host.player.getPlaybackState());
        // Resuming picks up at the bar's position, within 100 ms.
        assertEquals(bar.getProgress(), host.player.getPosition(), 100);
        menu(R.id.rewind);
        // Rewind brings both the player and the bar back to 0.
        assertEquals(0, host.player.getPosition(), 100);
        assertEquals(0, bar.getProgress());

        // back to the list (the screen lets go of both services) and another episode opened
        open(0);
        // Leaving the first episode unbinds two service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals("Show 1: Sourdough Basics", text(R.id.title_text));
        assertTrue(shown(R.id.play));
        // goto_current_track shows the playing show 3, and once it is shown the item no longer
        // appears in the menu.
        menu(R.id.goto_current_track);
        assertEquals("Show 3: Fermentation", text(R.id.title_text));
        assertFalse(menu(R.id.goto_current_track, false));
        // Stop leaves play shown and resets the time to 0:00.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, host.player.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Opened with no track (no TRACK_INDEX in its intent): its options and the play button's long press still come up. */
    @Test
    public void menusWithoutATrack() throws Exception {
        open(0);
        // A second episode screen is built from a bare intent with no track index.
        episode = Robolectric.buildActivity(Podcast4480_Episode.class, new android.content.Intent(host.app, Podcast4480_Episode.class)).setup().get();
        host.idle();
        // Without a track the download item is hidden, yet the play button still handles a long
        // press.
        assertFalse(menu(R.id.download, false));
        assertTrue(episode.findViewById(R.id.play).performLongClick());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        // DOWNLOAD mode is set before opening, so play fetches the file before playing, as the
        // last part checks.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Row 1's file is 4,000,000 bytes, shown as 4.00 MB, and slow enough for progress to be
        // seen and cancelled midway.
        open(1);
        menu(R.id.download);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next progress tick
            return shown(R.id.download_progress) && text(R.id.status_text).endsWith(" of 4.00 MB");
        });
        menu(R.id.cancel_download);
        await(() -> text(R.id.status_text).equals("Download cancelled"));
        assertFalse(shown(R.id.download_progress));

        // Row 0 is show 1, whose 40,000-byte file the server sends in about 0.4 s.
        open(0);
        menu(R.id.download);
        await(() -> text(R.id.status_text).equals("Downloaded"));
        File file = new File(host.cache.getFilePath(SHOW1));
        assertEquals(40000, file.length());
        // Once the file is downloaded, the download item is hidden.
        assertFalse(menu(R.id.download, false));
        menu(R.id.delete);
        await(() -> text(R.id.status_text).equals("Deleted"));
        assertFalse(file.exists());
        // After host.later(5) the Deleted status has cleared to an empty string.
        host.later(5);
        assertEquals("", text(R.id.status_text));

        // in download-then-play mode, play fetches the file first
        click(R.id.play);
        // Play first leaves the player stopped while the file downloads; then playback starts and
        // the file is in the cache.
        assertEquals(PlaybackState.Stopped, host.player.getPlaybackState());
        await(() -> host.player.isPlaying());
        assertTrue(host.cache.isDownloaded(SHOW1));
        assertTrue(shown(R.id.pause));
        assertEquals("Playing", text(R.id.status_text));
    }
}
