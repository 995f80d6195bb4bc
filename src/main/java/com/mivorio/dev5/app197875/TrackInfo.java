/*
 * Mutable record of a track's title, artist, album, genre and tag list, tied to an owning
 * TrackInfoParser. Text fields start as empty strings rather than null, and tags start as an empty
 * list.
 */
package com.mivorio.dev5.app197875;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo
{
 final TrackInfoParser owner;
 String title;
 String artist;
 String album;
 String genre;
 List<String> tags;

 private TrackInfo(final TrackInfoParser owner)
 {
  this.owner = owner;
  this.title = "";
  this.artist = "";
  this.album = "";
  this.genre = "";
  this.tags = new ArrayList<String>();
 }

 TrackInfo(final TrackInfoParser owner, final byte unused)
 {
  this(owner);
 }
}
