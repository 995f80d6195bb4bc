package com.mivorio.dev5.app197875;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The feed screen of YouTube channel 22144 (title and feed URL in its resources).
 */
public class Youtube22144 extends SherlockListActivity
{
 private final YoutubeFeedScreen screen = new YoutubeFeedScreen(this, R.string.youtube22144_title, R.string.youtube22144_feed);

 @Override
 protected void onCreate(final Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  screen.onCreate(new Youtube22144Callback(this));
 }

 @Override
 public boolean onCreateOptionsMenu(final Menu menu)
 {
  return screen.onCreateOptionsMenu(menu);
 }

 @Override
 public boolean onOptionsItemSelected(final MenuItem item)
 {
  return screen.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
 }

 @Override
 protected void onListItemClick(final ListView list, final View view, final int position, final long id)
 {
  screen.openEntry(position);
 }

 @Override
 protected void onResume()
 {
  super.onResume();
  ActivityTracker.onResume(this);
 }

 @Override
 protected void onDestroy()
 {
  screen.onDestroy();
  super.onDestroy();
 }

 void refresh(final boolean force)
 {
  screen.refresh(force);
 }
}
