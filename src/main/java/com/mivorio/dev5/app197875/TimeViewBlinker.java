/*
 * Runs a screen-supplied Runnable on the main thread every 500 ms, whatever thread calls in.
 * repeat calls the blinker and reposts itself, and only removeCallbacks ends the loop.
 */
package com.mivorio.dev5.app197875;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a screen's time view while playback is paused: showPaused runs the screen's blinker
 * every half second on the main thread, showLoading stops it (the screen then shows the view).
 */
final class TimeViewBlinker
{
 private static final long BLINK_INTERVAL_MS = 500;

 private final Runnable blinker;
 private final Handler handler = new Handler(Looper.getMainLooper());
 private final Runnable repeat = new Runnable()
 {
  @Override
  public void run()
  {
   blinker.run();
   handler.postDelayed(this, BLINK_INTERVAL_MS);
  }
 };

 TimeViewBlinker(final Runnable blinker)
 {
  this.blinker = blinker;
 }

 void showPaused()
 {
  // Removing first keeps repeated showPaused calls from starting a second loop; the first blink
  // comes half a second later.
  handler.removeCallbacks(repeat);
  handler.postDelayed(repeat, BLINK_INTERVAL_MS);
 }

 void showLoading()
 {
  handler.removeCallbacks(repeat);
 }
}
