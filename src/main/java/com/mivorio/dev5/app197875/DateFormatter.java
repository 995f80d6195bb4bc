/*
 * parse tries a fixed list of patterns in order and returns the first one that reads the whole
 * trimmed string. formatRelative and getCurrentDateString are thin wrappers over DateUtils and
 * SimpleDateFormat.
 */
package com.mivorio.dev5.app197875;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of playlists and feeds (RFC 822 with or without seconds, ISO 8601, a plain
 * date or a bare year) and writes the sortable time stamps of the feed tables.
 */
public final class DateFormatter
{
 /**
  * Tried from top to bottom, and the first full match wins; a bare four-digit year fails every
  * longer pattern and falls through to the last.
  */
 private static final String[] PATTERNS = {
  "EEE, dd MMM yyyy HH:mm:ss Z",
  "EEE, dd MMM yyyy HH:mm:ss zzz",
  "dd MMM yyyy HH:mm:ss Z",
  "EEE, dd MMM yyyy HH:mm Z",
  "dd MMM yyyy HH:mm Z",
  "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
  "yyyy-MM-dd'T'HH:mm:ssXXX",
  "yyyy-MM-dd HH:mm:ss",
  "yyyy-MM-dd",
  "yyyy"
 };

 private DateFormatter()
 {
 }

 /**
  * @return the date, or null if no pattern reads the whole string.
  */
 public static Date parse(final String date)
 {
  if (null == date)
  {
   return null;
  }
  String text = date.trim();
  for (String pattern : PATTERNS)
  {
   // A new format for each attempt, since SimpleDateFormat keeps state while parsing; Locale.US
   // lets English day and month names parse on any device locale.
   SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
   format.setLenient(false);
   ParsePosition position = new ParsePosition(0);
   Date parsed = format.parse(text, position);
   // The ParsePosition form returns null instead of throwing, and the length check rejects
   // trailing text that a partial read would accept.
   if (null != parsed && position.getIndex() == text.length())
   {
    return parsed;
   }
  }
  return null;
 }

 public static CharSequence formatRelative(final Date date, final Date now)
 {
  // Neither date may be null; with a minute resolution, spans shorter than a minute are reported
  // in minutes, not seconds.
  return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS);
 }

 /**
  * The time now as yyyy-MM-dd HH:mm:ss, which sorts as text in the order of time.
  */
 public static String getCurrentDateString()
 {
  // Uses the device's default time zone, unlike the UTC pubdate stamps FeedItemHandler writes.
  return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
 }
}
