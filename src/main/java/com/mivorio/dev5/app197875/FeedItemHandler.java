/*
 * FeedRule calls startItem, setField and endItem as the parser walks a feed. The entry being built
 * is held in one field between those calls, so a handler reads one entry at a time. endItem
 * completes the entry, normalises pubdate, adds the channel id and time stamp, then tries an
 * update keyed on video_id or title and inserts when no row matched.
 */
package com.mivorio.dev5.app197875;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the entries the parse rules read and stores each among its channel's entries through the
 * ContentResolver: an entry already there (the same video id, or the same title when it has
 * none) is updated, any other is inserted. Both write last_update, so the removal of entries not
 * refreshed keeps them.
 */
final class FeedItemHandler
{
 /**
  * Captures the src of the first img tag, in single or double quotes, ignoring case.
  */
 private static final Pattern IMAGE_SOURCE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

 private final ContentResolver resolver;
 private final long channelId;
 private final boolean keepSrc;
 private final boolean isPinterest;
 /**
  * Null between entries, so setField drops values that arrive outside one.
  */
 private ContentValues entry = null;

 /**
  * @param keepSrc whether the entries keep the image sources found for them as thumbnails.
  * @param isPinterest Pinterest entries carry their image in the description's HTML only.
  */
 FeedItemHandler(final ContentResolver resolver, final long channelId, final boolean keepSrc, final boolean isPinterest)
 {
  this.resolver = resolver;
  this.channelId = channelId;
  this.keepSrc = keepSrc;
  this.isPinterest = isPinterest;
 }

 final void startItem()
 {
  entry = new ContentValues();
 }

 /**
  * An entry keeps the first value it gets for a column. Outside an entry values are dropped.
  */
 final void setField(final String column, final String value)
 {
  // The earliest call for a column wins: attribute values arrive when their element opens, text
  // values when it closes. Stored values are trimmed.
  if (null != entry && null != value && !entry.containsKey(column))
  {
   entry.put(column, value.trim());
  }
 }

 final void endItem()
 {
  ContentValues values = entry;
  // Cleared first, so values after this point are dropped until the next startItem, and a second
  // endItem returns at once.
  entry = null;
  if (null == values)
  {
   return;
  }
  String description = values.getAsString("description");
  // Fills thumb only when no rule gave one.
  if (isPinterest && !values.containsKey("thumb") && null != description)
  {
   Matcher image = IMAGE_SOURCE.matcher(description);
   if (image.find())
   {
    values.put("thumb", image.group(1));
   }
  }
  // Runs after the image lookup above, so with keepSrc false even a found image is removed.
  if (!keepSrc)
  {
   values.remove("thumb");
  }
  // stored in UTC as yyyy-MM-ddTHH:mm:ssZ, so the text sorts in the order of time
  Date published = DateFormatter.parse(values.getAsString("pubdate"));
  // A pubdate no pattern reads is stored as it was read.
  if (null != published)
  {
   SimpleDateFormat sortable = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
   sortable.setTimeZone(TimeZone.getTimeZone("UTC"));
   values.put("pubdate", sortable.format(published));
  }
  values.put("channel_id", Long.valueOf(channelId));
  values.put("last_update", DateFormatter.getCurrentDateString());
  // With no video_id, title is the key; if that is missing too, keyValue is null and the entry is
  // inserted without trying an update.
  String key = values.containsKey("video_id") ? "video_id" : "title";
  String keyValue = values.getAsString(key);
  // update returns the number of rows changed; 0 means no entry of this channel had the key, so
  // the entry is inserted.
  if (null == keyValue || 0 == resolver.update(ChannelItemsProvider.CONTENT_URI, values, "channel_id = ? AND " + key + " = ?", new String[] {String.valueOf(channelId), keyValue}))
  {
   resolver.insert(ChannelItemsProvider.CONTENT_URI, values);
  }
 }
}
