/*
 * Each constant carries the string resource of its label. The label is resolved against a Context
 * only when getLabel is called.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;

/**
 * State of one cached item: the download states QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED and
 * ERROR, the playback states PLAYING, PAUSED, STOPPED and STREAMING, READY for a known idle item
 * and NONE for an unknown one.
 */
public enum CacheStatus
{
 /**
  * NONE carries 0, which getLabel treats as having no resource and turns into an empty string.
  */
 NONE(0),
 READY(R.string.status_ready),
 QUEUED(R.string.status_queued),
 DOWNLOADING(R.string.status_downloading),
 DOWNLOADED(R.string.status_downloaded),
 CANCELLED(R.string.status_cancelled),
 ERROR(R.string.status_error),
 PLAYING(R.string.status_playing),
 PAUSED(R.string.status_paused),
 STOPPED(R.string.status_stopped),
 STREAMING(R.string.status_streaming);

 /**
  * A string resource id, or 0 for no label.
  */
 private final int labelId;

 private CacheStatus(final int labelId)
 {
  this.labelId = labelId;
 }

 /**
  * The status text shown to the user; NONE has none.
  */
 public CharSequence getLabel(final Context context)
 {
  return 0 != labelId ? context.getText(labelId) : "";
 }
}
