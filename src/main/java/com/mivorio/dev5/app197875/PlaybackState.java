/*
 * Player states; renaming a constant breaks reading the broadcast text back.
 */
package com.mivorio.dev5.app197875;

/**
 * State of the player. The constant names are sent as text in the STATE_CHANGED broadcast and read
 * back with valueOf.
 */
public enum PlaybackState
{
 Preparing,
 Playing,
 Paused,
 Stopped
}
