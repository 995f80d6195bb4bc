/*
 * Relays cache status changes for an AudioCacheLoaderReceiver to that receiver's service. Each
 * change is broadcast and then forwarded to the service listener if one is set, the same steps
 * AudioCacheListener takes but reached through the receiver.
 */
package com.mivorio.dev5.app197875;

final class AudioCacheLoaderListener implements CacheListener
{
 final AudioCacheService.AudioCacheLoaderReceiver receiver;

 AudioCacheLoaderListener (final AudioCacheService.AudioCacheLoaderReceiver receiver)
 {
  this.receiver = receiver;
 }

 @Override
 public final void onStatusChanged(final String name, final CacheStatus status)
 {
  receiver.service.broadcastStatusChange(name, status);
  if (null != receiver.service.listener)
  {
   receiver.service.listener.onStatusChanged(name, status);
  }
 }
}
