/*
 * Immutable set of six nullable tag strings. The package-private constructor means instances come
 * from TrackDetailsBuilder, and empty() returns one shared instance.
 */
package com.mivorio.dev5.app197875;

/**
 * Tags read from an episode's file: title, artist, album, year, duration (ms, as text) and genre.
 * A tag the file does not have is null.
 */
public final class TrackDetails
{
 /**
  * No setter is called, so every field here is null; any getter may return null, on real results
  * as well.
  */
 private static final TrackDetails EMPTY = new TrackDetailsBuilder().build();

 private final String title;
 private final String artist;
 private final String album;
 private final String year;
 private final String duration;
 private final String genre;

 TrackDetails(final String title, final String artist, final String album, final String year, final String duration, final String genre)
 {
  this.title = title;
  this.artist = artist;
  this.album = album;
  this.year = year;
  this.duration = duration;
  this.genre = genre;
 }

 /**
  * The details of a file that could not be read: every tag null.
  */
 public static TrackDetails empty()
 {
  return EMPTY;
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

 public String getYear()
 {
  return year;
 }

 public String getDuration()
 {
  return duration;
 }

 public String getGenre()
 {
  return genre;
 }
}
