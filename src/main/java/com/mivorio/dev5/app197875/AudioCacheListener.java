/*
 * Relays cache status changes to AudioCacheService. Each change is broadcast first and then passed
 * to the service's own listener.
 */
package com.mivorio.dev5.app197875;

final class AudioCacheListener implements CacheListener
{
 final AudioCacheService service;

 AudioCacheListener (final AudioCacheService service)
 {
  this.service = service;
 }

 @Override
 public final void onStatusChanged(final String name, final CacheStatus status)
 {
  service.broadcastStatusChange(name, status);
  // The service listener is optional; when it is null, only the broadcast happens.
  if (null != service.listener)
  {
   service.listener.onStatusChanged(name, status);
  }
 }
}
