/*
 * Base activity for the YouTube feed screens. onCreate finds or inserts the channel row by title,
 * lists its entries through a cursor adapter, registers a receiver for the feed broadcasts and
 * asks for a refresh. refresh starts RssService unless the stored refresh date is under an hour
 * old. The receiver registered in onCreate is unregistered in onDestroy, which also releases the
 * cursor.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

/**
 * What the four YouTube feed screens share; each names its channel's resources and its refresh
 * callback. A screen keeps its channel's row (title and feed URL
 * from its resources) in the YouTube feed provider, lists the channel's entries newest first,
 * refreshes them through RssService, shows a progress bar from FEED_STARTING to FEED_PROCESSED
 * and opens a tapped entry's video.
 */
abstract class YoutubeFeedScreen extends SherlockListActivity
{
 private static final String FEED_STARTING = "com.mivorio.dev5.app197875.intent.action.FEED_STARTING";
 private static final String FEED_PROCESSED = "com.mivorio.dev5.app197875.intent.action.FEED_PROCESSED";
 /**
  * Unless forced, a channel refreshed less than this long ago is not refreshed again.
  */
 private static final long REFRESH_AGE = DateUtils.HOUR_IN_MILLIS;

 private final int titleId;
 private final int feedId;
 /**
  * Set in onCreate from createRefreshCallback and null before that.
  */
 private RefreshCallback callback = null;
 /**
  * Stays -1 until onCreate finds or inserts the row; refresh and the entry query both depend on
  * that having happened.
  */
 private long channelId = -1;

 /**
  * Shows the progress bar from FEED_STARTING to FEED_PROCESSED.
  */
 private final BroadcastReceiver progressReceiver = new BroadcastReceiver()
 {
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
   // FEED_STARTING shows the bar; FEED_PROCESSED, the only other action in the filter, hides it.
   findViewById(R.id.feed_progress).setVisibility(FEED_STARTING.equals(intent.getAction()) ? View.VISIBLE : View.GONE);
  }
 };

 YoutubeFeedScreen(final int titleId, final int feedId)
 {
  this.titleId = titleId;
  this.feedId = feedId;
 }

 abstract RefreshCallback createRefreshCallback();

 @Override
 protected void onCreate(final Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  ActivityTracker.onCreate(this);
  // Made before the menu can exist, so the refresh item always finds a callback.
  callback = createRefreshCallback();
  setContentView(R.layout.youtube_feed);
  String title = getString(titleId);
  setTitle(title);
  ContentResolver resolver = getContentResolver();
  // The row is found by title alone, and its link is written only on insert, so a changed feed
  // resource does not update an existing row.
  Cursor channel = resolver.query(ChannelsContract.CHANNELS_URI, new String[] {"_id"}, "title = ?", new String[] {title}, null);
  if (channel.moveToFirst())
  {
   channelId = channel.getLong(0);
  }
  else
  {
   ContentValues values = new ContentValues();
   values.put("title", title);
   values.put("link", getString(feedId));
   channelId = ContentUris.parseId(resolver.insert(ChannelsContract.CHANNELS_URI, values));
  }
  channel.close();
  // No sort order is passed, so entries come in the provider's default order for this URI.
  Cursor entries = resolver.query(EntriesContract.ENTRIES_LIST_URI, new String[] {"_id", "title", "description", "pubdate", "thumb", "video_id"}, "channel_id = ?", new String[] {String.valueOf(channelId)}, null);
  setListAdapter(new FeedCursorAdapter(this, entries, getListView(), R.layout.youtube_feed_row));
  IntentFilter filter = new IntentFilter(FEED_STARTING);
  filter.addAction(FEED_PROCESSED);
  // A filter matches only when all of an intent's categories are in it, so broadcasts with or
  // without the default category both match.
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  registerReceiver(progressReceiver, filter);
  // false lets the one-hour check skip the fetch for a recently refreshed channel.
  refresh(false);
 }

 /**
  * Starts RssService on the channel's link, the entries it no longer lists to be removed.
  */
 final void refresh(final boolean force)
 {
  if (!force)
  {
   Date refreshed = DateFormatter.parse(getSharedPreferences("com.mivorio.dev5.app197875.RssRefreshDates", MODE_PRIVATE).getString(String.valueOf(channelId), null));
   // Example: a refresh 20 minutes ago gives 1,200,000 ms, under REFRESH_AGE's 3,600,000, so
   // nothing starts; a missing date never skips.
   if (null != refreshed && System.currentTimeMillis() - refreshed.getTime() < REFRESH_AGE)
   {
    return;
   }
  }
  Cursor channel = getContentResolver().query(ChannelsContract.CHANNELS_URI, new String[] {"link"}, "_id = ?", new String[] {String.valueOf(channelId)}, null);
  // If the row is gone the service still starts, with a null URL extra.
  String link = channel.moveToFirst() ? channel.getString(0) : null;
  channel.close();
  Intent intent = new Intent(this, RssService.class);
  intent.putExtra("CHANNEL_ID", channelId);
  intent.putExtra("URL", link);
  intent.putExtra("YOU_TUBE_FEED", true);
  intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
  startService(intent);
 }

 @Override
 public boolean onCreateOptionsMenu(final Menu menu)
 {
  getSupportMenuInflater().inflate(R.menu.youtube_feed, menu);
  return true;
 }

 @Override
 public boolean onOptionsItemSelected(final MenuItem item)
 {
  if (R.id.refresh == item.getItemId())
  {
   // The menu refresh goes through the subclass's callback, not straight to refresh.
   callback.onRefresh();
   return true;
  }
  return super.onOptionsItemSelected(item);
 }

 @Override
 protected void onListItemClick(final ListView list, final View view, final int position, final long id)
 {
  // CursorAdapter returns its cursor moved to this position, so reading the current row reads the
  // tapped entry.
  Cursor entry = (Cursor) getListAdapter().getItem(position);
  String videoId = entry.getString(entry.getColumnIndexOrThrow("video_id"));
  ActivityLauncher.startIntentActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
 }

 @Override
 protected void onResume()
 {
  super.onResume();
  ActivityTracker.onResume(this);
 }

 @Override
 protected void onPause()
 {
  ActivityTracker.onPause(this);
  super.onPause();
 }

 @Override
 protected void onDestroy()
 {
  // Pairs with registerReceiver in onCreate; changeCursor(null) then closes the entries cursor.
  unregisterReceiver(progressReceiver);
  ((CursorAdapter) getListAdapter()).changeCursor(null);
  ActivityTracker.onDestroy(this);
  super.onDestroy();
 }
}
