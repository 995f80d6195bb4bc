/*
 * Starts activities on behalf of a caller, wrapping each start in a StartActivityRunnable that is
 * handed to ActivityTracker.runOnActivity. launchNamedActivity resolves a class name relative to
 * the caller's package. If that class is an activity it starts it; otherwise it instantiates the
 * class and calls its runIntent methods reflectively.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
 public static void startIntentActivity(final Activity activity, final Intent intent)
 {
  ActivityTracker.getCurrentActivity();
  ActivityTracker.runOnActivity(activity, new StartActivityRunnable(activity, intent));
 }

 public static void launchNamedActivity (final Activity currentAct, final String actName, final String origActName)
 {
  // Example: package "a.b" and actName "Settings" give "a.b.Settings"; origActName is not read
  // here.
  final String fullClassName = currentAct.getPackageName() + "." + actName;
  try
  {
   // If the class is missing or can't be instantiated, the catch blocks below end the call without
   // starting anything.
   Class<?> clazz = Class.forName(fullClassName);
   if (Activity.class.isAssignableFrom(clazz))
   {
    Intent intent = new Intent(currentAct, clazz);
    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to the front and finishes
    // the activities above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ActivityTracker.getCurrentActivity();
    ActivityTracker.runOnActivity(currentAct, new StartActivityRunnable(currentAct, intent));
   }
   else
   {
    // not an activity: call every declared runIntent method on a new instance
    Object instance = clazz.newInstance();
    Method[] allMethods = clazz.getDeclaredMethods();
    for (Method m : allMethods)
    {
     if (m.getName().equals("runIntent"))
     {
      try
      {
       // Each method named runIntent is invoked with the activity as its one argument. An
       // exception thrown inside it is swallowed, so the remaining runIntent methods still run.
       m.invoke(instance, currentAct);
      }
      catch (InvocationTargetException ex)
      {
      }
     }
    }
   }
  }
  catch (ClassNotFoundException e)
  {
  }
  catch (InstantiationException e)
  {
  }
  catch (IllegalAccessException e)
  {
  }
 }
}
