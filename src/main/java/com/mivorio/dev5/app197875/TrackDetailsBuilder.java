/*
 * Collects the six tags through chained setters that each return this. build copies the current
 * values into a new TrackDetails. Unset tags stay null, a later setter call replaces an earlier
 * one, and the builder stays usable after build because build changes nothing.
 */
package com.mivorio.dev5.app197875;

public final class TrackDetailsBuilder
{
 private String title;
 private String artist;
 private String album;
 private String year;
 private String duration;
 private String genre;

 public TrackDetailsBuilder setTitle(final String title)
 {
  this.title = title;
  return this;
 }

 public TrackDetailsBuilder setArtist(final String artist)
 {
  this.artist = artist;
  return this;
 }

 public TrackDetailsBuilder setAlbum(final String album)
 {
  this.album = album;
  return this;
 }

 public TrackDetailsBuilder setYear(final String year)
 {
  this.year = year;
  return this;
 }

 public TrackDetailsBuilder setDuration(final String duration)
 {
  this.duration = duration;
  return this;
 }

 public TrackDetailsBuilder setGenre(final String genre)
 {
  this.genre = genre;
  return this;
 }

 public TrackDetails build()
 {
  return new TrackDetails(title, artist, album, year, duration, genre);
 }
}
