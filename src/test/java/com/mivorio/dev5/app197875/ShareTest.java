/*
 * Tests the share action item's chooser inside a minimal SherlockActivity. Two share targets are
 * registered with the shadow package manager as answering ACTION_SEND of text/plain, and the
 * provider's chooser view is put on screen. The test then opens the popup, checks and draws its
 * rows, and taps one. It checks that the started intent keeps the shared text and that the tapped
 * target then appears as the default button, leaving the list.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The share action item: its chooser lists the activities that answer ACTION_SEND and starts the one tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * An empty SherlockActivity, so the test has an action bar whose themed context the provider
     * is built from.
     */
    public static class ShareScreen extends SherlockActivity {
    }

    /**
     * Registers an activity in package org.example.<name>, labelled with label, that answers
     * ACTION_SEND with text/plain; the default category is added because implicit activity intents
     * only match filters that have it.
     */
    static ComponentName shareTarget(Activity activity, String name, String label) {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Share");
        ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // "text/plain" is well formed, so this only turns the checked exception into a test
            // failure.
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    static String row(ListView list, int position) {
        // Builds the row's view afresh from the adapter and reads its title, so labels can be
        // checked even if the list has not laid that row out.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.abs__title)).getText().toString();
    }

    @Test
    public void chooserListsTheShareTargetsAndStartsTheOneTapped() throws Exception {
        SherlockActivity activity = Robolectric.buildActivity(ShareScreen.class).setup().get();
        shareTarget(activity, "mail", "Mail");
        ComponentName notes = shareTarget(activity, "notes", "Notes");
        // as ABS's menu inflater makes it: with the action bar's widget theme
        ShareActionProvider provider = new ShareActionProvider(activity.getSupportActionBar().getThemedContext());
        // The provider records chosen targets under this history file name.
        provider.setShareHistoryFileName("share_history.xml");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listening to Episode 1");
        provider.setShareIntent(send);
        ActivityChooserView chooser = (ActivityChooserView) provider.onCreateActionView();
        FrameLayout bar = new FrameLayout(activity);
        // The chooser goes into a 96-pixel-high frame set as the content, so it is attached and
        // laid out before the looper runs.
        bar.addView(chooser, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 96));
        activity.setContentView(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing chosen yet: no default button", View.GONE, chooser.defaultActivityButton.getVisibility());

        chooser.expandActivitiesButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isShowingPopup());
        ListView list = chooser.getListPopupWindow().getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mail", row(list, 0));
        assertEquals("Notes", row(list, 1));
        View popup = list.getRootView();
        // The popup may not have been laid out, so width and height are raised to at least 1,
        // since createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, popup.getWidth()), Math.max(1, popup.getHeight()), Bitmap.Config.ARGB_8888);
        popup.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/share_chooser.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Tapping row 1 starts Notes with the share intent's extras and closes the popup.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
        assertEquals("Listening to Episode 1", started.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(chooser.isShowingPopup());

        assertEquals("the chosen target is now the default", View.VISIBLE, chooser.defaultActivityButton.getVisibility());
        chooser.defaultActivityButton.performClick();
        assertEquals(notes, shadowOf(activity).getNextStartedActivity().getComponent());
        chooser.expandActivitiesButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once Notes is the default, the popup lists only Mail; Notes is reached through the
        // default button instead.
        assertEquals("the list leaves out the default", 1, list.getAdapter().getCount());
        assertEquals("Mail", row(list, 0));
    }
}
