/*
 * Checks the launcher's list of six screens. showLauncher builds the activity and repeats layout
 * and looper passes until the background icon loader has filled every row's icon, then writes a
 * screenshot. The first test compares titles with the string array and checks that tapping row 1
 * starts Podcast4480. The second test drives an IconLoader directly after recycleIcons, running
 * its loader on the test thread, to show that a queued request still gets a drawable.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start screen: the launcher lists the six screens with their icons and opens the tapped one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    /** Lays the launcher out, waits for the loader thread's icons and writes what it shows. */
    static Launcher showLauncher() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        View decor = launcher.getWindow().getDecorView();
        ListView list = launcher.getListView();
        int width = launcher.getResources().getDisplayMetrics().widthPixels;
        int height = launcher.getResources().getDisplayMetrics().heightPixels;
        // Up to 500 passes, about 25 s at most. Each pass lays the window out, fires the global
        // layout callbacks, waits up to 50 ms for the loader thread and drains the main looper so
        // posted icons reach their rows.
        for (int i = 0; i < 500; i++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
            launcher.iconLoader.loaderThread.join(50);
            shadowOf(Looper.getMainLooper()).idle();
            int shown = 0;
            for (int row = 0; row < list.getChildCount(); row++) {
                if (((ImageView) list.getChildAt(row).findViewById(R.id.launcher_icon)).getDrawable() != null) {
                    shown++;
                }
            }
            // Stops once all six rows show an icon. Otherwise the loop runs out and the assertions
            // in the test report the missing icons.
            if (shown == 6) {
                break;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return launcher;
    }

    @Test
    public void listsTheScreensWithTheirIcons() throws Exception {
        Launcher launcher = showLauncher();
        ListView list = launcher.getListView();
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(6, list.getChildCount());
        for (int row = 0; row < 6; row++) {
            View view = list.getChildAt(row);
            String title = ((TextView) view.findViewById(R.id.launcher_title)).getText().toString();
            ImageView icon = (ImageView) view.findViewById(R.id.launcher_icon);
            System.out.println("row " + row + ": " + title + (icon.getDrawable() != null ? " [icon]" : " [no icon]"));
            assertEquals(titles[row], title);
            assertNotNull(title + " has its icon", icon.getDrawable());
        }
        System.out.println("screenshot: target/launcher.png");

        // a tapped row opens its screen
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Podcast4480.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRequestAfterTheIconsAreRecycledStillGetsItsIcon() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        IconLoader loader = new IconLoader(new LruDrawableCache(launcher), launcher);
        loader.recycleIcons();
        IconLoadRequest request = new IconLoadRequest(loader, (byte) 0);
        // iconIndex picks the icon to load, and the callback keeps whatever drawable is delivered.
        request.iconIndex = 2;
        Drawable[] loaded = new Drawable[1];
        request.callback = drawable -> loaded[0] = drawable;
        loader.requests.add(request);
        // Runs the loader's work on the test thread instead of its own thread, so the request is
        // handled before the looper is drained.
        loader.loader.run();
        // Draining the main looper lets a callback posted there run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loaded[0]);
    }
}
