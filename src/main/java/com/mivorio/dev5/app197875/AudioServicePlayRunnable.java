/*
 * Wraps a call to AudioService.play for one named item as a Runnable, so the play request can be
 * queued and run later.
 */
package com.mivorio.dev5.app197875;

final class AudioServicePlayRunnable implements Runnable
{
 final AudioService service;
 final String name;

 AudioServicePlayRunnable (final AudioService service, final String name)
 {
  this.service = service;
  this.name = name;
 }

 @Override
 public final void run()
 {
  service.play(name);
 }
}
