/*
 * Supplies action bar drawables for a screen. The icon is looked up by the theme index that
 * ActionBarHelper reports for the activity, in the same icon array the start screen lists, and no
 * background is supplied.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Drawables for a screen's action bar, taken from the screen's entry in the start screen's list.
 */
public class IconProvider
{
 public IconProvider()
 {
 }

 /**
  * The icon of the screen the activity belongs to (an episode screen has its podcast's), or null
  * when it has none. The kind names the screen's role ("list"); every role shows that icon.
  */
 public Drawable getIcon(final Activity activity, final String kind)
 {
  final int index = ActionBarHelper.getThemeIndex(activity);
  // A negative index means the activity has no entry, so there is no icon.
  if (index < 0)
  {
   return null;
  }
  final TypedArray icons = activity.getResources().obtainTypedArray(R.array.activity_000_icons);
  try
  {
   // An index past the array's end yields null rather than an exception, and the typed array is
   // recycled in finally whatever the outcome.
   return index < icons.length() ? icons.getDrawable(index) : null;
  }
  finally
  {
   icons.recycle();
  }
 }

 /**
  * The screens have no backgrounds of their own: null, which keeps the theme's.
  */
 public Drawable getActionBarBackground(final Activity activity, final String kind)
 {
  return null;
 }
}
