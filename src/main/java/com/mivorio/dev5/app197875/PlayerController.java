/*
 * Pairs a prepared MediaPlayer with its track, tells whether a command applies and passes seeks to
 * the player.
 */
package com.mivorio.dev5.app197875;

import android.media.MediaPlayer;

/**
 * The prepared MediaPlayer of one track, with the commands that track allows: a live stream
 * cannot seek.
 */
final class PlayerController
{
 final MediaPlayer player;
 final AudioItem item;

 PlayerController(final MediaPlayer player, final AudioItem item)
 {
  this.player = player;
  this.item = item;
 }

 boolean supportsCommand(final PlayerCommand command)
 {
  // Every command except SEEK_TO is allowed; SEEK_TO is allowed only when the track is not a live
  // stream.
  return PlayerCommand.SEEK_TO != command || !item.isLiveStream();
 }

 void seekTo(final int millis)
 {
  player.seekTo(millis);
 }
}
