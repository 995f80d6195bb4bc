/*
 * Keeps a weak reference to the activity last created, started or resumed, so that screen can
 * still be garbage collected. onDestroy clears the reference only when the destroyed activity is
 * the current one. Creation, preparation, resume, pause and destroy are passed to
 * AdFallbackManager. The stop, restart and back hooks do nothing.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Follows the screens' lifecycle: the activity last created, started or resumed is the current
 * one. Screens start other screens through runOnActivity. The ad networks hear of each screen
 * prepared, resumed, paused and destroyed through AdFallbackManager.
 */
public final class ActivityTracker
{
 /**
  * Null until the first onCreate, onStart or onResume.
  */
 private static WeakReference<Activity> currentActivity = null;

 private ActivityTracker()
 {
 }

 public static Activity getCurrentActivity()
 {
  // The referent may already be collected, so this can return null even after an activity was set.
  return (null != currentActivity) ? currentActivity.get() : null;
 }

 private static void setCurrentActivity(final Activity activity)
 {
  currentActivity = new WeakReference<Activity>(activity);
 }

 /**
  * Runs the runnable on the activity's UI thread.
  */
 public static void runOnActivity(final Activity activity, final Runnable runnable)
 {
  activity.runOnUiThread(runnable);
 }

 /**
  * Prepares a screen's content layout (it may be null).
  */
 public static void setup(final Activity activity, final LinearLayout contentLayout)
 {
  // Tells AdFallbackManager the same thing onCreate does; the layout argument is not read.
  AdFallbackManager.notifyActivityPrepared(activity);
 }

 public static void onCreate(final Activity activity)
 {
  setCurrentActivity(activity);
  AdFallbackManager.notifyActivityPrepared(activity);
 }

 public static void onStart(final Activity activity)
 {
  setCurrentActivity(activity);
 }

 public static void onResume(final Activity activity)
 {
  setCurrentActivity(activity);
  AdFallbackManager.notifyActivityResumed(activity);
 }

 public static void onPause(final Activity activity)
 {
  AdFallbackManager.notifyActivityPaused(activity);
 }

 public static void onStop(final Activity activity)
 {
 }

 public static void onRestart()
 {
 }

 public static void onBackPressed(final Activity activity)
 {
 }

 public static void onDestroy(final Activity activity)
 {
  // If screen A is destroyed after screen B resumed, B stays current.
  if (getCurrentActivity() == activity)
  {
   currentActivity = null;
  }
  // Sent for every destroyed activity, whether or not it was current.
  AdFallbackManager.notifyActivityDestroyed();
 }
}
