/*
 * Holds a playlist's tracks and its current index, and applies the repeat and shuffle rules when
 * moving between tracks. The constructor copies the track list and replaces each null argument,
 * and any out-of-range index, with a default; the setters apply the same defaults. Moves that
 * cannot happen return false and leave the index as it was. Identity comes in three strengths:
 * isEqualTo means the same object, matches means the same id, and isSamePlaylist compares against
 * an id string.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), repeat and shuffle modes and the
 * player state last recorded for it. The id is the playlist's folder, so two playlists built or
 * loaded for the same podcast are the same logical playlist (matches) even when their tracks
 * differ.
 */
public final class Playlist
{
 /**
  * Version of the playlist's content and saved form.
  */
 static final int VERSION = 1;

 private final String id;
 private final String name;
 private final String folder;
 private final String ownerClassName;
 private final List<AudioItem> tracks;
 private int currentIndex;
 private RepeatMode repeatMode;
 private ShuffleMode shuffleMode;
 private PlaybackState state;
 /**
  * One generator serves the playlist's whole lifetime and feeds every shuffle choice.
  */
 private final Random random = new Random();

 Playlist(final String id, final String name, final String folder, final String ownerClassName, final List<AudioItem> tracks, final int currentIndex, final RepeatMode repeatMode, final ShuffleMode shuffleMode, final PlaybackState state)
 {
  // Nulls become "", so the equals and indexOf calls below need no null checks.
  this.id = (null != id) ? id : "";
  this.name = (null != name) ? name : "";
  this.folder = (null != folder) ? folder : "";
  this.ownerClassName = (null != ownerClassName) ? ownerClassName : "";
  // The list is copied, so later changes to the caller's list do not reach the playlist; getTracks
  // returns this copy itself.
  this.tracks = new ArrayList<AudioItem>(tracks);
  // This check reads the copied tracks, so it must follow the copy. An index of 5 in a 3-track
  // list becomes -1.
  this.currentIndex = isValidIndex(currentIndex) ? currentIndex : -1;
  this.repeatMode = (null != repeatMode) ? repeatMode : RepeatMode.OFF;
  this.shuffleMode = (null != shuffleMode) ? shuffleMode : ShuffleMode.SEQUENTIAL;
  this.state = (null != state) ? state : PlaybackState.Stopped;
 }

 public static int getVersion()
 {
  return VERSION;
 }

 /**
  * True when the arrays hold a playlist-file track, which the playlist manager must expand before
  * the playlist can be shown.
  */
 public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes)
 {
  final Resources res = context.getResources();
  final String[] types = res.getStringArray(typesArrayRes);
  final String[] files = res.getStringArray(filesArrayRes);
  // The loop stops at the shorter array, and a PLAYLIST entry with an empty file name does not
  // count.
  for (int i = 0; i < types.length && i < files.length; i++)
  {
   if (AudioSourceType.PLAYLIST == AudioSourceType.parse(types[i]) && 0 < files[i].length())
   {
    return true;
   }
  }
  return false;
 }

 public String getId()
 {
  return id;
 }

 public String getName()
 {
  return name;
 }

 /**
  * Asset folder; a bundled track opens as folder + "/" + uri.
  */
 public String getFolder()
 {
  return folder;
 }

 /**
  * Class name of the screen that shows one track of this playlist.
  */
 public String getOwnerClassName()
 {
  return ownerClassName;
 }

 /**
  * The first part of the id (the podcast's name), which the owner's class name contains. Never
  * empty while the playlist has an id or an owner.
  */
 public String getOwnerId()
 {
  // Example: the id "show/main" gives "show". An id with no slash, or one that starts with a
  // slash, is used whole. An empty id falls back to the owner class name.
  final int slash = id.indexOf('/');
  final String owner = (0 < slash) ? id.substring(0, slash) : id;
  return (0 < owner.length()) ? owner : ownerClassName;
 }

 public List<AudioItem> getTracks()
 {
  return tracks;
 }

 public int size()
 {
  return tracks.size();
 }

 public boolean isValidIndex(final int index)
 {
  return 0 <= index && index < tracks.size();
 }

 /**
  * Null for an invalid index.
  */
 public AudioItem getItem(final int index)
 {
  return isValidIndex(index) ? tracks.get(index) : null;
 }

 /**
  * "" for an invalid index.
  */
 public String getUri(final int index)
 {
  return isValidIndex(index) ? tracks.get(index).getUri() : "";
 }

 public int getCurrentIndex()
 {
  return currentIndex;
 }

 /**
  * Takes a valid index or -1; any other value is ignored.
  */
 public void setCurrentIndex(final int index)
 {
  // So setCurrentIndex(5) on a 3-track playlist leaves the index unchanged.
  if (-1 == index || isValidIndex(index))
  {
   currentIndex = index;
  }
 }

 public AudioItem getCurrentItem()
 {
  return getItem(currentIndex);
 }

 public boolean isCurrentIndex(final int index)
 {
  // -1 is excluded, so no position counts as current when nothing is current.
  return -1 != index && index == currentIndex;
 }

 public int indexOfUri(final String uri)
 {
  // A null uri gives -1, as no match does; when uris repeat, the first equal track wins.
  for (int i = 0; null != uri && i < tracks.size(); i++)
  {
   if (uri.equals(tracks.get(i).getUri()))
   {
    return i;
   }
  }
  return -1;
 }

 public int indexOfItem(final AudioItem item)
 {
  for (int i = 0; null != item && i < tracks.size(); i++)
  {
   if (item.isSameAs(tracks.get(i)))
   {
    return i;
   }
  }
  return -1;
 }

 /**
  * Moves to the track that follows. A finished track is repeated under ONE_TRACK; under SHUFFLE
  * any other track is chosen at random; at the end the list starts again only under ALL_TRACKS.
  * False when there is no track to move to, and then the index stays.
  */
 public boolean moveToNext(final PlaylistAdvance reason)
 {
  final int count = tracks.size();
  if (0 == count)
  {
   return false;
  }
  // ONE_TRACK keeps the index only for a track that finished playing; a manual next under
  // ONE_TRACK moves on as usual.
  if (PlaylistAdvance.COMPLETED == reason && RepeatMode.ONE_TRACK == repeatMode && -1 != currentIndex)
  {
   return true;
  }
  // Shuffle needs at least two tracks; a single-track playlist falls through to the sequential
  // rules.
  if (ShuffleMode.SHUFFLE == shuffleMode && 1 < count)
  {
   if (-1 == currentIndex)
   {
    currentIndex = random.nextInt(count);
   }
   else
   {
    // Draws from count-1 values and skips the current one, so the same track is never chosen twice
    // in a row. Example: with count 4 and current 1, a draw of 0 gives 0, and draws of 1 or 2 give
    // 2 or 3.
    final int other = random.nextInt(count - 1);
    currentIndex = (other >= currentIndex) ? other + 1 : other;
   }
   return true;
  }
  // From -1 this gives 0, the first track.
  int next = currentIndex + 1;
  // Example: with 3 tracks at index 2, next is 3. Under ALL_TRACKS it wraps to 0; otherwise the
  // method returns false and the index stays 2.
  if (next >= count)
  {
   if (RepeatMode.ALL_TRACKS != repeatMode)
   {
    return false;
   }
   next = 0;
  }
  currentIndex = next;
  return true;
 }

 /**
  * Moves to the track before; from the first track to the last only under ALL_TRACKS. False when
  * there is none, and then the index stays.
  */
 public boolean moveToPrevious()
 {
  // Shuffle and ONE_TRACK are ignored here; previous always steps back in list order.
  final int count = tracks.size();
  if (0 == count)
  {
   return false;
  }
  int previous = currentIndex - 1;
  // With no current track, previous goes to the first track, not the last.
  if (-1 == currentIndex)
  {
   previous = 0;
  }
  else if (0 > previous)
  {
   if (RepeatMode.ALL_TRACKS != repeatMode)
   {
    return false;
   }
   previous = count - 1;
  }
  currentIndex = previous;
  return true;
 }

 public RepeatMode getRepeatMode()
 {
  return repeatMode;
 }

 public void setRepeatMode(final RepeatMode repeatMode)
 {
  this.repeatMode = (null != repeatMode) ? repeatMode : RepeatMode.OFF;
 }

 public ShuffleMode getShuffleMode()
 {
  return shuffleMode;
 }

 public void setShuffleMode(final ShuffleMode shuffleMode)
 {
  this.shuffleMode = (null != shuffleMode) ? shuffleMode : ShuffleMode.SEQUENTIAL;
 }

 public PlaybackState getState()
 {
  return state;
 }

 public void setState(final PlaybackState state)
 {
  this.state = (null != state) ? state : PlaybackState.Stopped;
 }

 /**
  * The same logical playlist: same id. False for null.
  */
 public boolean matches(final Playlist other)
 {
  // Only ids are compared, so a rebuilt copy with different tracks still matches.
  return null != other && id.equals(other.id);
 }

 /**
  * The very same playlist object, as against a copy that only matches it (same id).
  */
 public boolean isEqualTo(final Object other)
 {
  return this == other;
 }

 /**
  * True when id is this playlist's id. False for null.
  */
 public boolean isSamePlaylist(final String id)
 {
  return null != id && this.id.equals(id);
 }
}
