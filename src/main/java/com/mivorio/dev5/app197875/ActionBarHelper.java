/*
 * Finds a screen's theme index by matching its class name against R.array.activity_000_classes,
 * and uses that index to pick the screen's title from R.array.activity_000_titles. When there is
 * no match, the title falls back to the app's name. The other helpers change the action bar only
 * when given a non-null drawable, and add and handle the shared About item. Everything is static
 * and holds no state.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: the theme index of a screen is its place in the start screen's list
 * (R.array.activity_000_classes), which also gives its title; the common menu items every screen
 * adds after its own, and their handling.
 */
public final class ActionBarHelper
{
 private ActionBarHelper()
 {
 }

 /**
  * The theme index of the context's own screen; -1 when it has none.
  */
 public static int getThemeIndex(final Context context)
 {
  // Uses the context's runtime class name, so a screen subclass is looked up by its own name.
  return getThemeIndex(context, context.getClass().getName());
 }

 /**
  * The theme index of the screen className belongs to: "...Podcast2187_Episode" belongs to
  * Podcast2187. -1 when no screen of the start list has that name.
  */
 public static int getThemeIndex(final Context context, final String className)
 {
  if (null == className)
  {
   return -1;
  }
  // lastIndexOf gives -1 when there is no dot, so the +1 keeps the whole name.
  // "com.a.Podcast2187_Episode" becomes "Podcast2187_Episode" here and "Podcast2187" after the
  // underscore cut.
  String name = className.substring(className.lastIndexOf('.') + 1);
  final int underscore = name.indexOf('_');
  // The test is greater than zero, so a name that starts with an underscore is kept whole.
  if (underscore > 0)
  {
   name = name.substring(0, underscore);
  }
  final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
  for (int i = 0; i < classes.length; i++)
  {
   // The first match wins, so a class listed twice always gets its lowest index.
   if (name.equals(classes[i]))
   {
    return i;
   }
  }
  return -1;
 }

 /**
  * The title of the screen with that theme index, or the app's name without one.
  */
 public static String getAppTitle(final Context context, final int themeIndex)
 {
  final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
  // The range check covers both the -1 from getThemeIndex and a titles array shorter than the
  // classes array.
  if (themeIndex >= 0 && themeIndex < titles.length)
  {
   return titles[themeIndex];
  }
  return context.getString(R.string.app_name);
 }

 /**
  * A null icon keeps the bar's own.
  */
 public static void applyIcon(final ActionBar bar, final Drawable icon)
 {
  if (null != icon)
  {
   bar.setIcon(icon);
  }
 }

 /**
  * A null background keeps the theme's.
  */
 public static void setBackground(final ActionBar bar, final Drawable background)
 {
  if (null != background)
  {
   bar.setBackgroundDrawable(background);
  }
 }

 public static void setHomeAsUpEnabled(final ActionBar bar, final boolean enabled)
 {
  bar.setDisplayHomeAsUpEnabled(enabled);
 }

 /**
  * Adds the items every screen has (About, which shows the screen's dialog 0) after the screen's
  * own.
  */
 public static void inflateCommonItems(final MenuInflater inflater, final Menu menu, final boolean addItems)
 {
  // Checking for R.id.about keeps the common items from being added twice when the same menu is
  // built again.
  if (addItems && null == menu.findItem(R.id.about))
  {
   inflater.inflate(R.menu.common_options_menu, menu);
  }
 }

 /**
  * True when the item was one of the common items and has been acted on.
  */
 public static boolean handleMenuItem(final Activity activity, final MenuItem item)
 {
  if (R.id.about == item.getItemId())
  {
   // Dialog 0 must be one the activity can create.
   activity.showDialog(0);
   return true;
  }
  return false;
 }
}
