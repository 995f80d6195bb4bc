/*
 * Holds at most one lazily created instance of each ad network in static fields and forwards
 * activity lifecycle events to whichever of them exist. As an ActivityViewCallback, it reacts to a
 * ready ad view by advancing a shared fallback index. It then searches the indexes up to
 * maxFallbackIndex for a network to take the view over, and onAction resets that index. All state
 * is static, so every instance of the manager shares the same index and the same networks. With
 * the constants as set, leadBoltEnabled is false and the search finds no network.
 */
package com.mivorio.dev5.app197875;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements ActivityViewCallback
{
 /**
  * Each network field stays null until some code creates it. The notify methods skip null fields,
  * so only networks that exist receive events.
  */
 private static FourthAdNetwork fourthAdNetwork = null;
 private static FirstAdNetwork firstAdNetwork = null;
 private static FifteenthAdNetwork fifteenthAdNetwork = null;
 private static TenthAdNetwork tenthAdNetwork = null;
 private static EighthAdNetwork eighthAdNetwork = null;
 private static TwelfthAdNetwork twelfthAdNetwork = null;
 private static LeadBoltAdNetwork leadBoltAdNetwork = null;
 private static NinthAdNetwork ninthAdNetwork = null;
 private static SixthAdNetwork sixthAdNetwork = null;
 private static SecondAdNetwork secondAdNetwork = null;
 private static ThirteenthAdNetwork thirteenthAdNetwork = null;
 private static FourteenthAdNetwork fourteenthAdNetwork = null;
 private static FifthAdNetwork fifthAdNetwork = null;
 private static ThirdAdNetwork thirdAdNetwork = null;
 private static NoOpAdNetwork noOpAdNetwork = null;
 /**
  * Compares a constant with itself, so it evaluates to false, and the three indexes below all
  * resolve to -1.
  */
 private static final boolean leadBoltEnabled = (-1 != -1);
 /**
  * Position of a network in the fallback order, or -1 when it takes no part; both branches here
  * yield -1.
  */
 private static int networkIndex22 = (leadBoltEnabled ? -1 : -1);
 /**
  * Like networkIndex22: 0 when leadBoltEnabled is true, -1 otherwise.
  */
 private static int networkIndex12 = (leadBoltEnabled ? 0 : -1);
 /**
  * The loop index at which onViewReady picks LeadBoltAdNetwork. With leadBoltEnabled false it is
  * -1, and no loop index can match it.
  */
 private static int leadBoltIndex = (leadBoltEnabled ? 1 : -1);
 /**
  * The last index tried by onViewReady, shared across calls. onViewReady starts each search one
  * above it, and onAction puts it back to 0.
  */
 private static int currentFallbackIndex = 0;
 /**
  * True when any of the three indexes is non-negative; with all three at -1 it is false.
  */
 private static boolean fallbackEnabled = (networkIndex22 >= 0 || networkIndex12 >= 0 || leadBoltIndex >= 0);
 /**
  * Inclusive upper bound of the fallback search. With leadBoltIndex at -1 this is max(-1, 9) = 9,
  * and if enabled it is max(1, 9) = 9 as well.
  */
 private static final int maxFallbackIndex = Math.max(
         leadBoltIndex,
         9);

 /**
  * Passes the activity to every network that has been created.
  *
  * @param activity the activity container of the ad view.
  */
 static void notifyActivityPrepared(Activity activity)
 {
  // Networks are notified in a fixed order, with LeadBoltAdNetwork seventh and NoOpAdNetwork
  // eleventh. The resume and pause methods below keep the same order.
  if (firstAdNetwork != null) firstAdNetwork.onActivityPrepared(activity);
  if (secondAdNetwork != null) secondAdNetwork.onActivityPrepared(activity);
  if (thirdAdNetwork != null) thirdAdNetwork.onActivityPrepared(activity);
  if (fourthAdNetwork != null) fourthAdNetwork.onActivityPrepared(activity);
  if (fifthAdNetwork != null) fifthAdNetwork.onActivityPrepared(activity);
  if (sixthAdNetwork != null) sixthAdNetwork.onActivityPrepared(activity);
  if (leadBoltAdNetwork != null) leadBoltAdNetwork.onActivityPrepared(activity);
  if (eighthAdNetwork != null) eighthAdNetwork.onActivityPrepared(activity);
  if (ninthAdNetwork != null) ninthAdNetwork.onActivityPrepared(activity);
  if (tenthAdNetwork != null) tenthAdNetwork.onActivityPrepared(activity);
  if (noOpAdNetwork != null) noOpAdNetwork.onActivityPrepared(activity);
  if (twelfthAdNetwork != null) twelfthAdNetwork.onActivityPrepared(activity);
  if (thirteenthAdNetwork != null) thirteenthAdNetwork.onActivityPrepared(activity);
  if (fourteenthAdNetwork != null) fourteenthAdNetwork.onActivityPrepared(activity);
  if (fifteenthAdNetwork != null) fifteenthAdNetwork.onActivityPrepared(activity);
 }

 /**
  * Only reads each created network; no network method is called.
  */
 static void touchNetworks()
 {
  if (firstAdNetwork != null) firstAdNetwork.getClass();
  if (secondAdNetwork != null) secondAdNetwork.getClass();
  if (thirdAdNetwork != null) thirdAdNetwork.getClass();
  if (fourthAdNetwork != null) fourthAdNetwork.getClass();
  if (fifthAdNetwork != null) fifthAdNetwork.getClass();
  if (sixthAdNetwork != null) sixthAdNetwork.getClass();
  if (leadBoltAdNetwork != null) leadBoltAdNetwork.getClass();
  if (eighthAdNetwork != null) eighthAdNetwork.getClass();
  if (ninthAdNetwork != null) ninthAdNetwork.getClass();
  if (tenthAdNetwork != null) tenthAdNetwork.getClass();
  if (noOpAdNetwork != null) noOpAdNetwork.getClass();
  if (twelfthAdNetwork != null) twelfthAdNetwork.getClass();
  if (thirteenthAdNetwork != null) thirteenthAdNetwork.getClass();
  if (fourteenthAdNetwork != null) fourteenthAdNetwork.getClass();
  if (fifteenthAdNetwork != null) fifteenthAdNetwork.getClass();
 }

 /**
  * Passes the resumed activity to every network that has been created.
  */
 static void notifyActivityResumed(Activity activity)
 {
  if (firstAdNetwork != null) firstAdNetwork.onActivityResumed(activity);
  if (secondAdNetwork != null) secondAdNetwork.onActivityResumed(activity);
  if (thirdAdNetwork != null) thirdAdNetwork.onActivityResumed(activity);
  if (fourthAdNetwork != null) fourthAdNetwork.onActivityResumed(activity);
  if (fifthAdNetwork != null) fifthAdNetwork.onActivityResumed(activity);
  if (sixthAdNetwork != null) sixthAdNetwork.onActivityResumed(activity);
  if (leadBoltAdNetwork != null) leadBoltAdNetwork.onActivityResumed(activity);
  if (eighthAdNetwork != null) eighthAdNetwork.onActivityResumed(activity);
  if (ninthAdNetwork != null) ninthAdNetwork.onActivityResumed(activity);
  if (tenthAdNetwork != null) tenthAdNetwork.onActivityResumed(activity);
  if (noOpAdNetwork != null) noOpAdNetwork.onActivityResumed(activity);
  if (twelfthAdNetwork != null) twelfthAdNetwork.onActivityResumed(activity);
  if (thirteenthAdNetwork != null) thirteenthAdNetwork.onActivityResumed(activity);
  if (fourteenthAdNetwork != null) fourteenthAdNetwork.onActivityResumed(activity);
  if (fifteenthAdNetwork != null) fifteenthAdNetwork.onActivityResumed(activity);
 }

 /**
  * Only reads each created network again; no network method is called.
  */
 static void touchNetworksAgain()
 {
  if (firstAdNetwork != null) firstAdNetwork.getClass();
  if (secondAdNetwork != null) secondAdNetwork.getClass();
  if (thirdAdNetwork != null) thirdAdNetwork.getClass();
  if (fourthAdNetwork != null) fourthAdNetwork.getClass();
  if (fifthAdNetwork != null) fifthAdNetwork.getClass();
  if (sixthAdNetwork != null) sixthAdNetwork.getClass();
  if (leadBoltAdNetwork != null) leadBoltAdNetwork.getClass();
  if (eighthAdNetwork != null) eighthAdNetwork.getClass();
  if (ninthAdNetwork != null) ninthAdNetwork.getClass();
  if (tenthAdNetwork != null) tenthAdNetwork.getClass();
  if (noOpAdNetwork != null) noOpAdNetwork.getClass();
  if (twelfthAdNetwork != null) twelfthAdNetwork.getClass();
  if (thirteenthAdNetwork != null) thirteenthAdNetwork.getClass();
  if (fourteenthAdNetwork != null) fourteenthAdNetwork.getClass();
  if (fifteenthAdNetwork != null) fifteenthAdNetwork.getClass();
 }

 /**
  * Passes the paused activity to every network that has been created.
  */
 static void notifyActivityPaused(Activity activity)
 {
  if (firstAdNetwork != null) firstAdNetwork.onActivityPaused(activity);
  if (secondAdNetwork != null) secondAdNetwork.onActivityPaused(activity);
  if (thirdAdNetwork != null) thirdAdNetwork.onActivityPaused(activity);
  if (fourthAdNetwork != null) fourthAdNetwork.onActivityPaused(activity);
  if (fifthAdNetwork != null) fifthAdNetwork.onActivityPaused(activity);
  if (sixthAdNetwork != null) sixthAdNetwork.onActivityPaused(activity);
  if (leadBoltAdNetwork != null) leadBoltAdNetwork.onActivityPaused(activity);
  if (eighthAdNetwork != null) eighthAdNetwork.onActivityPaused(activity);
  if (ninthAdNetwork != null) ninthAdNetwork.onActivityPaused(activity);
  if (tenthAdNetwork != null) tenthAdNetwork.onActivityPaused(activity);
  if (noOpAdNetwork != null) noOpAdNetwork.onActivityPaused(activity);
  if (twelfthAdNetwork != null) twelfthAdNetwork.onActivityPaused(activity);
  if (thirteenthAdNetwork != null) thirteenthAdNetwork.onActivityPaused(activity);
  if (fourteenthAdNetwork != null) fourteenthAdNetwork.onActivityPaused(activity);
  if (fifteenthAdNetwork != null) fifteenthAdNetwork.onActivityPaused(activity);
 }

 static void notifyActivityDestroyed()
 {
 }

 /**
  * Resets the fallback index so that the next fallback search starts again from the first index.
  */
 @Override
 public final void onAction()
 {
  currentFallbackIndex = 0;
 }

 /**
  * Replaces a ready ad view with the layout of the next fallback network and loads an ad into it.
  * Example with leadBoltEnabled true and currentFallbackIndex 0: the index rises to 1 and the loop
  * starts at 1. Index 1 matches leadBoltIndex, so LeadBoltAdNetwork is picked, and it is created
  * on first use. With leadBoltEnabled false, the index still rises but no network is picked and
  * nothing else happens.
  */
 @Override
 public final void onViewReady(Activity activity, View adView)
 {
  // A null view leaves nothing to replace, so the call returns before the fallback index moves.
  if (adView == null)
   return;
  AdNetwork adFallbackNetwork = null;
  // Incrementing first makes the search skip the index used last time. Repeated calls therefore
  // walk forward through the order instead of retrying the same network.
  currentFallbackIndex++;
  // The bound is inclusive. Once currentFallbackIndex passes 9, the loop body no longer runs and
  // every later call finds nothing until onAction resets it.
  for (int fallbackIndex = currentFallbackIndex; fallbackIndex <= maxFallbackIndex; ++fallbackIndex)
  {
   if (leadBoltEnabled && fallbackIndex == leadBoltIndex)
   {
    // Records the chosen index so that the next call resumes after it.
    currentFallbackIndex = fallbackIndex;
    if (leadBoltAdNetwork == null) leadBoltAdNetwork = new LeadBoltAdNetwork();
    adFallbackNetwork = leadBoltAdNetwork;
    break;
   }
  }
  if (adFallbackNetwork != null)
  {
   // The chosen network reports back to this manager and is marked as a fallback before it loads.
   adFallbackNetwork.listener = this;
   adFallbackNetwork.isFallback = true;
  }
  if (null != adFallbackNetwork)
  {
   // ViewReplacer.replaceView swaps in the network's layout. A null result means no ad is loaded.
   View replacementView = ViewReplacer.replaceView(adView, adFallbackNetwork.getLayoutId());
   if (null != replacementView)
   {
    adFallbackNetwork.loadAd(activity, replacementView);
   }
  }
 }
}
