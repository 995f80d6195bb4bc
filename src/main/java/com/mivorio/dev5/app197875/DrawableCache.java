/*
 * Stores drawables keyed by icon index, with a lookup method and a presence check.
 */
package com.mivorio.dev5.app197875;

import android.graphics.drawable.Drawable;

public interface DrawableCache
{
 public void putDrawable(final int iconIndex, final Drawable drawable);

 public boolean containsDrawable(final int iconIndex);

 public Drawable getDrawable(final int iconIndex);
}
