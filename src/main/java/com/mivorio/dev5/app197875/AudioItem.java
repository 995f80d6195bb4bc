/*
 * An immutable track built either from an AudioItemBuilder or from a Parcel. Identity depends only
 * on source type and uri. The type-based methods give answers through AudioSourceType, and
 * description and duration are turned into display values for callers. writeToParcel and the
 * Parcel constructor must list the fields in the same order.
 */
package com.mivorio.dev5.app197875;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the track as the playlist names it and the key of its cache
 * entry; url is where a remote track is fetched from; path is where a local file or bundled asset
 * is opened from. duration is in seconds, 0 when unknown.
 */
public final class AudioItem implements Parcelable
{
 /**
  * Used by Android to rebuild items from a Parcel through AudioItemCreator.
  */
 public static final Parcelable.Creator CREATOR = new AudioItemCreator();

 /**
  * Built once from an untouched builder and shared by every empty() call.
  */
 private static final AudioItem EMPTY = new AudioItemBuilder().build();

 final String title;
 final String artist;
 final String album;
 final AudioSourceType type;
 final String uri;
 final String path;
 final String url;
 final int flags;
 final String description;
 final String pubDate;
 final int duration;

 AudioItem(final AudioItemBuilder builder, final byte unused)
 {
  // Fields are copied from the builder, so later changes to the builder do not affect this item.
  this.title = builder.title;
  this.artist = builder.artist;
  this.album = builder.album;
  this.type = builder.type;
  this.uri = builder.uri;
  this.path = builder.path;
  this.url = builder.url;
  this.flags = builder.flags;
  this.description = builder.description;
  this.pubDate = builder.pubDate;
  this.duration = builder.duration;
 }

 AudioItem(final Parcel parcel, final byte unused)
 {
  // Reads in the order writeToParcel writes.
  this.title = parcel.readString();
  this.artist = parcel.readString();
  this.album = parcel.readString();
  // The type travels as its name() and is turned back through AudioSourceType.parse.
  this.type = AudioSourceType.parse(parcel.readString());
  this.uri = parcel.readString();
  this.path = parcel.readString();
  this.url = parcel.readString();
  this.flags = parcel.readInt();
  this.description = parcel.readString();
  this.pubDate = parcel.readString();
  this.duration = parcel.readInt();
 }

 /**
  * The one item that stands for "no item"; no track of a playlist is the same as it.
  */
 public static AudioItem empty()
 {
  return EMPTY;
 }

 /**
  * True when both are null or both name the same track.
  */
 public static boolean sameItem(final AudioItem first, final AudioItem second)
 {
  // Two nulls match; a null and an item never do, in either order.
  return (null == first) ? (null == second) : first.isSameAs(second);
 }

 /**
  * Same track: same source type and same uri.
  */
 public boolean isSameAs(final AudioItem other)
 {
  // Title, path and url are ignored, so two items with the same uri and type but different titles
  // count as the same track. This item's uri must not be null.
  return null != other && type == other.type && uri.equals(other.uri);
 }

 public String getUri()
 {
  return uri;
 }

 public String getTitle()
 {
  return title;
 }

 public String getArtist()
 {
  return artist;
 }

 public String getAlbum()
 {
  return album;
 }

 /**
  * Publication date as text, "" when unknown.
  */
 public String getPubDate()
 {
  return pubDate;
 }

 /**
  * Null when the track has no description.
  */
 public String getDescription()
 {
  // An empty description is reported as null, just like a missing one.
  return (null != description && 0 < description.length()) ? description : null;
 }

 public int getDuration()
 {
  return duration;
 }

 /**
  * Duration as m:ss or h:mm:ss, "" when unknown.
  */
 public String getDurationText()
 {
  // A zero or negative duration counts as unknown.
  return (0 < duration) ? FormatUtils.formatSeconds(duration) : "";
 }

 public AudioSourceType getType()
 {
  return type;
 }

 public boolean isRemote()
 {
  // Every type that AudioSourceType does not call local counts as remote.
  return !type.isLocal();
 }

 public boolean isAsset()
 {
  return AudioSourceType.ASSET == type;
 }

 /**
  * Bundled with the app, so it plays without the network or the cache.
  */
 public boolean isBundled()
 {
  // Only assets count as bundled; a local file does not.
  return isAsset();
 }

 public boolean isLocalFile()
 {
  return AudioSourceType.FILE == type;
 }

 public boolean isLiveStream()
 {
  return type.isLiveStream();
 }

 public boolean isPlaylistFile()
 {
  return AudioSourceType.PLAYLIST == type;
 }

 /**
  * A remote file that can be saved to the cache: not a live stream nor a playlist file.
  */
 public boolean isDownloadable()
 {
  // Only the URI type qualifies.
  return AudioSourceType.URI == type;
 }

 @Override
 public int describeContents()
 {
  return 0;
 }

 @Override
 public void writeToParcel(final Parcel parcel, final int flags)
 {
  // Any field added here must be read at the same place in the Parcel constructor.
  parcel.writeString(title);
  parcel.writeString(artist);
  parcel.writeString(album);
  parcel.writeString(type.name());
  parcel.writeString(uri);
  parcel.writeString(path);
  parcel.writeString(url);
  // this.flags is needed because the flags parameter shadows the field.
  parcel.writeInt(this.flags);
  parcel.writeString(description);
  parcel.writeString(pubDate);
  parcel.writeInt(duration);
 }
}
