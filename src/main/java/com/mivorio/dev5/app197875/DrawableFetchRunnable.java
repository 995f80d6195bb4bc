/*
 * Delivers an icon that is already in the drawable cache. When run on the loader's handler, it
 * reads the drawable for the request's index and passes it to the request's callback.
 */
package com.mivorio.dev5.app197875;

import android.graphics.drawable.Drawable;

final class DrawableFetchRunnable implements Runnable
{
 final IconLoadRunnable loader;
 final IconLoadRequest request;

 DrawableFetchRunnable (final IconLoadRunnable loader, final IconLoadRequest request)
 {
  this.loader = loader;
  this.request = request;
 }

 @Override
 public final void run()
 {
  if (null != request.callback)
  {
   Drawable drawable = loader.iconLoader.drawableCache.getDrawable(request.iconIndex);
   // The cache can return null here even after reporting the entry as present, and in that case
   // the callback is skipped.
   if (null != drawable)
   {
    request.callback.onDrawableLoaded(drawable);
   }
  }
 }
}
