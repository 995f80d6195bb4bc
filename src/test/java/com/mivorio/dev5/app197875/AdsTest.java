/*
 * Swaps a recording FirstAdNetwork into AdFallbackManager's static firstAdNetwork field through
 * reflection. It then drives Launcher through create, resume and pause under Robolectric and
 * checks the exact order of calls the network hears. The field is restored afterwards.
 */
package com.mivorio.dev5.app197875;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ads: a screen's lifecycle reaches the ad networks through ActivityTracker and AdFallbackManager. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void launcherLifecycleReachesTheAdNetworks() throws Exception {
        final List<String> heard = new ArrayList<String>();
        FirstAdNetwork network = new FirstAdNetwork() {
            @Override void onActivityPrepared(Activity activity) { heard.add("prepared " + activity.getLocalClassName()); }
            @Override void onActivityResumed(Activity activity) { heard.add("resumed " + activity.getLocalClassName()); }
            @Override void onActivityPaused(Activity activity) { heard.add("paused " + activity.getLocalClassName()); }
        };
        Field first = AdFallbackManager.class.getDeclaredField("firstAdNetwork");
        first.setAccessible(true);
        first.set(null, network);
        try {
            // setup() runs the lifecycle through onResume and pause() then calls onPause;
            // getLocalClassName is relative to the package, hence "Launcher".
            Robolectric.buildActivity(Launcher.class).setup().pause();
            assertEquals(Arrays.asList("prepared Launcher", "resumed Launcher", "paused Launcher"), heard);
        } finally {
            // Reset in finally so a failed assertion cannot leave the recorder in the static field
            // for later tests.
            first.set(null, null);
        }
    }
}
