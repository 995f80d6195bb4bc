/*
 * Works off IconLoader's request queue. Each request is answered from the drawable cache when
 * possible. Otherwise the icon is read from the typed array of icons, stored in the cache and
 * delivered. Results are always handed back by posting a runnable to IconLoader's handler.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoadRunnable implements Runnable
{
 final IconLoader iconLoader;

 private IconLoadRunnable(final IconLoader iconLoader)
 {
  this.iconLoader = iconLoader;
 }

 IconLoadRunnable(final IconLoader iconLoader, final byte unused)
 {
  this(iconLoader);
 }

 @Override
 public final void run()
 {
  // Locking on this runnable stops two concurrent runs of the same instance from draining the
  // queue together.
  synchronized (this)
  {
   while (iconLoader.requests.size() > 0)
   {
    // Removing from the front serves requests in the order they arrived.
    IconLoadRequest request = iconLoader.requests.remove(0);
    if (null != request)
    {
     // Both checks are needed, because an entry can be present yet yield no drawable;
     // LruDrawableCache, for example, returns null once its context is gone.
     if (iconLoader.drawableCache.containsDrawable(request.iconIndex)
      && null != iconLoader.drawableCache.getDrawable(request.iconIndex))
     {
      iconLoader.handler.post(new DrawableFetchRunnable(IconLoadRunnable.this, request));
     }
     else
     {
      Context context = null;
      if (null != iconLoader.contextRef)
      {
       context = iconLoader.contextRef.get();
      }
      TypedArray icons = null;
      if (null != iconLoader.iconsRef)
      {
       icons = iconLoader.iconsRef.get();
      }
      // The icons array is held weakly and dropped by recycleIcons, so it is obtained again from
      // the context's resources when missing.
      if (null == icons && null != context)
      {
       iconLoader.reloadIcons(context.getResources());
       if (null != iconLoader.iconsRef)
       {
        icons = iconLoader.iconsRef.get();
       }
      }
      // A request is dropped silently when the context or the icons are unavailable, or when its
      // index is negative or at least 0xffffff.
      if (null != context && null != icons && null != request
       && request.iconIndex >= 0
       && request.iconIndex < 0xffffff)
      {
       // Example: with 10 icons, index 10 fails this check and the request gets no answer.
       if (request.iconIndex < icons.length())
       {
        try
        {
         Drawable drawable = icons.getDrawable(request.iconIndex);
         if (null != drawable)
         {
          iconLoader.drawableCache.putDrawable(request.iconIndex, drawable);
          iconLoader.handler.post(new DrawableReadyRunnable(IconLoadRunnable.this, request, drawable));
         }
        }
        catch (Resources.NotFoundException e)
        {
        }
       }
      }
     }
    }
   }
  }
 }
}
