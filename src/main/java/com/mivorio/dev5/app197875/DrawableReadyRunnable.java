/*
 * Hands a freshly decoded drawable to the request's callback. IconLoadRunnable posts this runnable
 * to the loader's handler, so the callback runs on the handler's thread rather than the loader
 * thread.
 */
package com.mivorio.dev5.app197875;

import android.graphics.drawable.Drawable;

final class DrawableReadyRunnable implements Runnable
{
 final IconLoadRunnable loader;
 final IconLoadRequest request;
 final Drawable drawable;

 DrawableReadyRunnable (final IconLoadRunnable loader,
       final IconLoadRequest request,
       final Drawable drawable)
 {
  this.loader = loader;
  this.request = request;
  this.drawable = drawable;
 }

 @Override
 public final void run()
 {
  if (null != request.callback)
  {
   request.callback.onDrawableLoaded(drawable);
  }
 }
}
