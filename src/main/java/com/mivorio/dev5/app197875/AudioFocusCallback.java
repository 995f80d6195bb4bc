/*
 * Receives audio focus changes; the flag passed to onFocusLost tells whether playback may go on at
 * lower volume.
 */
package com.mivorio.dev5.app197875;

public interface AudioFocusCallback
{
 public void onFocusGained();
 public void onFocusLost(boolean canDuck);
}
