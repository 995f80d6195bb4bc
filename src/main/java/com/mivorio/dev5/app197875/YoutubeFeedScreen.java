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
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CursorAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

/**
 * What the four YouTube feed screens share. A screen keeps its channel's row (title and feed URL
 * from its resources) in the YouTube feed provider, lists the channel's entries newest first,
 * refreshes them through RssService, shows a progress bar from FEED_STARTING to FEED_PROCESSED
 * and opens a tapped entry's video.
 */
final class YoutubeFeedScreen extends BroadcastReceiver
{
 private static final String FEED_STARTING = "com.mivorio.dev5.app197875.intent.action.FEED_STARTING";
 private static final String FEED_PROCESSED = "com.mivorio.dev5.app197875.intent.action.FEED_PROCESSED";
 /**
  * Unless forced, a channel refreshed less than this long ago is not refreshed again.
  */
 private static final long REFRESH_AGE = DateUtils.HOUR_IN_MILLIS;

 private final SherlockListActivity activity;
 private final int titleId;
 private final int feedId;
 private RefreshCallback callback = null;
 private long channelId = -1;

 YoutubeFeedScreen(final SherlockListActivity activity, final int titleId, final int feedId)
 {
  this.activity = activity;
  this.titleId = titleId;
  this.feedId = feedId;
 }

 final void onCreate(final RefreshCallback refreshCallback)
 {
  ActivityTracker.onCreate(activity);
  callback = refreshCallback;
  activity.setContentView(R.layout.youtube_feed);
  String title = activity.getString(titleId);
  activity.setTitle(title);
  ContentResolver resolver = activity.getContentResolver();
  Cursor channel = resolver.query(ChannelsContract.CHANNELS_URI, new String[] {"_id"}, "title = ?", new String[] {title}, null);
  if (channel.moveToFirst())
  {
   channelId = channel.getLong(0);
  }
  else
  {
   ContentValues values = new ContentValues();
   values.put("title", title);
   values.put("link", activity.getString(feedId));
   channelId = ContentUris.parseId(resolver.insert(ChannelsContract.CHANNELS_URI, values));
  }
  channel.close();
  Cursor entries = resolver.query(EntriesContract.ENTRIES_LIST_URI, new String[] {"_id", "title", "description", "pubdate", "thumb", "video_id"}, "channel_id = ?", new String[] {String.valueOf(channelId)}, null);
  activity.setListAdapter(new FeedCursorAdapter(activity, entries, activity.getListView(), R.layout.youtube_feed_row));
  IntentFilter filter = new IntentFilter(FEED_STARTING);
  filter.addAction(FEED_PROCESSED);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  activity.registerReceiver(this, filter);
  refresh(false);
 }

 /**
  * Starts RssService on the channel's link, the entries it no longer lists to be removed.
  */
 final void refresh(final boolean force)
 {
  if (!force)
  {
   Date refreshed = DateFormatter.parse(activity.getSharedPreferences("com.mivorio.dev5.app197875.RssRefreshDates", 0).getString(String.valueOf(channelId), null));
   if (null != refreshed && System.currentTimeMillis() - refreshed.getTime() < REFRESH_AGE)
   {
    return;
   }
  }
  Cursor channel = activity.getContentResolver().query(ChannelsContract.CHANNELS_URI, new String[] {"link"}, "_id = ?", new String[] {String.valueOf(channelId)}, null);
  String link = channel.moveToFirst() ? channel.getString(0) : null;
  channel.close();
  Intent intent = new Intent(activity, RssService.class);
  intent.putExtra("CHANNEL_ID", channelId);
  intent.putExtra("URL", link);
  intent.putExtra("YOU_TUBE_FEED", true);
  intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
  activity.startService(intent);
 }

 @Override
 public final void onReceive(final Context context, final Intent intent)
 {
  activity.findViewById(R.id.feed_progress).setVisibility(FEED_STARTING.equals(intent.getAction()) ? View.VISIBLE : View.GONE);
 }

 final boolean onCreateOptionsMenu(final Menu menu)
 {
  activity.getSupportMenuInflater().inflate(R.menu.youtube_feed, menu);
  return true;
 }

 final boolean onOptionsItemSelected(final MenuItem item)
 {
  if (R.id.refresh == item.getItemId())
  {
   callback.onRefresh();
   return true;
  }
  return false;
 }

 final void openEntry(final int position)
 {
  Cursor entry = (Cursor) activity.getListAdapter().getItem(position);
  String videoId = entry.getString(entry.getColumnIndexOrThrow("video_id"));
  ActivityLauncher.startIntentActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
 }

 final void onDestroy()
 {
  activity.unregisterReceiver(this);
  ((CursorAdapter) activity.getListAdapter()).changeCursor(null);
  ActivityTracker.onDestroy(activity);
 }
}
