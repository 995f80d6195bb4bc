/*
 * Routes every call through the static UriMatcher. match rejects unknown URIs, table picks the
 * channel table or the shared entry table, and changeUri picks the URI whose observers are told.
 * Query cursors are registered on that same URI, so an insert, update or delete here refreshes
 * open cursors on the matching list. The database helper is built lazily under the provider's lock
 * rather than in onCreate.
 */
package com.mivorio.dev5.app197875;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * The YouTube feed provider over youtubefeed.db: channels (youtubefeed_channel), entries
 * (youtubefeed_entry) and entrieslist, the entries newest first unless another order is asked.
 * The database is opened on first use.
 */
public class ChannelItemsProvider extends ContentProvider
{
 public static final Uri CONTENT_URI = EntriesContract.ENTRIES_URI;

 private static final int CHANNELS = 1;
 private static final int ENTRIES = 2;
 private static final int ENTRIES_LIST = 3;
 private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

 static
 {
  // All three paths are registered under the channels contract's authority.
  String authority = ChannelsContract.CHANNELS_URI.getAuthority();
  MATCHER.addURI(authority, "channels", CHANNELS);
  MATCHER.addURI(authority, "entries", ENTRIES);
  MATCHER.addURI(authority, "entrieslist", ENTRIES_LIST);
 }

 private FeedDatabaseHelper helper = null;

 @Override
 public boolean onCreate()
 {
  return true;
 }

 /**
  * synchronized, so two threads arriving at once cannot each create a helper.
  */
 private synchronized FeedDatabaseHelper getHelper()
 {
  if (null == helper)
  {
   helper = new FeedDatabaseHelper(getContext());
  }
  return helper;
 }

 private static int match(final Uri uri)
 {
  int match = MATCHER.match(uri);
  if (UriMatcher.NO_MATCH == match)
  {
   // An unmatched URI throws rather than falling back to a table, so every public method fails at
   // once on it.
   throw new IllegalArgumentException("Unknown URI " + uri);
  }
  return match;
 }

 private static String table(final Uri uri)
 {
  // Anything that matched and is not CHANNELS is ENTRIES or ENTRIES_LIST, and both are backed by
  // the entry table.
  return (CHANNELS == match(uri)) ? "youtubefeed_channel" : "youtubefeed_entry";
 }

 /**
  * The URI whose observers hear of a change: entries and entrieslist share one.
  */
 private static Uri changeUri(final Uri uri)
 {
  return (CHANNELS == match(uri)) ? ChannelsContract.CHANNELS_URI : CONTENT_URI;
 }

 private void notifyChange(final Uri uri)
 {
  getContext().getContentResolver().notifyChange(changeUri(uri), null);
 }

 @Override
 public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
 {
  // The default order applies only to entrieslist with no sortOrder; a plain entries query with a
  // null order passes null through, leaving row order to the database.
  String order = (null == sortOrder && ENTRIES_LIST == match(uri)) ? "pubdate DESC" : sortOrder;
  Cursor cursor = getHelper().getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, order);
  cursor.setNotificationUri(getContext().getContentResolver(), changeUri(uri));
  return cursor;
 }

 @Override
 public String getType(final Uri uri)
 {
  // For example, an entries URI gives vnd.android.cursor.dir/vnd.mivorio.youtubefeed_entry.
  return "vnd.android.cursor.dir/vnd.mivorio." + table(uri);
 }

 @Override
 public Uri insert(final Uri uri, final ContentValues values)
 {
  long id = getHelper().getWritableDatabase().insert(table(uri), null, values);
  // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no observer is
  // notified.
  if (-1 == id)
  {
   return null;
  }
  notifyChange(uri);
  // The new row id is appended to the URI as asked, so an insert on entrieslist returns an
  // entrieslist URI with the id.
  return ContentUris.withAppendedId(uri, id);
 }

 @Override
 public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
 {
  int count = getHelper().getWritableDatabase().update(table(uri), values, selection, selectionArgs);
  // Observers hear only of writes that touched at least one row.
  if (0 < count)
  {
   notifyChange(uri);
  }
  return count;
 }

 @Override
 public int delete(final Uri uri, final String selection, final String[] selectionArgs)
 {
  int count = getHelper().getWritableDatabase().delete(table(uri), selection, selectionArgs);
  if (0 < count)
  {
   notifyChange(uri);
  }
  return count;
 }
}
