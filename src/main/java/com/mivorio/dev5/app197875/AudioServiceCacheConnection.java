/*
 * Keeps AudioService.cache set while the cache service is bound and null otherwise, so playItem
 * chooses the cached file or the stream.
 */
package com.mivorio.dev5.app197875;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the audio service the download cache, so a downloaded track plays from its file.
 */
final class AudioServiceCacheConnection implements ServiceConnection
{
 final AudioService service;

 AudioServiceCacheConnection(final AudioService service)
 {
  this.service = service;
 }

 @Override
 public final void onServiceConnected(final ComponentName name, final IBinder binder)
 {
  service.cache = (AudioCache) ((ServiceBinder) binder).getService();
 }

 @Override
 public final void onServiceDisconnected(final ComponentName name)
 {
  service.cache = null;
 }
}
