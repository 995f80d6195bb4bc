/*
 * Ad network that does nothing. It reports itself disabled, every load and show call returns false
 * without touching the activity or views, and both layout IDs are 0.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdNetwork extends AdNetwork
{
 @Override
 protected final boolean isEnabled()
 {
  return false;
 }

 @Override
 public final boolean showInterstitial(Activity activity)
 {
  return false;
 }

 @Override
 public final boolean loadAd(Activity activity, ViewGroup adContainer, ScrollDirection scrollDirection)
 {
  return false;
 }

 @Override
 protected final int getLayoutId()
 {
  return 0;
 }

 @Override
 protected final boolean loadAd(Activity activity, View adView)
 {
  return false;
 }

 @Override
 protected final int getSecondaryLayoutId()
 {
  return 0;
 }
}
