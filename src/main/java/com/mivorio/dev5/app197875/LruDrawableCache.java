/*
 * Implements DrawableCache on top of Picasso's LruCache, keyed by the icon index as a decimal
 * string. Drawables are stored as bitmaps and wrapped in a new BitmapDrawable on each read. That
 * wrapping needs the context's resources, and the context is held only weakly.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache
{
 private final LruCache cache;
 private WeakReference<Context> contextRef = null;

 public LruDrawableCache (final Context context)
 {
  this.cache = new LruCache(context);
  this.contextRef = new WeakReference<Context>(context);
 }

 @Override
 public final Drawable getDrawable(final int iconIndex)
 {
  Bitmap bitmap = cache.get(Integer.toString(iconIndex));
  Resources resources = null;
  if (null != contextRef)
  {
   Context context = contextRef.get();
   if (null != context)
   {
    resources = context.getResources();
   }
  }
  // Once the context has been collected, a cached bitmap still yields null here, even though
  // containsDrawable reports true.
  if (null != bitmap && null != resources)
  {
   return new BitmapDrawable(resources, bitmap);
  }
  else
  {
   return null;
  }
 }

 @Override
 public final void putDrawable(final int iconIndex, final Drawable drawable)
 {
  final Bitmap bitmap;
  // A bitmap drawable supplies its bitmap directly. Any other drawable is rendered into a new
  // ARGB_8888 bitmap at its intrinsic size.
  if (drawable instanceof BitmapDrawable)
  {
   bitmap = ((BitmapDrawable)drawable).getBitmap();
  }
  else
  {
   int width = drawable.getIntrinsicWidth();
   // Some drawables, such as plain colours, report -1 as their intrinsic size. Clamping to 1 keeps
   // createBitmap from being given a zero or negative size.
   if (width <= 0)
   {
    width = 1;
   }
   int height = drawable.getIntrinsicHeight();
   if (height <= 0)
   {
    height = 1;
   }
   bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
   Canvas canvas = new Canvas(bitmap);
   // The drawable is bounded to the whole canvas before it is drawn, for example 48 by 48 for a 48
   // by 48 icon.
   drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
   drawable.draw(canvas);
  }
  if (null != bitmap)
  {
   cache.set(Integer.toString(iconIndex), bitmap);
  }
 }

 @Override
 public final boolean containsDrawable(final int iconIndex)
 {
  Bitmap bitmap = cache.get(Integer.toString(iconIndex));
  return (null != bitmap);
 }
}
