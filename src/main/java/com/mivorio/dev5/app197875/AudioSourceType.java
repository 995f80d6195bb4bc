/*
 * Maps a track's type name to a source type, with URI as the fallback, and answers whether that
 * type is a live stream or a local source.
 */
package com.mivorio.dev5.app197875;

import java.util.Locale;

/**
 * Kind of source a track plays from. The entries of the *_track_types arrays are these names
 * (case does not matter): URI is a remote file that can be streamed or downloaded, FILE a file on
 * the device, ASSET a file bundled in the app's assets under the playlist folder, STREAM a live
 * stream and PLAYLIST a remote feed or playlist file that the playlist manager expands into tracks.
 */
public enum AudioSourceType
{
 URI,
 FILE,
 ASSET,
 STREAM,
 PLAYLIST;

 /**
  * An empty or unknown name gives URI, the type of a track with no type.
  */
 public static AudioSourceType parse(final String name)
 {
  if (null != name)
  {
   // Trimmed and upper-cased with Locale.US, so " asset " gives ASSET whatever the device locale.
   final String upper = name.trim().toUpperCase(Locale.US);
   for (AudioSourceType type : values())
   {
    if (type.name().equals(upper))
    {
     return type;
    }
   }
  }
  return URI;
 }

 public boolean isLiveStream()
 {
  return STREAM == this;
 }

 /**
  * On the device: a file or a bundled asset.
  */
 public boolean isLocal()
 {
  return FILE == this || ASSET == this;
 }
}
