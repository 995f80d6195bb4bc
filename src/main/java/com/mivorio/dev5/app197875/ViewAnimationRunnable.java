/*
 * Starts an animation on a view when run, holding the view weakly so that a pending runnable does
 * not keep it alive.
 */
package com.mivorio.dev5.app197875;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunnable implements Runnable
{
 private final WeakReference<View> viewRef;
 private final Animation animation;

 public ViewAnimationRunnable(final View view, final Animation animation)
 {
  this.viewRef = new WeakReference<View>(view);
  this.animation = animation;
 }

 @Override
 public final void run()
 {
  View view = viewRef.get();
  // Nothing happens if the view has been collected, the animation is null, or the view is GONE. An
  // INVISIBLE view is still animated.
  if (view != null && animation != null && view.getVisibility() != View.GONE)
  {
   view.startAnimation(animation);
  }
 }
}
