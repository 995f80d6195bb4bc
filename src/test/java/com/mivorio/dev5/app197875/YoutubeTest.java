/*
 * Drives the YouTube feed screen end to end under Robolectric against a local HttpServer, which
 * serves the Atom text held in feed for any path and a red PNG for /thumb/ paths. open() reaches
 * the screen through the launcher and repoints its channel at the server. refresh() taps Refresh
 * and runs the resulting RssService intent on its own thread, releasing the held feed response
 * once the progress bar shows. showRows() lays the list out and waits for thumbnails. Tests set
 * feed and missingBytes before each refresh, and the server answers with the values current at
 * that moment.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** A YouTube feed screen opened from the launcher, refreshed through RssService from a feed on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoutubeTest {

    private HttpServer server;
    private String base;
    /**
     * The test thread writes this and the server's handler thread reads it, hence volatile; it is
     * swapped before each refresh so the next fetch gets new content.
     */
    private volatile String feed = "";
    /**
     * These bytes are added to the announced Content-Length of feed responses but never sent; a
     * value of 100 makes the client see a body cut short.
     */
    private volatile int missingBytes = 0;
    /**
     * This latch holds feed responses until it is counted down; starting at zero lets requests
     * pass until refresh() installs a latch of one before its worker starts.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Every thumbnail is this 48×36 red image, so a red pixel at (1,1) later tells a
        // downloaded thumbnail apart from an empty or placeholder one.
        Bitmap red = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFD32F2F);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/thumb/") ? png.toByteArray() : feed.getBytes("UTF-8");
            if (!path.startsWith("/thumb/")) {
                try {
                    // Only feed requests wait, so thumbnails keep loading meanwhile. After 10
                    // seconds without a count-down the feed is sent anyway, so a progress bar that
                    // never shows makes refresh() return false instead of hanging.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The declared length is the body length plus missingBytes: for example, a 300-byte
            // feed with missingBytes 100 announces 400 and closes after sending 300.
            exchange.sendResponseHeaders(200, body.length + (path.startsWith("/thumb/") ? 0 : missingBytes));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper so far, which is how UI updates posted from
        // worker threads reach the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens YouTube 21800 from the launcher row, as a user does, and points its channel's link at url. */
    private Youtube21800 open(String url) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Youtube21800.class.getName(), started.getComponent().getClassName());
        Youtube21800 screen = Robolectric.buildActivity(Youtube21800.class, started).setup().get();
        // a new channel is refreshed on opening, from the sample link in the resources
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(screen.getString(R.string.youtube21800_feed), first.getStringExtra("URL"));
        // Taking the opening refresh's intent off the queue also leaves the Refresh intent as the
        // next one for refresh(). Its CHANNEL_ID selects the row whose link is repointed; a
        // missing extra gives -1, which matches no row.
        ContentValues link = new ContentValues();
        link.put("link", url);
        screen.getContentResolver().update(ChannelsContract.CHANNELS_URI, link, "_id = ?",
                new String[] {String.valueOf(first.getLongExtra("CHANNEL_ID", -1))});
        return screen;
    }

    /**
     * Taps Refresh and runs the started RssService intent on a worker thread, as IntentService does.
     * The feed is held back until the screen shows its progress bar.
     * @return whether the progress bar was seen.
     */
    private boolean refresh(Youtube21800 screen) throws Exception {
        RoboMenu menu = new RoboMenu(screen);
        // The options menu is filled through onCreatePanelMenu, so the screen's own refresh item,
        // found by id, can be selected.
        screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(intent.getBooleanExtra("YOU_TUBE_FEED", false) && intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        // The service is only created, not started: its intent is handed straight to
        // onHandleIntent, so the test owns the thread and can watch the UI meanwhile.
        ServiceController<RssService> controller = Robolectric.buildService(RssService.class, intent).create();
        RssService service = controller.get();
        gate = new CountDownLatch(1);
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        View progress = screen.findViewById(R.id.feed_progress);
        boolean seen = false;
        // Each pass runs posted UI work, releases the feed once the progress bar is visible, and
        // waits up to 20 ms for the worker to finish.
        while (worker.isAlive()) {
            idle();
            if (progress.getVisibility() == View.VISIBLE) {
                seen = true;
                gate.countDown();
            }
            worker.join(20);
        }
        // One more idle runs whatever the worker posted as it ended, such as hiding the progress
        // bar.
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        // the system destroys the service once its intents are handled, which ends its worker thread
        controller.destroy();
        // The service's handler thread is reached through IntentService's private looper field;
        // after destroy, that thread must end within a second.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread thread = ((Looper) looper.get(service)).getThread();
        thread.join(1000);
        assertFalse(thread.isAlive());
        return seen;
    }

    private String entry(String id, String title, String description, long hoursAgo) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For hoursAgo 72 this is 259,200,000 ms before now, which the screen is expected to show
        // as 3 days ago.
        String published = iso.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        // Each entry carries, besides its watch link, a thumbnail URL on the local server, so
        // every thumbnail comes from the red PNG.
        return "<entry><id>yt:video:" + id + "</id><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title>"
                + "<link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=" + id + "\"/><published>" + published + "</published>"
                + "<media:group><media:title>" + title + "</media:title><media:thumbnail url=\"" + base + "/thumb/" + id
                + ".png\" width=\"48\" height=\"36\"/><media:description>" + description + "</media:description></media:group></entry>";
    }

    private static String feedOf(String entries) {
        // The yt and media prefixes used by entry() are declared on the root. Entries are pasted
        // in as given, so their text must already be XML-escaped, as with &amp;.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Sample</title>"
                + entries + "</feed>";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lays the screen out until the rows' thumbnails have come in, then draws it into target/png. */
    private static void showRows(Youtube21800 screen, int rows, String png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        ListView list = screen.getListView();
        // The list creates its rows only once the decor view is measured and laid out, here on a
        // fixed 480×800 pixel window.
        int width = 480;
        int height = 800;
        // The loop runs up to 200 passes. Each pass lays the view out again, advances the main
        // looper's clock by 300 ms, counts rows showing the red thumbnail, and sleeps 20 ms of
        // real time so downloads on other threads can finish.
        for (int i = 0; i < 200; i++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            int loaded = 0;
            for (int row = 0; row < list.getChildCount(); row++) {
                ImageView thumb = (ImageView) list.getChildAt(row).findViewById(R.id.thumbnail);
                if (thumb.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(1, 1) == 0xFFD32F2F) {
                    loaded++;
                }
            }
            // The loop stops once exactly the expected number of rows are present and all of them
            // are loaded. If that never happens, it draws what it has and leaves the failure to
            // the caller's assertions.
            if (list.getChildCount() == rows && loaded == rows) {
                break;
            }
            Thread.sleep(20);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/" + png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void refreshListsTheFeedNewestFirstOpensVideosAndDropsEntriesGoneFromTheFeed() throws Exception {
        Youtube21800 screen = open(base + "/videos.xml");
        // The feed lists the older video first; the screen is expected to order entries by date,
        // newest on top.
        feed = feedOf(entry("oldVideo01", "Older video", "Recorded last week", 72)
                + entry("newVideo02", "Newest &amp; best", "Fresh upload", 2));
        assertTrue("progress shown while the feed is processed", refresh(screen));
        showRows(screen, 2, "youtube.png");
        ListView list = screen.getListView();
        assertEquals(2, list.getChildCount());
        View top = list.getChildAt(0);
        assertEquals("Newest & best", text(top, R.id.entry_title));
        assertEquals("Fresh upload", text(top, R.id.entry_description));
        assertEquals("2 hours ago", text(top, R.id.entry_date));
        assertEquals("Older video", text(list.getChildAt(1), R.id.entry_title));
        assertEquals("3 days ago", text(list.getChildAt(1), R.id.entry_date));
        for (int row = 0; row < 2; row++) {
            BitmapDrawable thumb = (BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.thumbnail)).getDrawable();
            assertEquals("thumbnail of row " + row, 0xFFD32F2F, thumb.getBitmap().getPixel(1, 1));
        }

        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=newVideo02", view.getDataString());

        // the removal compares time stamps to the second: the next refresh starts in a later one
        Thread.sleep(1100);
        // The second feed drops oldVideo01 and edits one description. With
        // REMOVE_ITEMS_NOT_IN_FEED, the old entry must go and the kept one must be updated in
        // place.
        feed = feedOf(entry("newVideo02", "Newest &amp; best", "Fresh upload, edited", 2));
        refresh(screen);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        showRows(screen, 1, "youtube_refreshed.png");
        assertEquals("Fresh upload, edited", text(list.getChildAt(0), R.id.entry_description));

        // opened again within the hour, the channel is not fetched again
        Robolectric.buildActivity(Youtube21800.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aFailedRefreshToastsItsErrorAndKeepsTheEntries() throws Exception {
        Youtube21800 screen = open(base + "/videos.xml");
        // This first good refresh leaves one entry, which each failing refresh below must keep.
        feed = feedOf(entry("oldVideo01", "Older video", "Recorded last week", 72));
        refresh(screen);
        // the entries a failed refresh did not list would be older than it by a second
        Thread.sleep(1100);
        // The title element is never closed, so parsing fails and the screen shows the parse-error
        // toast without changing the list.
        feed = "<feed><entry><title>cut short</entry>";
        refresh(screen);
        assertEquals(screen.getString(R.string.error_parsing_xml), ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.getListView().getAdapter().getCount());

        feed = feedOf(entry("oldVideo01", "Older video", "Recorded last week", 72));
        // The server now announces 100 bytes it never sends; the client's own message for the
        // cut-short body is expected as the toast.
        missingBytes = 100;
        refresh(screen);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Premature end of Content-Length delimited message body"));
        missingBytes = 0;

        ContentValues link = new ContentValues();
        link.put("link", "http://feeds.example.invalid/videos.xml");
        // A null selection repoints every channel. A host under the reserved .invalid domain never
        // resolves, which gives the unknown-host toast.
        screen.getContentResolver().update(ChannelsContract.CHANNELS_URI, link, null, null);
        refresh(screen);
        assertEquals(screen.getString(R.string.unable_to_resolve_host), ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.getListView().getAdapter().getCount());
    }
}
