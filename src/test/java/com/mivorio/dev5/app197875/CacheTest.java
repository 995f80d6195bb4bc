/*
 * Robolectric tests of AudioCacheService against a local HTTP server. setUp serves a normal, an
 * HTML and a slow episode, and records every cache and downloader broadcast in order. Robolectric
 * does not run the services the cache starts, so runStartedServices plays the system's part, and
 * await repeats it with main-looper idling until a condition holds. The tests cover download with
 * overwrite and delete, refusal of HTML, cancelling mid-download, and the saved map read back by a
 * new service.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads, cancel, delete and the saved cache map, driven as the screens drive AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action and extra name the cache and the downloader use.
     */
    static final String P = "com.mivorio.dev5.app197875.";
    /**
     * The handlers read this array on every request, so a change made in a test shows up in later
     * downloads.
     */
    final byte[] audio = new byte[50000];
    final List<Intent> heard = new ArrayList<>();
    final Map<String, Service> running = new HashMap<>();
    Application app;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++) {
            // A varying pattern, so a misplaced byte fails the comparison: i = 9 gives 279, stored
            // as 23.
            audio[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", x -> answer(x, "audio/mpeg", audio));
        // The mixed-case media type shows the cache must refuse HTML regardless of letter case.
        server.createContext("/page.mp3", x -> answer(x, "Text/HTML; charset=UTF-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 10,000,000 bytes but sends 1000 every 20 ms, about 200 seconds in all, so
            // the download is surely still running when the test cancels it.
            x.sendResponseHeaders(200, 10000000);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 10000; i++) {
                    out.write(audio, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        // A thread pool keeps the slow handler from blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts are appended in arrival order, which the sequence assertions rely on.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void answer(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        // The exact length is declared, so the client sees a fixed-length body.
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The system's part: hands each started service its intent (marshalled as binder does), one instance per class. */
    void runStartedServices() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            // The parcel round trip sends the extras through marshalling, so anything that cannot
            // be parcelled fails here.
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Needed so app classes among the extras can be read back from the parcel.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            // One instance per class is kept in running, so later commands reach the same service
            // and, for an IntentService, the same worker queue.
            if (service == null) {
                service = (Service) Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    void await(BooleanSupplier condition) throws Exception {
        // Up to 1000 rounds of at least 10 ms each, so about ten seconds, before the final
        // assertion fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            // Idling the main looper runs posted work, broadcast delivery to the recorder
            // included.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the running IntentService's worker has handled everything queued so far. */
    void idleWorker(String name) throws Exception {
        // Reads IntentService's private looper; the service must already be in running, so it must
        // have been started through runStartedServices.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(running.get(P + name))).idle();
    }

    List<String> heard(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + action)) {
                // A broadcast without the extra adds null, keeping the list aligned with the
                // broadcasts.
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    static Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadsAnEpisodeThenDeletesIt() throws Exception {
        // Created directly, so this instance is not in running, though the services it starts will
        // be.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/episode.mp3";
        cache.onStartCommand(command("DOWNLOAD", "FROM_URI", uri), 0, 1);
        await(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED);
        List<String> statuses = heard("AudioCache.broadcast.STATUS_CHANGE", "STATUS");
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(List.of(uri), heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        File file = new File(cache.getFilePath(uri));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));

        // asked to overwrite, the cache fetches the episode anew over the file it has
        audio[0]++;
        // The bumped first byte is what proves the second download replaced the file instead of
        // keeping the old one.
        assertTrue(cache.download(uri, true, false));
        await(() -> heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI").size() == 2);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        // deleting a file on the device needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Deleting must succeed with no active network, and the status then returns to READY, not
        // NONE.
        assertTrue(cache.deleteItem(uri));
        await(() -> !heard("AudioCache.broadcast.DELETED", "FROM_URI").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        assertEquals(List.of(file.getPath()), heard("AudioCache.broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/page.mp3";
        // The HTML answer must end as ERROR with exactly this message and leave no downloaded item
        // or file behind.
        assertTrue(cache.download(uri, false, true));
        await(() -> cache.getStatus(uri) == CacheStatus.ERROR);
        assertEquals(List.of("Unacceptable content-type."), heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE"));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelsADownloadInProgress() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/slow.mp3";
        cache.download(uri, false, false);
        await(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING
                && !heard("FileDownloader.broadcast.PROGRESS", "FROM_URI").isEmpty());
        // Waiting for a PROGRESS broadcast as well as DOWNLOADING makes sure bytes are already
        // flowing before the cancel.
        cache.cancelDownload(uri);
        // The cancel reaches FileDownloader as a started command, so it is delivered by hand, then
        // the worker and the main looper are drained before checking.
        runStartedServices();
        idleWorker("FileDownloader");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
        // Exactly two FileDownloader CANCELLED broadcasts for the one URI, and no ERROR from the
        // cache.
        assertEquals(List.of(uri, uri), heard("FileDownloader.broadcast.CANCELLED", "FROM_URI"));
        assertTrue(heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").isEmpty());
        File file = new File(cache.getFilePath(uri));
        assertFalse(file.exists());
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void savedMapComesBackInAFreshService() throws Exception {
        String name = "Podcast2187_cache.dat";
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // Loading a name never saved still broadcasts LOADED and leaves no entry for "a".
        first.requestLoad(name);
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME").size() == 1);
        assertFalse(first.contains("a"));
        first.setStatus("a", CacheStatus.DOWNLOADED);
        first.setComplete("a", true);
        first.setFilePath("a", "/x/a.mp3");
        // Progress and status are set together; 61000 must survive the round trip exactly.
        first.setProgressStatus("b", 61000, CacheStatus.CANCELLED);
        first.setStatus("c", CacheStatus.ERROR);
        first.setStatus("d", CacheStatus.DOWNLOADING);
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", name), 0, 2);
        await(() -> heard("AudioCache.broadcast.SAVED", "FILENAME").contains(name));

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new instance shares no memory with first, so what it reports must come from the saved
        // file.
        fresh.onStartCommand(command("LOAD_CACHE", "FILENAME", name), 0, 1);
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME").size() == 2);
        assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus("a"));
        assertTrue(fresh.isDownloaded("a"));
        assertEquals("/x/a.mp3", fresh.getFilePath("a"));
        // The reverse lookup from path to name must also work after loading.
        assertEquals("a", fresh.getItemName("/x/a.mp3"));
        assertEquals(CacheStatus.CANCELLED, fresh.getStatus("b"));
        assertEquals(61000, fresh.getProgress("b"));
        assertEquals(CacheStatus.ERROR, fresh.getStatus("c"));
        // no download survives: the refresh tasks restart QUEUED items
        assertEquals(CacheStatus.QUEUED, fresh.getStatus("d"));
        // An item never stored reads as NONE with progress -1.
        assertEquals(CacheStatus.NONE, fresh.getStatus("e"));
        assertEquals(-1, fresh.getProgress("e"));
    }
}
