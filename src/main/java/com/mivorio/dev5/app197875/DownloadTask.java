/*
 * HttpDownloader reads cancelled and reports bytes through onProgress, which throttles with
 * elapsedRealtime before handing the figures to FileDownloader.
 */
package com.mivorio.dev5.app197875;

import android.os.SystemClock;

/**
 * One download of FileDownloader: the cancel flag HttpDownloader polls, and the relay of its
 * progress to FileDownloader's PROGRESS broadcast (at most every half second, and at the end).
 */
final class DownloadTask
{
 private static final long PROGRESS_INTERVAL_MS = 500;

 final FileDownloader downloader;
 final String sourceUri;
 /**
  * volatile, so a cancel set on another thread is seen by the download loop.
  */
 volatile boolean cancelled;
 /**
  * Starting one interval back lets the first call broadcast, since now minus -500 is at least 500.
  */
 private long lastProgressTime = -PROGRESS_INTERVAL_MS;

 DownloadTask(final FileDownloader downloader, final String sourceUri)
 {
  this.downloader = downloader;
  this.sourceUri = sourceUri;
 }

 /**
  * total is 0 when the length is unknown.
  */
 final void onProgress(final long bytes, final long total)
 {
  final long now = SystemClock.elapsedRealtime();
  // For example, 300 ms after the last broadcast with bytes equal to total, the second clause
  // still sends it; with total 0 only the timer applies.
  if (now - lastProgressTime >= PROGRESS_INTERVAL_MS || (total > 0 && bytes >= total))
  {
   lastProgressTime = now;
   downloader.broadcastProgress(sourceUri, bytes, total);
  }
 }
}
