/*
 * Receives a drawable once loading has finished.
 */
package com.mivorio.dev5.app197875;

import android.graphics.drawable.Drawable;

public interface DrawableCallback
{
 public void onDrawableLoaded(final Drawable drawable);
}
