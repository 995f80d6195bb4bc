/*
 * Collects the fields of an AudioItem, starting either from defaults or from a copy of an existing
 * item. build passes the builder itself to the AudioItem constructor.
 */
package com.mivorio.dev5.app197875;

public final class AudioItemBuilder
{
 String title;
 String artist;
 String album;
 AudioSourceType type;
 String uri;
 String path;
 String url;
 int flags;
 String description;
 String pubDate;
 int duration;

 public AudioItemBuilder()
 {
  // Text fields default to empty strings rather than null, the source type defaults to URI, and
  // flags and duration default to 0.
  title = "";
  artist = "";
  album = "";
  type = AudioSourceType.URI;
  uri = "";
  path = "";
  url = "";
  flags = 0;
  description = "";
  pubDate = "";
  duration = 0;
 }

 /**
  * Copies every field of the given item, so a builder can produce an edited variant of it; the
  * item must not be null.
  */
 public AudioItemBuilder(final AudioItem item)
 {
  this.title = item.title;
  this.artist = item.artist;
  this.album = item.album;
  this.type = item.type;
  this.uri = item.uri;
  this.path = item.path;
  this.url = item.url;
  this.flags = item.flags;
  this.description = item.description;
  this.pubDate = item.pubDate;
  this.duration = item.duration;
 }

 public final AudioItem build()
 {
  return new AudioItem(this, (byte) 0);
 }
}
