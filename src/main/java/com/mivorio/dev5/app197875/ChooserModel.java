/*
 * get keeps one model per history file name in a static map, and the constructor loads that file's
 * weights. setIntent fills the activity list and sorts it by weight. chooseActivity and
 * setDefaultActivity add weight, rewrite the whole file and sort again, so index 0 is always the
 * heaviest. Every sort calls notifyChanged. Indexes passed in refer to the current sorted order,
 * so an index read before a choice may point elsewhere after it.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that answer an intent, the most chosen first. Each choice adds weight to its
 * activity; the weights are kept in the app's file of the history name, one "component weight"
 * line an activity. One model a history file.
 */
final class ChooserModel extends DataSetObservable
{
 /**
  * Accessed only inside get, synchronized on this map.
  */
 private static final Map<String, ChooserModel> models = new HashMap<String, ChooserModel>();

 private final Context context;
 private final String historyFileName;
 /**
  * A LinkedHashMap keeps insertion order, so the file is rewritten in the order components were
  * first loaded or chosen.
  */
 private final Map<String, Float> weights = new LinkedHashMap<String, Float>();
 private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
 private Intent intent;

 private ChooserModel(final Context context, final String historyFileName)
 {
  this.context = context;
  this.historyFileName = historyFileName;
  try
  {
   BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(historyFileName), "UTF-8"));
   try
   {
    String line;
    while (null != (line = reader.readLine()))
    {
     // The last space splits a line, so for "pkg/.Act 3.0" the key is pkg/.Act and the weight is
     // 3.0; a line with no space, or one starting with its only space, is skipped.
     int space = line.lastIndexOf(' ');
     if (space > 0)
     {
      weights.put(line.substring(0, space), Float.valueOf(line.substring(space + 1)));
     }
    }
   }
   finally
   {
    reader.close();
   }
  }
  catch (IOException e)
  {
   // no history yet
  }
  catch (NumberFormatException e)
  {
   // One unreadable weight discards the whole history, including lines read before it.
   weights.clear();
  }
 }

 static ChooserModel get(final Context context, final String historyFileName)
 {
  synchronized (models)
  {
   ChooserModel model = models.get(historyFileName);
   // a new application (a new process, or a new test run) reads the history afresh
   if (null == model || model.context != context.getApplicationContext())
   {
    model = new ChooserModel(context.getApplicationContext(), historyFileName);
    models.put(historyFileName, model);
   }
   return model;
  }
 }

 /**
  * Looks up the activities that answer the intent.
  */
 final void setIntent(final Intent intent)
 {
  this.intent = intent;
  // A null intent leaves the list empty, so getDefaultActivity returns null and chooseActivity
  // returns null.
  activities.clear();
  if (null != intent)
  {
   activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
  }
  sortActivities();
 }

 final int getActivityCount()
 {
  return activities.size();
 }

 final ResolveInfo getActivity(final int index)
 {
  return activities.get(index);
 }

 final int getActivityIndex(final ResolveInfo activity)
 {
  return activities.indexOf(activity);
 }

 final ResolveInfo getDefaultActivity()
 {
  return activities.isEmpty() ? null : activities.get(0);
 }

 /**
  * The number of activities chosen so far.
  */
 final int getHistorySize()
 {
  return weights.size();
 }

 /**
  * The intent aimed at the activity at the index, which counts as chosen once; null without an
  * intent.
  */
 final Intent chooseActivity(final int index)
 {
  if (null == intent)
  {
   return null;
  }
  ComponentName component = componentOf(activities.get(index));
  // A copy is given the component, so the stored intent keeps none and later choices start from it
  // unchanged.
  Intent choice = new Intent(intent);
  choice.setComponent(component);
  addWeight(component.flattenToString(), 1f);
  return choice;
 }

 /**
  * Gives the activity at the index one more weight than the current default.
  */
 final void setDefaultActivity(final int index)
 {
  String chosen = componentOf(activities.get(index)).flattenToString();
  // Index 0 is the current default, so the list must not be empty.
  String current = componentOf(activities.get(0)).flattenToString();
  // For example, a default at 5 and a chosen activity at 2 gives the chosen 5 - 2 + 1 = 4,
  // reaching 6, so the sort puts it first; with index 0 the default just gains 1.
  addWeight(chosen, weightOf(current) - weightOf(chosen) + 1f);
 }

 private static ComponentName componentOf(final ResolveInfo activity)
 {
  return new ComponentName(activity.activityInfo.packageName, activity.activityInfo.name);
 }

 private float weightOf(final String component)
 {
  Float weight = weights.get(component);
  return (null != weight) ? weight.floatValue() : 0f;
 }

 private void addWeight(final String component, final float weight)
 {
  // The map changes before the write, so a failed write still reorders the list, and the file is
  // replaced whole, one line per component.
  weights.put(component, Float.valueOf(weightOf(component) + weight));
  try
  {
   Writer writer = new OutputStreamWriter(context.openFileOutput(historyFileName, Context.MODE_PRIVATE), "UTF-8");
   try
   {
    for (Map.Entry<String, Float> entry : weights.entrySet())
    {
     writer.write(entry.getKey() + " " + entry.getValue() + "\n");
    }
   }
   finally
   {
    writer.close();
   }
  }
  catch (IOException e)
  {
   // the order still holds until the process ends
  }
  sortActivities();
 }

 /**
  * Heaviest first; equal weights keep the package manager's order.
  */
 private void sortActivities()
 {
  Collections.sort(activities, new Comparator<ResolveInfo>()
  {
   @Override
   public int compare(final ResolveInfo first, final ResolveInfo second)
   {
    // second's weight comes first, so the sort is heaviest first; Collections.sort is stable,
    // which keeps ties in the queried order.
    return Float.compare(weightOf(componentOf(second).flattenToString()), weightOf(componentOf(first).flattenToString()));
   }
  });
  notifyChanged();
 }
}
