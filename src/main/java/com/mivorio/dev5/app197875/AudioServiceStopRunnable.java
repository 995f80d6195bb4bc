/*
 * Wraps a call to AudioService.stop for one named item as a Runnable, so the stop request can be
 * queued and run later.
 */
package com.mivorio.dev5.app197875;

final class AudioServiceStopRunnable implements Runnable
{
 final AudioService service;
 final String name;

 AudioServiceStopRunnable (final AudioService service, final String name)
 {
  this.service = service;
  this.name = name;
 }

 @Override
 public final void run()
 {
  service.stop(name);
 }
}
