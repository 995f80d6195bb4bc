/*
 * Drives the custom views through Robolectric with hand-built touch events and checks what they
 * visibly do: the image matrix after pinches and drags, each pager's canScroll answer as its child
 * reaches an edge, the panel's visibility, animation and saved state, and whether a title's
 * marquee keeps running. The helpers supply the input: layOut gives a view an exact size, touch
 * makes a multi-pointer MotionEvent, drag and pinch string such events into gestures, and values
 * reads the image matrix back. Each test builds its views on the one activity set up for its test
 * instance. Tests idle the main looper wherever posted work must run before the next check.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The custom views: zoom and pan, the pagers' paging rule, the sliding panel and the marquee title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    /**
     * Built and set up for each test instance, since JUnit makes a new instance for every test;
     * every test hangs its views off this activity.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();

    /**
     * Measures with EXACTLY specs so the view takes exactly width by height, then lays it out at
     * the origin; the image tests compute their expected matrix values from this 400 x 400 frame.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** One event; xy holds x, y of each pointer. */
    private static MotionEvent touch(long time, int action, float... xy) {
        // Pointers come in x, y pairs, so an odd trailing value is dropped; pointer ids run 0, 1
        // and on in argument order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time is 0 and the event time is as given; meta state, button state and flags are
        // zero and precision is 1 on both axes.
        return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Down, one move and up, 20 ms apart, all at y 200; the single move carries the whole
     * distance, so the image is asked to pan by toX - fromX in one step.
     */
    private static void drag(View view, float fromX, float toX) {
        view.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, fromX, 200));
        view.dispatchTouchEvent(touch(1020, MotionEvent.ACTION_MOVE, toX, 200));
        view.dispatchTouchEvent(touch(1040, MotionEvent.ACTION_UP, toX, 200));
    }

    /**
     * Copies the view's matrix into the nine-entry array that Matrix.MSCALE_X and MTRANS_X index.
     */
    private static float[] values(TouchImageView image) {
        float[] values = new float[9];
        image.matrix.getValues(values);
        return values;
    }

    /** Two fingers about (200, 200): down spans[0] apart, then each span apart in turn. */
    private static void pinch(View view, long time, float... spans) {
        // s is half the span; the fingers sit at 200 - s and 200 + s on y 200, so their midpoint
        // stays at x 200 throughout the gesture.
        float s = spans[0] / 2;
        // Pointer index 1, shifted into the action's index bits, marks the second finger for
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, 200 - s, 200));
        view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | second, 200 - s, 200, 200 + s, 200));
        // Time moves on 20 ms before each move, and the last span stays in s so the lifting events
        // use the final finger positions.
        for (float span : spans) {
            s = span / 2;
            view.dispatchTouchEvent(touch(time += 20, MotionEvent.ACTION_MOVE, 200 - s, 200, 200 + s, 200));
        }
        // The second finger lifts first and then the first finger, 20 ms apart.
        view.dispatchTouchEvent(touch(time + 20, MotionEvent.ACTION_POINTER_UP | second, 200 - s, 200, 200 + s, 200));
        view.dispatchTouchEvent(touch(time + 40, MotionEvent.ACTION_UP, 200 - s, 200));
    }

    @Test
    public void touchImageViewZoomsAndPansAndThePagerPagesOnlyAtItsEdges() {
        TouchImageView image = new TouchImageView(activity, null);
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        layOut(image, 400, 400); // fitted: scale 2, 400 x 200, centred
        // The fingers spread from 100 to 250 apart about the centre; the assertions bound the
        // resulting zoom rather than fix it.
        pinch(image, 0, 100, 130, 160, 190, 220, 250);
        float zoom = image.currentZoom;
        assertTrue("zoomed in: " + zoom, zoom > 1.3f && zoom <= 3f);
        // The matrix scale is the fit scale 2 times currentZoom, e.g. zoom 2 gives MSCALE_X 4.
        assertEquals("fit scale times zoom", 2 * zoom, values(image)[Matrix.MSCALE_X], 1e-3);
        // Zooming about x 200 keeps the centre fixed: the content is 400 * zoom wide, so translate
        // x is (400 - 400 * zoom) / 2, e.g. -200 at zoom 2.
        assertEquals("zoomed about the centre", (400 - 400 * zoom) / 2, values(image)[Matrix.MTRANS_X], 1e-2);

        VolleyImageViewPager pager = new VolleyImageViewPager(activity, null);
        // canScroll is asked with dx 10 and -10; while the zoomed image can still move both ways
        // it answers true for both, so the pager does not take the swipe.
        assertTrue(pager.canScroll(image, false, 10, 0, 0));
        assertTrue(pager.canScroll(image, false, -10, 0, 0));
        // A 1000 px drag to the right is more than the overflow, so translate x is clamped at 0,
        // the left edge.
        drag(image, 100, 1100); // to the left edge
        assertEquals(0f, values(image)[Matrix.MTRANS_X], 1e-3);
        assertFalse("at the left edge the pager pages back", pager.canScroll(image, false, 10, 0, 0));
        assertTrue(pager.canScroll(image, false, -10, 0, 0));
        // A 2000 px drag to the left overshoots too; translate x stops at 400 - 400 * zoom, where
        // the image's right side meets the view's.
        drag(image, 300, -1700); // to the right edge
        assertEquals(400 - 400 * zoom, values(image)[Matrix.MTRANS_X], 1e-2);
        assertTrue(pager.canScroll(image, false, 10, 0, 0));
        assertFalse("at the right edge the pager pages on", pager.canScroll(image, false, -10, 0, 0));

        final int[] clicks = {0};
        image.setOnClickListener(v -> clicks[0]++);
        // A 50 ms press that moves 1 px reaches the click listener exactly once.
        image.dispatchTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, 200, 200));
        image.dispatchTouchEvent(touch(2050, MotionEvent.ACTION_UP, 201, 200));
        assertEquals("a tap is a click", 1, clicks[0]);
    }

    @Test
    public void touchImageViewZoomFollowsTheFingersAndRecentresAtZoom1() {
        TouchImageView image = new TouchImageView(activity, null);
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        layOut(image, 400, 400);
        // The fitted matrix is kept so it can be compared after zooming back down to 1.
        float[] fitted = values(image);
        pinch(image, 0, 200, 240, 300, 360); // the pinch begins 240 apart: spread 1.5 times
        assertEquals(1.5f, image.currentZoom, 1e-3);
        // At zoom 1.5 the fitted 400 px width becomes 600, centred at translate x -100; a 200 px
        // drag to the right would reach +100 and is clamped to 0.
        drag(image, 100, 300);
        assertEquals("panned to the left edge", 0f, values(image)[Matrix.MTRANS_X], 1e-3);
        pinch(image, 3000, 360, 320, 240, 200); // back past zoom 1
        // Zoom is floored at exactly 1, and at 1 the matrix returns to the fitted one, with the
        // earlier pan undone.
        assertEquals(1f, image.currentZoom, 0);
        assertArrayEquals("fitted and centred again", fitted, values(image), 1e-3f);
    }

    @Test
    public void touchImageViewFromAResourceZoomsIn() {
        TouchImageView image = new TouchImageView(activity, null);
        // The same pinch as the bitmap tests, on an image loaded from a drawable resource instead
        // of a bitmap.
        image.setImageResource(R.drawable.button_stop);
        layOut(image, 400, 400);
        pinch(image, 0, 200, 240, 300, 360);
        assertEquals(1.5f, image.currentZoom, 1e-3);
    }

    @Test
    public void chooserLongPressMakesThePickedRowTheDefault() {
        ShareTest.ShareScreen screen = Robolectric.buildActivity(ShareTest.ShareScreen.class).setup().get();
        // Three share targets A, B and C are registered through ShareTest's helper before the
        // chooser is built.
        for (String name : new String[] {"A", "B", "C"}) {
            ShareTest.shareTarget(screen, name, name);
        }
        ShareActionProvider provider = new ShareActionProvider(screen.getSupportActionBar().getThemedContext());
        provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        ActivityChooserView chooser = (ActivityChooserView) provider.onCreateActionView();
        screen.setContentView(chooser);
        // Idling lets the chooser's posted work run before its buttons are used.
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the list shows the rows; clicking row 0 picks A and makes it the default, after
        // which row 1 of the list reads B.
        chooser.expandActivitiesButton.performClick();
        ListView list = chooser.getListPopupWindow().getListView();
        list.performItemClick(list.getChildAt(0), 0, 0); // A chosen: the default
        // After the long press on the default button, row 1 still reads B, and clicking it makes B
        // the default activity, as the last assert checks.
        chooser.defaultActivityButton.performLongClick();
        assertEquals("B", ShareTest.row(list, 1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("B", chooser.adapter.getDefaultActivity().loadLabel(screen.getPackageManager()));
    }

    @Test
    public void volleyImageViewPagerLetsAZoomedImageViewTouchScrollFirst() {
        VolleyImageViewTouch image = new VolleyImageViewTouch(activity, null);
        // The view is attached to the window so it is laid out before the bitmap is set.
        activity.setContentView(image);
        image.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        VolleyImageViewPager pager = new VolleyImageViewPager(activity, null);
        // Fitted, the image cannot move either way, so canScroll is false in both directions and
        // the pager takes the swipe.
        assertFalse("fitted: the pager pages", pager.canScroll(image, false, 10, 0, 0) || pager.canScroll(image, false, -10, 0, 0));
        // zoomTo with duration 0; a second of looper time lets its posted work settle before the
        // check.
        image.zoomTo(3f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pager.canScroll(image, false, 10, 0, 0) && pager.canScroll(image, false, -10, 0, 0));
        // Nine moves 20 ms apart, 40 px each, carry the finger 360 px right before it lifts at
        // 460; a second of idling lets any fling finish, which leaves the image at its left edge.
        image.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 100, 200));
        for (int i = 1; i < 10; i++) {
            image.dispatchTouchEvent(touch(1000 + 20 * i, MotionEvent.ACTION_MOVE, 100 + 40 * i, 200));
        }
        image.dispatchTouchEvent(touch(1300, MotionEvent.ACTION_UP, 460, 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("at the left edge the pager pages back", pager.canScroll(image, false, 10, 0, 0));
        assertTrue(pager.canScroll(image, false, -10, 0, 0));
    }

    @Test
    public void webViewPagerPagesWhenTheWebViewHasNoRoomThatWay() {
        // a page 1000 px wide in a 400 px view
        ExtendedWebView web = new ExtendedWebView(activity) {
            // Range, extent and offset give the horizontal room: at offset 0 there are 600 px to
            // the right and none to the left.
            @Override protected int computeHorizontalScrollRange() { return 1000; }
            @Override protected int computeHorizontalScrollExtent() { return 400; }
            @Override protected int computeHorizontalScrollOffset() { return getScrollX(); }
        };
        WebViewPager pager = new WebViewPager(activity, null);
        // With no room to the left, dx 10 is false and the pager pages back; dx -10 sees the 600
        // px of room.
        assertFalse(pager.canScroll(web, false, 10, 0, 0));
        assertTrue(pager.canScroll(web, false, -10, 0, 0));
        web.scrollTo(300, 0);
        assertTrue(pager.canScroll(web, false, 10, 0, 0) && pager.canScroll(web, false, -10, 0, 0));
        web.scrollTo(599, 0); // one pixel short of the right edge counts as there
        // At 599 there is 1 px of room to the right, yet dx -10 is false, so the pager treats that
        // as the edge.
        assertTrue(pager.canScroll(web, false, 10, 0, 0));
        assertFalse(pager.canScroll(web, false, -10, 0, 0));
    }

    @Test
    public void slidingPanelOpensAndClosesAndKeepsItsStateOverARestart() {
        RelativeLayout parent = new RelativeLayout(activity);
        // The animationDuration attribute sets the slide time, read back below as 120 ms.
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "120").build());
        // Id 7 is the key under which saveHierarchyState stores the panel's state.
        panel.setId(7);
        panel.addView(new TextView(activity), new LinearLayout.LayoutParams(200, 60));
        panel.setVisibility(View.GONE);
        parent.addView(panel);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();

        // Opening without animation makes the panel visible at once, with no animation set,
        // aligned to the parent's bottom.
        panel.setOpen(true, false);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(panel.getAnimation());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        shadowOf(Looper.getMainLooper()).idle();

        // Closing with animation keeps the panel visible until the animation ends.
        panel.setOpen(false, true);
        Animation slideOut = panel.getAnimation();
        assertNotNull(slideOut);
        assertEquals("duration from the attribute", 120, slideOut.getDuration());
        assertEquals("visible while it slides", View.VISIBLE, panel.getVisibility());
        // Running the transformation 1 s past its start, well beyond 120 ms, ends the animation,
        // after which the panel is gone.
        slideOut.getTransformation(slideOut.getStartTime() + 1000, new android.view.animation.Transformation());
        assertEquals("gone once slid out", View.GONE, panel.getVisibility());

        panel.setOpen(true, true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(panel.getAnimation());

        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        parent.saveHierarchyState(state);
        // The saved state is written to a Parcel and read back through SlidingPanel's class
        // loader, so the restore works from the parcelled form and not from the same object.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state.get(7), 0);
        parcel.setDataPosition(0);
        state.put(7, parcel.readParcelable(SlidingPanel.class.getClassLoader()));
        parcel.recycle();
        RelativeLayout newParent = new RelativeLayout(activity);
        // A fresh closed panel with the same id; restoring the state opens it without an
        // animation.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(7);
        restored.setVisibility(View.GONE);
        newParent.addView(restored);
        newParent.restoreHierarchyState(state);
        assertEquals("reopened", View.VISIBLE, restored.getVisibility());
        assertNull("without animation", restored.getAnimation());

        // Closing without animation hides the panel at once.
        restored.setOpen(false, false);
        assertEquals(View.GONE, restored.getVisibility());
        assertNull(restored.getAnimation());
    }

    /**
     * Reads TextView's private mMarquee field by reflection; no marquee object counts as not
     * running, otherwise the result is the negation of its isStopped method.
     */
    private static boolean marqueeRuns(TextView view) throws Exception {
        Field field = TextView.class.getDeclaredField("mMarquee");
        field.setAccessible(true);
        Object marquee = field.get(view);
        if (null == marquee) {
            return false;
        }
        java.lang.reflect.Method isStopped = marquee.getClass().getDeclaredMethod("isStopped");
        isStopped.setAccessible(true);
        return !(Boolean) isStopped.invoke(marquee);
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWithoutFocus() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText other = new EditText(activity);
        layout.addView(other);
        TextView plain = new TextView(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        // Both views are set up alike: a single line, a marquee ellipsis that repeats forever, and
        // text far wider than the 60 px width.
        for (TextView view : new TextView[] {plain, title}) {
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            view.setMarqueeRepeatLimit(-1);
            view.setText("Listening to a title far longer than its view");
            layout.addView(view, new LinearLayout.LayoutParams(60, 40));
        }
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Window focus comes through the controller; the title then holds focus and its marquee
        // runs, while the plain view's does not.
        controller.windowFocusChanged(true);
        assertTrue(title.isFocused());
        assertTrue("the title scrolls unfocused", marqueeRuns(title));
        assertFalse(marqueeRuns(plain));
        // Focus moves to the EditText and the window loses focus; after idling, the title's
        // marquee still runs.
        other.requestFocus();
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("losing focus does not stop it", marqueeRuns(title));
    }
}
