/*
 * Tests the play-mode preference screen and the list screen's ringtone feature under Robolectric,
 * with native graphics so screens can be drawn to PNG files. MediaStoreHost is registered under
 * the media store authority; insert keeps each row's values and registers a byte buffer as the
 * row's output stream, so the test can compare the bytes the ringtone service writes. The ringtone
 * test reuses ListsTest's setup, server and service runner. It calls the screen's private
 * setAsRingtone by reflection and always tears ListsTest down in finally.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Preferences (the default play mode) and ringtones (SetRingtoneService), from the list screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefsTest {
    /** The device's media store, the host's part: keeps the rows and the files the service writes. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Rows keyed by the Uri that insert returned; nothing is ever removed, so ids keep
         * growing.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        final Map<Uri, ByteArrayOutputStream> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri collection, ContentValues values) {
            // Row ids count from 1 in insertion order across all collections, e.g. the second
            // insert anywhere gets id 2.
            Uri row = Uri.withAppendedPath(collection, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            files.put(row, new ByteArrayOutputStream());
            // The shadow resolver hands this buffer to anyone who opens an output stream on the
            // row, so bytes written there end up in files.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(row));
            return row;
        }
        @Override public String getType(Uri uri) {
            // getType may be asked with the user-prefixed authority, so the Uri is first
            // normalised to the key insert used; unknown rows give null.
            ContentValues row = rows.get(withoutUser(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /** RingtoneManager names the entry with the user in front of the authority. */
        static Uri withoutUser(Uri uri) {
            // Replaces the whole authority, so "0@media" becomes "media" and the path stays the
            // same.
            return uri.buildUpon().encodedAuthority(MediaStore.AUTHORITY).build();
        }
    }

    /**
     * The play-mode ListPreference, looked up by its key DEFAULT_PLAY_MODE.
     */
    static ListPreference playMode(PodcastPreferences screen) {
        return (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void preferencesShowThePlayModeAndStoreTheChoice() throws Exception {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        // With nothing stored, the mode is STREAM, summarised as "Streaming it".
        assertEquals("Streaming it", playMode(screen).getSummary());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The user taps the preference and picks the second choice in its dialog.
        ListView list = screen.getListView();
        // Position 0 of the screen's list is the play-mode preference; clicking it opens its
        // choice dialog.
        list.performItemClick(null, 0, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The choice at index 1 is the one that reads back as DOWNLOAD below.
        choices.performItemClick(null, 1, 1);
        // The preference posts the dialog's dismissal on its decor view, which the host never attaches.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading it first", playMode(screen).getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        draw(screen, "target/prefs.png");
        // Destroying this instance means the screen opened next can only show the choice that was
        // stored.
        controller.pause().stop().destroy();

        // Opened again, the screen shows the stored choice.
        assertEquals("Downloading it first", playMode(Robolectric.buildActivity(PodcastPreferences.class).setup().get()).getSummary());
    }

    /**
     * Lays the window's decor view out at exactly 480 × 800 pixels, draws it into an ARGB bitmap
     * and writes it as PNG under target, creating that folder if needed.
     */
    static void draw(PodcastPreferences screen, String file) throws Exception {
        View decor = screen.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theListOpensPreferencesAndItsRingtoneReceiverToastsTheResult() throws Exception {
        ListsTest lists = new ListsTest();
        lists.setUp();
        try {
            Podcast2187 screen = lists.open().get();
            // Choosing the preferences item starts an activity; building PodcastPreferences from
            // that intent shows it opens the screen with the default mode.
            assertTrue(ListsTest.options(screen, R.id.preferences));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals("Streaming it", playMode(Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get()).getSummary());

            // Menu groups 1-3 stay off by their flags, so the screen's own method is called as they would.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MediaStoreHost store = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
            // The same provider also answers the authority with the user prefix, so Uris
            // RingtoneManager builds reach the same rows.
            ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, store);
            Method setAsRingtone = Podcast2187.class.getDeclaredMethod("setAsRingtone", int.class, int.class);
            setAsRingtone.setAccessible(true);
            // Item 2 as the ringtone: the test expects it to be the station jingle asset, written
            // into the store.
            setAsRingtone.invoke(screen, 2, RingtoneManager.TYPE_RINGTONE);
            // The screen only starts the service; it runs here when ListsTest runs the started
            // services.
            lists.runStartedServices();
            assertEquals("Sound set", ShadowToast.getTextOfLatestToast());
            // The default ringtone Uri carries the user prefix; stripping it gives the key that
            // insert used.
            Uri ringtone = MediaStoreHost.withoutUser(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
            ContentValues row = store.rows.get(ringtone);
            assertEquals("Station Jingle", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("station_jingle.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            try (InputStream in = screen.getAssets().open("Podcast2187/podcast_playlist_197875_5_2187/station_jingle.wav")) {
                // The bytes written for the row match the asset file exactly.
                assertArrayEquals(in.readAllBytes(), store.files.get(ringtone).toByteArray());
            }

            // A remote episode is fetched from its address into its own type's folder; with the
            // server gone it is an error, and the earlier choices stay.
            setAsRingtone.invoke(screen, 0, RingtoneManager.TYPE_ALARM);
            lists.runStartedServices();
            Uri alarm = MediaStoreHost.withoutUser(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
            assertEquals("Alarms", store.rows.get(alarm).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // The whole download went into the alarm row: 20000 bytes, placed under the Alarms
            // folder.
            assertEquals(20000, store.files.get(alarm).size());
            lists.server.stop(0);
            // With the server stopped, fetching item 1 fails.
            setAsRingtone.invoke(screen, 1, RingtoneManager.TYPE_NOTIFICATION);
            lists.runStartedServices();
            assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
            // The failed request leaves the notification sound unset and the ringtone unchanged.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
            assertEquals(ringtone, MediaStoreHost.withoutUser(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
        } finally {
            lists.tearDown();
        }
    }
}
