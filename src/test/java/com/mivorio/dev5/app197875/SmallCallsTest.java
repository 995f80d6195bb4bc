/*
 * Checks four small helpers in one Robolectric test on a 320×480 dp mdpi screen: the screen-size
 * checks, ViewReplacer's swap of a child for an inflated layout, ViewAnimationRunnable's skipping
 * of hidden views, and ToastRunnable's toast text.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The small public calls do what their comments say. */
@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void screenSizeViewsAnimationsAndToasts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 480 pixels is small, and a null context counts as large
        assertTrue(SmallScreenCheck.isSmallScreen(activity));
        assertFalse(ScreenSizeCheck.isLargeScreen(activity.getApplicationContext()));
        assertTrue(ScreenSizeCheck.isLargeScreen(null));

        // The parent holds two children, so the test can show that the replacement takes the first
        // child's index while the second stays at index 1.
        LinearLayout parent = new LinearLayout(activity);
        View first = new View(activity);
        View second = new View(activity);
        parent.addView(first);
        parent.addView(second);
        View replacement = ViewReplacer.replaceView(first, R.layout.launcher_row);
        assertSame(replacement, parent.getChildAt(0));
        assertSame(second, parent.getChildAt(1));
        // A view with no parent has nothing to be swapped into, and the call is expected to return
        // null rather than throw.
        assertNull(ViewReplacer.replaceView(new View(activity), R.layout.launcher_row));

        Animation animation = new AlphaAnimation(0, 1);
        // The same animation is run twice: while the view is GONE it must not be attached, so
        // getAnimation stays null; once VISIBLE it is.
        second.setVisibility(View.GONE);
        new ViewAnimationRunnable(second, animation).run();
        assertNull(second.getAnimation());
        second.setVisibility(View.VISIBLE);
        new ViewAnimationRunnable(second, animation).run();
        assertSame(animation, second.getAnimation());

        new ToastRunnable("Sound set", new TextView(activity).getContext()).run();
        assertEquals("Sound set", ShadowToast.getTextOfLatestToast());
    }
}
