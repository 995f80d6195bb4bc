/*
 * Listens to a SlidingPanel's slide-out animation and sets the panel to GONE when it ends, so the
 * hidden panel no longer takes layout space; start and repeat events are ignored.
 */
package com.mivorio.dev5.app197875;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the panel once its slide-out animation has ended.
 */
final class PanelAnimationListener implements Animation.AnimationListener
{
 private final SlidingPanel panel;

 PanelAnimationListener(final SlidingPanel panel)
 {
  this.panel = panel;
 }

 @Override
 public final void onAnimationStart(final Animation animation)
 {
 }

 @Override
 public final void onAnimationEnd(final Animation animation)
 {
  panel.setVisibility(View.GONE);
 }

 @Override
 public final void onAnimationRepeat(final Animation animation)
 {
 }
}
