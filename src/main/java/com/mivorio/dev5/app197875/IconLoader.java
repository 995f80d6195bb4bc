/*
 * Loads icon drawables by index from a resource array of icons. Requests are queued in requests
 * and worked off by the IconLoadRunnable given to loaderThread, which consults drawableCache and
 * posts results through handler. The context and the typed array are held weakly, and the array
 * can be recycled and obtained again.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader
{
 /**
  * Built with the no-argument constructor, so it is bound to the looper of the thread that
  * constructs IconLoader, and results are delivered on that thread.
  */
 final Handler handler = new Handler();
 final IconLoadRunnable loader = new IconLoadRunnable(this, (byte) 0);
 final DrawableCache drawableCache;
 final ArrayList<IconLoadRequest> requests;
 WeakReference<Context> contextRef = null;
 WeakReference<TypedArray> iconsRef = null;
 private int iconsResId = 0;

 /**
  * The thread is created here but not started.
  */
 Thread loaderThread = new Thread(loader);

 IconLoader (final DrawableCache drawableCache, final Context context)
 {
  this.drawableCache = drawableCache;
  this.requests = new ArrayList<IconLoadRequest>();
  iconsResId = R.array.activity_000_icons;
  // A weak reference, so the loader does not keep the context alive.
  contextRef = new WeakReference<Context>(context);
  Resources resources = context.getResources();
  if (null != resources)
  {
   iconsRef = new WeakReference<TypedArray>(resources.obtainTypedArray(R.array.activity_000_icons));
  }
 }

 public final void recycleIcons()
 {
  if(null != iconsRef)
  {
   TypedArray typedArray = iconsRef.get();
   if (null != typedArray)
   {
    typedArray.recycle();
   }
   // A recycled array can't be read: the loader obtains a new one.
   iconsRef = null;
  }
 }

 public final void reloadIcons(final Resources resources)
 {
  recycleIcons();
  if (null != resources)
  {
   iconsRef = new WeakReference<TypedArray>(resources.obtainTypedArray(iconsResId));
  }
 }
}
