/*
 * Writes a Playlist and its tracks as JSON to a private app file and reads it back. load and save
 * each pass through begin and finish: state goes from PENDING to RUNNING and then to FINISHED or
 * FAILED, but it never leaves CANCELLED, so a cancel made from another thread holds. save needs
 * the playlist given to the constructor and fails without one. load fills the playlist that
 * getPlaylist then returns.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as a JSON file in the app's private files, with the time it was saved. Setting
 * state to CANCELLED from another thread stops a load before its playlist is made.
 */
final class PlaylistCache
{
 /**
  * When the stored playlist was saved, in ms since the epoch.
  */
 long timestamp;
 /**
  * Volatile so that fromJson, between tracks, sees a CANCELLED written by another thread.
  */
 volatile TaskState state = TaskState.PENDING;
 /**
  * Set by the constructor, or by a load that got to the end uncancelled.
  */
 private Playlist playlist;

 PlaylistCache()
 {
 }

 PlaylistCache(final Playlist playlist)
 {
  this.playlist = playlist;
 }

 boolean isPending()
 {
  return TaskState.PENDING == state;
 }

 boolean isRunning()
 {
  return TaskState.RUNNING == state;
 }

 boolean isCancelled()
 {
  return TaskState.CANCELLED == state;
 }

 boolean isFailed()
 {
  return TaskState.FAILED == state;
 }

 /**
  * The loaded playlist; null before a load, or after a cancelled or failed one.
  */
 Playlist getPlaylist(final Context context)
 {
  return playlist;
 }

 /**
  * Throws FileNotFoundException when no playlist was saved under that name, and IOException
  * when the file cannot be read or is not a saved playlist (state FAILED).
  */
 void load(final Context context, final String filename) throws IOException
 {
  // A cache that is already cancelled does nothing, and its playlist stays as it was.
  if (!begin())
  {
   return;
  }
  final InputStream in = context.openFileInput(filename);
  final String text;
  try
  {
   final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   final byte[] buffer = new byte[8192];
   int n;
   while (-1 != (n = in.read(buffer)))
   {
    bytes.write(buffer, 0, n);
   }
   // UTF-8 matches the encoding that save writes.
   text = bytes.toString("UTF-8");
  }
  finally
  {
   in.close();
  }
  try
  {
   final Playlist loaded = fromJson(new JSONObject(text));
   // Null means the load was cancelled partway through: the old playlist stays, and state remains
   // CANCELLED.
   if (null != loaded)
   {
    playlist = loaded;
    finish(TaskState.FINISHED);
   }
  }
  catch (JSONException | IllegalArgumentException e)
  {
   finish(TaskState.FAILED);
   throw new IOException("Not a saved playlist: " + filename, e);
  }
 }

 /**
  * Writes the playlist with the current time as its timestamp.
  */
 void save(final Context context, final String filename) throws IOException
 {
  if (!begin())
  {
   return;
  }
  if (null == playlist)
  {
   finish(TaskState.FAILED);
   throw new IOException("No playlist to save");
  }
  final byte[] bytes;
  try
  {
   // The timestamp field is updated before the write, so it changes even if the file write then
   // fails.
   timestamp = System.currentTimeMillis();
   bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
  }
  catch (JSONException e)
  {
   finish(TaskState.FAILED);
   throw new IOException("Cannot write the playlist", e);
  }
  // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
  final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
  try
  {
   out.write(bytes);
  }
  finally
  {
   out.close();
  }
  finish(TaskState.FINISHED);
 }

 /**
  * Synchronized so that the cancelled check and the switch to RUNNING happen as one step against
  * finish.
  */
 private synchronized boolean begin()
 {
  if (TaskState.CANCELLED == state)
  {
   return false;
  }
  state = TaskState.RUNNING;
  return true;
 }

 private synchronized void finish(final TaskState end)
 {
  // A cancel that came in during the run wins over the result.
  if (TaskState.CANCELLED != state)
  {
   state = end;
  }
 }

 private static JSONObject toJson(final Playlist p, final long timestamp) throws JSONException
 {
  final JSONObject json = new JSONObject();
  // The version goes first so that fromJson can reject a file written by a different playlist
  // format.
  json.put("version", Playlist.getVersion());
  json.put("timestamp", timestamp);
  json.put("id", p.getId());
  json.put("name", p.getName());
  json.put("folder", p.getFolder());
  json.put("owner", p.getOwnerClassName());
  json.put("currentIndex", p.getCurrentIndex());
  // Enums are stored by name() and read back with valueOf, so renaming a constant makes older
  // files fail to load.
  json.put("repeatMode", p.getRepeatMode().name());
  json.put("shuffleMode", p.getShuffleMode().name());
  json.put("state", p.getState().name());
  final JSONArray tracks = new JSONArray();
  for (AudioItem item : p.getTracks())
  {
   final JSONObject track = new JSONObject();
   track.put("title", item.title);
   track.put("artist", item.artist);
   track.put("album", item.album);
   track.put("type", item.type.name());
   track.put("uri", item.uri);
   track.put("path", item.path);
   track.put("url", item.url);
   track.put("flags", item.flags);
   track.put("description", item.description);
   track.put("pubDate", item.pubDate);
   track.put("duration", item.duration);
   tracks.put(track);
  }
  json.put("tracks", tracks);
  return json;
 }

 /**
  * Null when the load was cancelled on the way.
  */
 private Playlist fromJson(final JSONObject json) throws JSONException
 {
  // A version mismatch becomes a JSONException, which load turns into FAILED and an IOException.
  if (Playlist.getVersion() != json.getInt("version"))
  {
   throw new JSONException("Unknown playlist version " + json.getInt("version"));
  }
  timestamp = json.getLong("timestamp");
  final JSONArray tracks = json.getJSONArray("tracks");
  final List<AudioItem> items = new ArrayList<AudioItem>();
  for (int i = 0; i < tracks.length(); i++)
  {
   // Checked before each track, so a cancel stops even a long list within one track's work.
   if (isCancelled())
   {
    return null;
   }
   final JSONObject track = tracks.getJSONObject(i);
   final AudioItemBuilder item = new AudioItemBuilder();
   item.title = track.optString("title");
   item.artist = track.optString("artist");
   item.album = track.optString("album");
   item.type = AudioSourceType.parse(track.optString("type"));
   // uri is required (getString throws when it is missing), while the other track fields fall back
   // to "" or 0.
   item.uri = track.getString("uri");
   item.path = track.optString("path");
   item.url = track.optString("url");
   item.flags = track.optInt("flags");
   item.description = track.optString("description");
   item.pubDate = track.optString("pubDate");
   item.duration = track.optInt("duration");
   items.add(item.build());
  }
  // id and the three enum names are required, while currentIndex falls back to -1.
  return new Playlist(json.getString("id"), json.optString("name"), json.optString("folder"), json.optString("owner"), items, json.optInt("currentIndex", -1),
    RepeatMode.valueOf(json.getString("repeatMode")), ShuffleMode.valueOf(json.getString("shuffleMode")), PlaybackState.valueOf(json.getString("state")));
 }
}
