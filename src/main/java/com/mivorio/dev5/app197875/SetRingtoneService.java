/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and type extras, openTrack opens a stream for the track, storeSound copies it into the
 * media store and returns its uri, and RingtoneManager makes that uri the default. Every exception
 * from these steps is caught, so the caller learns the outcome only from the broadcast, which is
 * sent only to this app's package.
 */
package com.mivorio.dev5.app197875;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound, as the list screens ask:
 * copies the track into the public folder of that type, registers it with the media store, makes
 * it the default of the type and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
 public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev5.app197875.SetRingtoneService.AUDIO_ITEM";
 public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev5.app197875.SetRingtoneService.AUDIO_FOLDER";
 public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_TYPE";
 public static final String ACTION_RINGTONE_SET = "com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_SET";
 public static final String ACTION_ERROR = "com.mivorio.dev5.app197875.SetRingtoneService.ERROR";

 /**
  * Used as both the connect and the read timeout for network tracks.
  */
 private static final int TIMEOUT_MS = 30000;

 public SetRingtoneService()
 {
  super("SetRingtoneService");
 }

 @Override
 protected void onHandleIntent(final Intent intent)
 {
  // Stays false unless every step, including setting the default, has finished.
  boolean set = false;
  if (null != intent)
  {
   final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
   try
   {
    if (null != item)
    {
     // A missing type extra means the ringtone.
     final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
     // openTrack runs before storeSound, and storeSound closes the stream on every path, including
     // an invalid type, so it is not closed here.
     final Uri uri = storeSound(item, openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER)), type);
     RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
     set = true;
    }
   }
   catch (IOException | RuntimeException e)
   {
    e.printStackTrace();
   }
  }
  final Intent answer = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
  answer.setPackage(getPackageName());
  sendBroadcast(answer);
 }

 /**
  * The track's bytes, found as AudioService finds them: an asset by its path or folder/uri, a file
  * by its path or uri, anything else fetched from its url or uri.
  */
 private InputStream openTrack(final AudioItem item, final String folder) throws IOException
 {
  if (item.isAsset())
  {
   String assetPath = item.path;
   if (0 == assetPath.length())
   {
    // A track with no path is found at folder/uri, or at the uri alone when no folder was passed.
    assetPath = (null != folder && 0 < folder.length()) ? folder + "/" + item.getUri() : item.getUri();
   }
   return getAssets().open(assetPath);
  }
  if (item.isLocalFile())
  {
   return new FileInputStream(0 < item.path.length() ? item.path : item.getUri());
  }
  // Uses the url, or the uri when the url is empty.
  return HttpDownloader.openConnection(0 < item.url.length() ? item.url : item.getUri(), null, null, TIMEOUT_MS, TIMEOUT_MS).getInputStream();
 }

 /**
  * Copies in into the folder of the type under the track's file name and returns its media store
  * entry, flagged as a sound of that type and titled with the track's title.
  */
 private Uri storeSound(final AudioItem item, final InputStream in, final int type) throws IOException
 {
  final String folder;
  final String flag;
  // Each type chooses its public folder and the media store column that marks the file as that
  // kind of sound.
  switch (type)
  {
  case RingtoneManager.TYPE_RINGTONE:
   folder = Environment.DIRECTORY_RINGTONES;
   flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
   break;
  case RingtoneManager.TYPE_NOTIFICATION:
   folder = Environment.DIRECTORY_NOTIFICATIONS;
   flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
   break;
  case RingtoneManager.TYPE_ALARM:
   folder = Environment.DIRECTORY_ALARMS;
   flag = MediaStore.Audio.AudioColumns.IS_ALARM;
   break;
  default:
   // Closed here because the throw comes before the try whose finally would close it.
   in.close();
   throw new IllegalArgumentException("Invalid type: " + type);
  }
  // For example, a uri ending in "/ep12.mp3" gives "ep12.mp3", and a uri with no path segment
  // falls back to the title.
  String name = Uri.parse(item.getUri()).getLastPathSegment();
  if (null == name || 0 == name.length())
  {
   name = item.getTitle();
  }
  // Guessed from the file name's extension, and "audio/mpeg" when it cannot be guessed.
  final String mimeType = URLConnection.guessContentTypeFromName(name);
  final ContentResolver resolver = getContentResolver();
  final ContentValues values = new ContentValues();
  values.put(MediaStore.MediaColumns.TITLE, 0 < item.getTitle().length() ? item.getTitle() : name);
  values.put(MediaStore.MediaColumns.MIME_TYPE, null != mimeType ? mimeType : "audio/mpeg");
  values.put(flag, true);
  Uri uri = null;
  OutputStream out = null;
  try
  {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
   {
    // Scoped storage: the media store makes the file in the type's folder and opens it.
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    // When the insert gives no uri, out stays null and copy throws, so nothing half-written is
    // reported as set.
    out = (null != uri) ? resolver.openOutputStream(uri) : null;
    copy(in, out);
   }
   else
   {
    final File dir = Environment.getExternalStoragePublicDirectory(folder);
    dir.mkdirs();
    final File file = new File(dir, name);
    out = new FileOutputStream(file);
    copy(in, out);
    final Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
    // Removes any older row for the same file path so that the insert below does not register it
    // twice.
    resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    uri = resolver.insert(collection, values);
   }
  }
  finally
  {
   // Runs on every path, so both the source and the target stream are closed even when copying
   // fails.
   in.close();
   if (null != out)
   {
    out.close();
   }
  }
  // On the older path the insert itself can give null, and that is reported as a failure.
  if (null == uri)
  {
   throw new IOException("The media store did not take " + name);
  }
  return uri;
 }

 private static void copy(final InputStream in, final OutputStream out) throws IOException
 {
  // A null target means the media store did not provide a file, and that counts as a failure.
  if (null == out)
  {
   throw new IOException("No place to write the sound");
  }
  final byte[] buffer = new byte[8192];
  int read;
  while (-1 != (read = in.read(buffer)))
  {
   out.write(buffer, 0, read);
  }
 }
}
