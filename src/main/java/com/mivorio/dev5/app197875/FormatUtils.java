/*
 * Turns durations and byte counts into display text: millisecond and second counts become m:ss, or
 * h:mm:ss from one hour on, and byte sizes go through Android's Formatter into format strings that
 * the caller supplies.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Times as m:ss (h:mm:ss from an hour on) and byte counts for the screens' texts.
 */
public final class FormatUtils
{
 private FormatUtils()
 {
 }

 public static String formatMillis(final int millis)
 {
  // Integer division drops the sub-second part, so 59999 ms shows as 0:59.
  return formatSeconds(millis / 1000);
 }

 public static String formatSeconds(final int seconds)
 {
  // Example: 3725 s gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05, while 125 s gives
  // 2:05.
  int hours = seconds / 3600;
  int minutes = (seconds / 60) % 60;
  int secs = seconds % 60;
  if (hours > 0)
  {
   return String.format("%d:%02d:%02d", hours, minutes, secs);
  }
  return String.format("%d:%02d", minutes, secs);
 }

 /**
  * Fills the two %s of format with the sizes done and total.
  */
 public static String formatProgress(final Context context, final long done, final long total, final String format)
 {
  return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
 }

 /**
  * Fills the %s of format with the size done, for a download of unknown length.
  */
 public static String formatBytes(final Context context, final long done, final String format)
 {
  return String.format(format, Formatter.formatFileSize(context, done));
 }

 /**
  * Kilobytes, so that a progress bar's int holds any file's size.
  */
 public static int scaleBytes(final long bytes)
 {
  // Truncates toward zero, so 1023 bytes gives 0 and 2048 gives 2.
  return (int) (bytes / 1024);
 }
}
