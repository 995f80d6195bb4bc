/*
 * Base for the app's ad networks. Every check here answers false, so a network reports itself
 * disabled and says nothing was loaded or shown. The layout ids are 0, and the lifecycle hooks
 * called per screen do nothing. A subclass overrides the parts it supports.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in: the base of the app's ad networks. No ad service is rebuilt: a network loads and shows
 * nothing, its layout ids are 0 and the activity lifecycle hooks do nothing.
 */
public abstract class AdNetwork
{
 ActivityViewCallback listener;
 boolean isFallback;

 protected boolean isEnabled()
 {
  return false;
 }

 public boolean showInterstitial(final Activity activity)
 {
  return false;
 }

 public boolean loadAd(final Activity activity, final ViewGroup adContainer, final ScrollDirection scrollDirection)
 {
  return false;
 }

 protected int getLayoutId()
 {
  // 0 is never a valid Android resource id, so this means "no layout".
  return 0;
 }

 protected boolean loadAd(final Activity activity, final View adView)
 {
  return false;
 }

 protected int getSecondaryLayoutId()
 {
  return 0;
 }

 void onActivityPrepared(final Activity activity)
 {
 }

 void onActivityResumed(final Activity activity)
 {
 }

 void onActivityPaused(final Activity activity)
 {
 }
}
