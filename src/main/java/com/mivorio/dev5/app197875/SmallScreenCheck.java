/*
 * Inverts ScreenSizeCheck.isLargeScreen, so a null context counts as not small.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;

public final class SmallScreenCheck {
    
public static boolean isSmallScreen (Context context) {
	
   return(!ScreenSizeCheck.isLargeScreen(context));

}

}
