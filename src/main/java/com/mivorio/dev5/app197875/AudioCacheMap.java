/*
 * A LinkedHashMap holds one CacheItem per item name. Every setter reads the current item, or the
 * empty one, and replaces it through put, which decides whether the status changed. The map is
 * written in two layouts: a Parcel for passing between components, and a versioned
 * DataOutputStream file. Both write the fields in the same order. Unknown names read as
 * CacheItem.empty(), so getters never return null.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory AudioCache: item name (remote URI) to CacheItem. Travels whole as a Parcelable to
 * AudioCacheSaver and back from AudioCacheLoader, which store it with writeTo / readFrom. Used from
 * the main thread and from background tasks, so every access is synchronized. The listener is
 * called outside the lock and is never parcelled or saved.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
 /**
  * Shared read-only fallback; it never gets a listener.
  */
 static final AudioCacheMap DEFAULT = new AudioCacheMap();

 public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();

 /**
  * Written first by writeTo; readFrom rejects any other value.
  */
 private static final int FORMAT_VERSION = 1;

 /**
  * Keeps first-insertion order. Replacing an entry keeps its place, so saved files list items in
  * the order they were first added.
  */
 private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
 /**
  * Not written by writeToParcel or writeTo, so a map rebuilt from either has no listener.
  */
 private CacheListener listener;

 public AudioCacheMap()
 {
 }

 AudioCacheMap(final Parcel parcel, final byte unused)
 {
  // Reads the count, then for each item its name, path, status name, progress and complete flag as
  // 0 or 1.
  final int count = parcel.readInt();
  for (int i = 0; i < count; i++)
  {
   final String name = parcel.readString();
   // Java evaluates arguments left to right, so the reads run in the order writeToParcel wrote the
   // fields. CacheStatus.valueOf throws IllegalArgumentException on an unknown name.
   items.put(name, new CacheItem(name, parcel.readString(), CacheStatus.valueOf(parcel.readString()), parcel.readInt(), 0 != parcel.readInt()));
  }
 }

 @Override
 public int describeContents()
 {
  return 0;
 }

 @Override
 public synchronized void writeToParcel(final Parcel parcel, final int flags)
 {
  parcel.writeInt(items.size());
  for (final CacheItem item : items.values())
  {
   parcel.writeString(item.name);
   parcel.writeString(item.filePath);
   parcel.writeString(item.status.name());
   parcel.writeInt(item.progress);
   parcel.writeInt(item.complete ? 1 : 0);
  }
 }

 /**
  * Writes the entries in the stored-file format read by readFrom.
  */
 synchronized void writeTo(final DataOutputStream out) throws IOException
 {
  out.writeInt(FORMAT_VERSION);
  out.writeInt(items.size());
  for (final CacheItem item : items.values())
  {
   // writeUTF throws NullPointerException on null and UTFDataFormatException for strings over
   // 65535 encoded bytes. setFilePath stores "" in place of a null path.
   out.writeUTF(item.name);
   out.writeUTF(item.filePath);
   out.writeUTF(item.status.name());
   out.writeInt(item.progress);
   out.writeBoolean(item.complete);
  }
 }

 static AudioCacheMap readFrom(final DataInputStream in) throws IOException
 {
  if (FORMAT_VERSION != in.readInt())
  {
   throw new IOException("Unknown cache file format");
  }
  final AudioCacheMap map = new AudioCacheMap();
  // A zero or negative count gives an empty map.
  final int count = in.readInt();
  for (int i = 0; i < count; i++)
  {
   final String name = in.readUTF();
   final String filePath = in.readUTF();
   CacheStatus status;
   try
   {
    status = CacheStatus.valueOf(in.readUTF());
   }
   catch (final IllegalArgumentException e)
   {
    // Turned into IOException, so AudioCacheLoader reports ERROR rather than failing.
    throw new IOException("Unknown cache status");
   }
   // An item saved while downloading comes back QUEUED: its download may have died with its
   // process, and the screens' refresh tasks download QUEUED items again.
   if (CacheStatus.DOWNLOADING == status)
   {
    status = CacheStatus.QUEUED;
   }
   // The progress int is read before the boolean, matching writeTo through left-to-right argument
   // evaluation.
   map.items.put(name, new CacheItem(name, filePath, status, in.readInt(), in.readBoolean()));
  }
  return map;
 }

 @Override
 public synchronized CacheItem getItem(final String name)
 {
  final CacheItem item = items.get(name);
  // An absent name gives the shared empty item rather than null; only contains tells the two
  // apart.
  return null != item ? item : CacheItem.empty();
 }

 @Override
 public synchronized String getItemName(final String path)
 {
  for (final CacheItem item : items.values())
  {
   // Items with an empty path are skipped, so "" never matches a file. This is a linear scan that
   // returns "" when nothing matches.
   if (item.filePath.length() > 0 && item.filePath.equals(path))
   {
    return item.name;
   }
  }
  return "";
 }

 @Override
 public String getFilePath(final String name)
 {
  return getItem(name).filePath;
 }

 /**
  * The same URI always gets the same file, named after the URI's hash and its guessed file name.
  */
 @Override
 public String createFilePath(final String name)
 {
  // The hash is shown in hex; a name whose hashCode is 255 gives "ff_" followed by the guessed
  // file name. guessFileName gets no Content-Disposition or MIME type, so it works from the URL
  // alone.
  final String fileName = Integer.toHexString(name.hashCode()) + "_" + URLUtil.guessFileName(name, null, null);
  return new File(getCacheDirectory(), fileName).getAbsolutePath();
 }

 /**
  * The app's external Podcasts folder, or an internal one when external storage is missing.
  */
 @Override
 public String getCacheDirectory()
 {
  // The context comes from NetworkChecker's static field. Without it, the path is built from the
  // external storage root.
  final Context context = NetworkChecker.context;
  File dir;
  if (null != context)
  {
   // getExternalFilesDir returns null when external storage is unavailable.
   dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
   if (null == dir)
   {
    dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
   }
  }
  else
  {
   dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev5.app197875/files/" + Environment.DIRECTORY_PODCASTS);
  }
  return dir.getAbsolutePath();
 }

 @Override
 public CacheStatus getStatus(final String name)
 {
  return getItem(name).status;
 }

 @Override
 public int getProgress(final String name)
 {
  return getItem(name).progress;
 }

 @Override
 public synchronized boolean contains(final String name)
 {
  return items.containsKey(name);
 }

 @Override
 public boolean isDownloaded(final String name)
 {
  return getItem(name).complete;
 }

 @Override
 public synchronized void setListener(final CacheListener listener)
 {
  this.listener = listener;
 }

 @Override
 public void setStatus(final String name, final CacheStatus status)
 {
  // The listener is picked under the lock and called after it is released, so its callback runs
  // without holding this map.
  final CacheListener l;
  synchronized (this)
  {
   final CacheItem item = getItem(name);
   l = put(name, item.filePath, status, item.progress, item.complete);
  }
  notifyListener(l, name, status);
 }

 @Override
 public synchronized void setProgress(final String name, final int progress)
 {
  final CacheItem item = getItem(name);
  // The status stays the same, so put never asks for a notification here.
  put(name, item.filePath, item.status, progress, item.complete);
 }

 @Override
 public void setProgressStatus(final String name, final int progress, final CacheStatus status)
 {
  final CacheListener l;
  synchronized (this)
  {
   final CacheItem item = getItem(name);
   l = put(name, item.filePath, status, progress, item.complete);
  }
  notifyListener(l, name, status);
 }

 @Override
 public synchronized void setComplete(final String name, final boolean complete)
 {
  final CacheItem item = getItem(name);
  put(name, item.filePath, item.status, item.progress, complete);
 }

 @Override
 public synchronized void setFilePath(final String name, final String filePath)
 {
  final CacheItem item = getItem(name);
  // A null path is stored as "", which writeUTF can write and getItemName skips.
  put(name, null != filePath ? filePath : "", item.status, item.progress, item.complete);
 }

 /**
  * Stores the entry, creating it if absent; called holding the lock. Returns the listener to tell
  * when the status changed, else null.
  */
 private CacheListener put(final String name, final String filePath, final CacheStatus status, final int progress, final boolean complete)
 {
  // A null name stores nothing and notifies no one.
  if (null == name)
  {
   return null;
  }
  final CacheItem old = getItem(name);
  items.put(name, new CacheItem(name, filePath, status, progress, complete));
  // Notifies only on a real change: QUEUED to DOWNLOADING notifies, DOWNLOADING set again does
  // not. A new entry is compared against the empty item's status.
  return old.status != status ? listener : null;
 }

 private static void notifyListener(final CacheListener l, final String name, final CacheStatus status)
 {
  if (null != l)
  {
   l.onStatusChanged(name, status);
  }
 }
}
