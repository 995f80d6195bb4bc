/*
 * Feeds a list view from a Playlist and an optional AudioCache; either can be swapped at any time,
 * which triggers a redraw. getView reuses rows and fills in the title, description and status.
 * describeStatus chooses the status text: the player state for the current row unless playback is
 * stopped, otherwise the cache status label. Rows that are not current get their saved position
 * appended.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row a track of a podcast's playlist (row layout with row_title, row_status and
 * row_description). The current track's row is in bold and tells the playlist's player state;
 * other rows tell their cache status and the position saved for them.
 */
final class PlaylistAdapter extends BaseAdapter
{
 private final Activity activity;
 private final int rowLayout;
 private Playlist playlist;
 private AudioCache cache;

 PlaylistAdapter(final Activity activity, final Playlist playlist, final AudioCache cache, final int rowLayout)
 {
  this.activity = activity;
  this.playlist = playlist;
  this.cache = cache;
  this.rowLayout = rowLayout;
 }

 void setPlaylist(final Playlist playlist)
 {
  this.playlist = playlist;
  notifyDataSetChanged();
 }

 /**
  * Null while the cache service is not bound: rows then show no cache status.
  */
 void setCacheService(final AudioCache cache)
 {
  this.cache = cache;
  notifyDataSetChanged();
 }

 @Override
 public int getCount()
 {
  // A null playlist shows an empty list.
  return (null != playlist) ? playlist.size() : 0;
 }

 /**
  * The track at that playlist index.
  */
 @Override
 public Object getItem(final int position)
 {
  return (null != playlist) ? playlist.getItem(position) : null;
 }

 @Override
 public long getItemId(final int position)
 {
  // Ids are positions, so they shift when the playlist changes.
  return position;
 }

 @Override
 public View getView(final int position, final View convertView, final ViewGroup parent)
 {
  // A recycled row is reused as it is; a new one is inflated with the parent's layout params but
  // not attached to it.
  final View row = (null != convertView) ? convertView : LayoutInflater.from(activity).inflate(rowLayout, parent, false);
  final AudioItem item = (AudioItem) getItem(position);
  final TextView title = (TextView) row.findViewById(R.id.row_title);
  final TextView status = (TextView) row.findViewById(R.id.row_status);
  final TextView description = (TextView) row.findViewById(R.id.row_description);
  if (null == item)
  {
   return row;
  }
  final boolean current = playlist.isCurrentIndex(position);
  // An empty title falls back to the track's uri.
  title.setText((0 < item.getTitle().length()) ? item.getTitle() : item.getUri());
  title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
  description.setText((null != item.getDescription()) ? item.getDescription() : "");
  // A null description hides the field; an empty one keeps the field visible but blank.
  description.setVisibility((null != item.getDescription()) ? View.VISIBLE : View.GONE);
  status.setText(describeStatus(item, current));
  return row;
 }

 private CharSequence describeStatus(final AudioItem item, final boolean current)
 {
  CacheStatus cacheStatus = CacheStatus.NONE;
  int saved = -1;
  if (null != cache)
  {
   cacheStatus = cache.getStatus(item.getUri());
   saved = cache.getProgress(item.getUri());
  }
  CharSequence text = "";
  // Example: the current row shows the paused label while Paused, but while Stopped it shows its
  // cache status like any other row.
  if (current && PlaybackState.Stopped != playlist.getState())
  {
   text = activity.getText(stateLabel(playlist.getState()));
  }
  else if (null != cacheStatus)
  {
   text = cacheStatus.getLabel(activity);
  }
  // A saved position appears only on rows that are not current and only when it is above 0. It
  // follows any label after a space; for example, 65000 ms is shown as 1:05.
  if (!current && saved > 0)
  {
   text = (0 < text.length() ? text + " " : "") + activity.getString(R.string.row_saved_position, FormatUtils.formatMillis(saved));
  }
  return text;
 }

 private static int stateLabel(final PlaybackState state)
 {
  // Every state other than Preparing and Playing maps to the paused label; describeStatus never
  // passes Stopped.
  switch (state)
  {
  case Preparing:
   return R.string.row_state_preparing;
  case Playing:
   return R.string.status_playing;
  default:
   return R.string.status_paused;
  }
 }
}
