/*
 * Decides whether the screen counts as large by comparing the display height in pixels against
 * 500. An Activity reports its window's default display, and any other context uses its resources'
 * metrics.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenSizeCheck {

	public static boolean isLargeScreen (Context context) {

		DisplayMetrics displayMetrics = new DisplayMetrics();

		// Get pixel height
		if (context != null) {
			Resources resources;
			// For an Activity, the metrics come from the window manager's default display.
			if (context instanceof Activity) {
				Activity activity = (Activity)context;
				WindowManager wm = activity.getWindowManager();
				Display display = wm.getDefaultDisplay();
				display.getMetrics(displayMetrics);
			} else {
				// Any other context falls back to its resources' display metrics, keeping fresh
				// empty metrics if the resources are null.
				resources = context.getResources();
				displayMetrics = new DisplayMetrics();
				if (resources != null) {
					displayMetrics = resources.getDisplayMetrics(); // just returns a reference 
				}
			}
		} 

		// Large screen is taller than 500 pixels.
		if ((context == null) || (displayMetrics == null)) {
		    return(true);
		}
		// Example: a height of 480 pixels returns false, and 800 returns true.
		return (displayMetrics.heightPixels > 500);

	}

}
