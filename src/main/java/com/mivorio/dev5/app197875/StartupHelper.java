/*
 * A static hook with an empty body; the private constructor stops instances, so callers only ever
 * use onCreate.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;

/**
 * Called by the list screens at the end of onCreate, once their content and playlist are set up.
 * The app has no start-up work beyond what the screens do themselves (no first-run screen, no
 * rating prompt), so there is nothing to do here.
 */
public final class StartupHelper
{
 private StartupHelper()
 {
 }

 public static void onCreate(final Activity activity)
 {
 }
}
