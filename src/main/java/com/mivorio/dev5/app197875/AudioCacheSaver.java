/*
 * An IntentService that mirrors AudioCacheLoader: names are recorded in waiting on the main thread
 * and removed on the worker thread. Leftover names are reported CANCELLED on destroy. The map is
 * written in full to "name.tmp" and then renamed over the real file. A failed write therefore
 * leaves the previous file in place.
 */
package com.mivorio.dev5.app197875;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the AudioCacheMap it is given to the app's private file of the given bare name (through a
 * temporary file), then broadcasts SAVED or ERROR with the name. Saves still waiting when the
 * service is destroyed are broadcast CANCELLED, so every request gets an answer.
 */
public class AudioCacheSaver extends IntentService
{
 /**
  * Shared between the main and worker threads; onDestroy holds its lock while iterating.
  */
 private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());

 public AudioCacheSaver()
 {
  super("AudioCacheSaver");
 }

 @Override
 public int onStartCommand(final Intent intent, final int flags, final int startId)
 {
  if (null != intent)
  {
   waiting.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
  }
  return super.onStartCommand(intent, flags, startId);
 }

 @Override
 protected void onHandleIntent(final Intent intent)
 {
  final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
  waiting.remove(fileName);
  final Parcelable map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
  // A missing extra or a parcelable of another class gives ERROR with nothing written.
  if (null == fileName || 0 == fileName.length() || !(map instanceof AudioCacheMap))
  {
   broadcast("ERROR", fileName);
   return;
  }
  File temp = null;
  try
  {
   final File file = getFileStreamPath(fileName);
   // The temporary file sits in the same private directory, so renameTo only moves it within one
   // folder.
   temp = getFileStreamPath(fileName + ".tmp");
   final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
   try
   {
    ((AudioCacheMap) map).writeTo(out);
   }
   finally
   {
    // Closing flushes the buffered stream, which must happen before the rename or the file could
    // be incomplete.
    out.close();
   }
   // renameTo reports failure by returning false, so it is turned into IOException to reach the
   // cleanup below.
   if (!temp.renameTo(file))
   {
    throw new IOException("Unable to replace " + file);
   }
   broadcast("SAVED", fileName);
  }
  catch (final IOException | IllegalArgumentException e)
  {
   if (null != temp)
   {
    // Removes the partial temporary file; the real file is untouched.
    temp.delete();
   }
   broadcast("ERROR", fileName);
  }
 }

 @Override
 public void onDestroy()
 {
  // Intents still queued when the worker stops are never handled, so they are answered CANCELLED.
  super.onDestroy();
  synchronized (waiting)
  {
   for (final String fileName : waiting)
   {
    broadcast("CANCELLED", fileName);
   }
   waiting.clear();
  }
 }

 private void broadcast(final String result, final String fileName)
 {
  // For example, SAVED gives the action
  // "com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.SAVED".
  final Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast." + result);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.setPackage(getPackageName());
  intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
  sendBroadcast(intent);
 }
}
