/*
 * An IntentService that reads the cache file on its worker thread. onStartCommand runs first on
 * the main thread and records each requested name in waiting. onHandleIntent removes the name,
 * reads the file and broadcasts the result. onDestroy broadcasts CANCELLED for every name still
 * recorded. The broadcast action is a fixed prefix plus the result word.
 */
package com.mivorio.dev5.app197875;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote under the given bare name and broadcasts it
 * with LOADED; a file not written yet gives an empty map. A file it cannot read gives ERROR, and
 * loads still waiting when the service is destroyed give CANCELLED, each with the name.
 */
public class AudioCacheLoader extends IntentService
{
 /**
  * Shared between the main thread, which adds, and the worker thread, which removes. Iterating it
  * requires holding its lock, as onDestroy does.
  */
 private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());

 public AudioCacheLoader()
 {
  super("AudioCacheLoader");
 }

 @Override
 public int onStartCommand(final Intent intent, final int flags, final int startId)
 {
  if (null != intent)
  {
   // A missing extra records null, which the matching remove takes out again.
   waiting.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
  }
  return super.onStartCommand(intent, flags, startId);
 }

 @Override
 protected void onHandleIntent(final Intent intent)
 {
  final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
  // Removes one occurrence, so two requests for the same name each stay recorded until each is
  // handled.
  waiting.remove(fileName);
  if (null == fileName || 0 == fileName.length())
  {
   broadcast("ERROR", fileName, null);
   return;
  }
  AudioCacheMap map;
  try
  {
   final File file = getFileStreamPath(fileName);
   if (file.exists())
   {
    final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try
    {
     // A wrong version, an unknown status or a truncated file (EOFException) all end in
     // IOException.
     map = AudioCacheMap.readFrom(in);
    }
    finally
    {
     in.close();
    }
   }
   else
   {
    map = new AudioCacheMap();
   }
  }
  catch (final IOException | IllegalArgumentException e)
  {
   broadcast("ERROR", fileName, null);
   return;
  }
  broadcast("LOADED", fileName, map);
 }

 @Override
 public void onDestroy()
 {
  // The superclass stops the worker, so intents still queued are never handled and get CANCELLED
  // instead.
  super.onDestroy();
  synchronized (waiting)
  {
   for (final String fileName : waiting)
   {
    broadcast("CANCELLED", fileName, null);
   }
   waiting.clear();
  }
 }

 private void broadcast(final String result, final String fileName, final AudioCacheMap map)
 {
  // For example, the result LOADED gives the action
  // "com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.LOADED".
  final Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast." + result);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // setPackage limits delivery to this app's own receivers.
  intent.setPackage(getPackageName());
  intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
  if (null != map)
  {
   intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
  }
  sendBroadcast(intent);
 }
}
