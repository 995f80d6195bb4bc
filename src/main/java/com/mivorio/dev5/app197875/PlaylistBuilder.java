/*
 * Reads podcast tracks from string-array resources into AudioItemBuilder entries, keeps the play
 * modes and owner class, and turns them into a Playlist. fromResources can be called more than
 * once, and its tracks pile up in call order. build works out each entry's path or url from the
 * directory, so setDirectory must come before build with a non-empty folder or the result is null.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from a folder (which becomes its id) and the four parallel resource arrays of
 * a podcast: files, titles, descriptions and track types. Without tracks it builds the empty
 * playlist that the playlist manager fills.
 */
public final class PlaylistBuilder
{
 private final Context context;
 private String directory = "";
 private final List<AudioItemBuilder> items = new ArrayList<AudioItemBuilder>();
 private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
 private RepeatMode repeatMode = RepeatMode.OFF;
 private String detailActivity = "";

 public PlaylistBuilder(final Context context)
 {
  this.context = context;
 }

 public PlaylistBuilder setDirectory(final String directory)
 {
  // A null becomes empty, so build's length check and substring never meet a null.
  this.directory = (null != directory) ? directory : "";
  return this;
 }

 /**
  * Adds one track per entry of the files array; a missing title, description or type is empty.
  */
 public PlaylistBuilder fromResources(final Context context, final int filesArrayRes, final int titlesArrayRes, final int descriptionsArrayRes, final int typesArrayRes)
 {
  // The context passed to this call wins, and the constructor's context is used only when it is
  // null.
  final Resources res = ((null != context) ? context : this.context).getResources();
  final String[] files = res.getStringArray(filesArrayRes);
  final String[] titles = res.getStringArray(titlesArrayRes);
  final String[] descriptions = res.getStringArray(descriptionsArrayRes);
  final String[] types = res.getStringArray(typesArrayRes);
  // The files array sets the track count, and extra titles, descriptions or types past its length
  // are ignored.
  for (int i = 0; i < files.length; i++)
  {
   final AudioItemBuilder item = new AudioItemBuilder();
   // Trimmed so whitespace around an array entry does not end up in the path or url.
   item.uri = files[i].trim();
   item.title = (i < titles.length) ? titles[i] : "";
   item.description = (i < descriptions.length) ? descriptions[i] : "";
   item.type = AudioSourceType.parse((i < types.length) ? types[i] : null);
   items.add(item);
  }
  return this;
 }

 /**
  * MANUAL, the one source there is, keeps the order of the arrays.
  */
 public PlaylistBuilder setSource(final PlaylistSource source)
 {
  return this;
 }

 public PlaylistBuilder setShuffleMode(final ShuffleMode shuffleMode)
 {
  this.shuffleMode = shuffleMode;
  return this;
 }

 public PlaylistBuilder setRepeatMode(final RepeatMode repeatMode)
 {
  this.repeatMode = repeatMode;
  return this;
 }

 public PlaylistBuilder setDetailActivity(final String className)
 {
  this.detailActivity = className;
  return this;
 }

 /**
  * Null without a directory, since a playlist without an id can be neither matched nor saved.
  * A file track opens from its uri, an asset from folder/uri, and any other track is fetched from
  * its uri.
  */
 public Playlist build()
 {
  if (0 == directory.length())
  {
   return null;
  }
  final List<AudioItem> tracks = new ArrayList<AudioItem>();
  for (AudioItemBuilder item : items)
  {
   // These three rules match PlaylistExpander.baseTracks, so both produce the same paths for the
   // same arrays.
   if (AudioSourceType.ASSET == item.type)
   {
    item.path = directory + "/" + item.uri;
   }
   else if (AudioSourceType.FILE == item.type)
   {
    item.path = item.uri;
   }
   else
   {
    item.url = item.uri;
   }
   tracks.add(item.build());
  }
  // The text after the last slash: "podcasts/show" gives "show", and "show" gives lastIndexOf -1,
  // so substring(0) and again "show".
  final String name = directory.substring(directory.lastIndexOf('/') + 1);
  // The directory is both id and folder, and detailActivity is the owner. The -1 index is the same
  // default the cache uses when currentIndex is missing.
  return new Playlist(directory, name, directory, detailActivity, tracks, -1, repeatMode, shuffleMode, PlaybackState.Stopped);
 }
}
