/*
 * Lists the app's screens from parallel resource arrays of class names and titles, and launches
 * the one that is tapped. Row icons are loaded lazily. getView queues a request on the shared
 * IconLoader whenever a row shows a new position. Each global layout pass then starts the loader's
 * thread if requests are waiting and no thread is running. Lifecycle steps are reported to
 * ActivityTracker, and the icons are recycled when the screen is destroyed.
 */
package com.mivorio.dev5.app197875;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start screen: one row a screen of the app, with its title and its icon from
 * R.array.activity_000_icons. A tapped row opens its screen through ActivityLauncher.
 */
public class Launcher extends SherlockListActivity
{
 /**
  * Indexed by list position, so its order must match R.array.activity_000_titles.
  */
 private String[] classNames;
 IconLoader iconLoader;

 @Override
 protected void onCreate(final Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  ActivityTracker.onCreate(this);
  classNames = getResources().getStringArray(R.array.activity_000_classes);
  final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
  iconLoader = new IconLoader(new LruDrawableCache(this), this);
  setListAdapter(new ArrayAdapter<String>(this, R.layout.launcher_row, R.id.launcher_title, titles)
  {
   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent)
   {
    View row = super.getView(position, convertView, parent);
    ImageView icon = (ImageView) row.findViewById(R.id.launcher_icon);
    // The tag records which position a recycled row's icon shows. A row reused for another
    // position has its icon cleared and requested again; a rebind of the same position keeps its
    // icon.
    if (!Integer.valueOf(position).equals(icon.getTag()))
    {
     icon.setTag(Integer.valueOf(position));
     icon.setImageDrawable(null);
     requestIcon(position, icon);
    }
    return row;
   }
  });
  getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
  {
   @Override
   public void onGlobalLayout()
   {
    startIconLoader();
   }
  });
 }

 /**
  * Queues the icon of one row; the loader's thread takes the queue after the rows are laid out.
  */
 private void requestIcon(final int position, final ImageView icon)
 {
  IconLoadRequest request = new IconLoadRequest(iconLoader, (byte) 0);
  request.iconIndex = position;
  request.callback = new ImageViewDrawableTarget(icon, position);
  // The request is added under the lock of iconLoader.loader, the Runnable the loader thread runs,
  // because that thread takes requests from the same queue.
  synchronized (iconLoader.loader)
  {
   iconLoader.requests.add(request);
  }
 }

 /**
  * A thread runs once: when the last one has ended, a new one takes the queued requests.
  */
 private void startIconLoader()
 {
  // isEmpty is read without the lock; a request added just after this check is picked up by a
  // later layout pass.
  if (iconLoader.requests.isEmpty())
  {
   return;
  }
  // A Thread cannot be restarted, so a finished one is replaced by a fresh thread on the same
  // loader. Only a NEW thread is started, so a running thread is left alone.
  if (Thread.State.TERMINATED == iconLoader.loaderThread.getState())
  {
   iconLoader.loaderThread = new Thread(iconLoader.loader);
  }
  if (Thread.State.NEW == iconLoader.loaderThread.getState())
  {
   iconLoader.loaderThread.start();
  }
 }

 @Override
 protected void onListItemClick(final ListView list, final View view, final int position, final long id)
 {
  // The screen to open is found by position in classNames and gets the row's shown title.
  ActivityLauncher.launchNamedActivity(this, classNames[position], ((TextView) view.findViewById(R.id.launcher_title)).getText().toString());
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
  ActivityTracker.onDestroy(this);
  iconLoader.recycleIcons();
  super.onDestroy();
 }
}
