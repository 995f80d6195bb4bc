/*
 * Runnable that the audio service's handler posts for its position loop; each run calls
 * updatePosition.
 */
package com.mivorio.dev5.app197875;

final class AudioServicePositionRunnable implements Runnable
{
 final AudioService service;

 AudioServicePositionRunnable(final AudioService service)
 {
  this.service = service;
 }

 @Override
 public final void run()
 {
  // Broadcasts the position and runs again a second later while the service plays.
  service.updatePosition();
 }
}
