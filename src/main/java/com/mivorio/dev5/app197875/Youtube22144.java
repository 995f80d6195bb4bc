/*
 * Gives YoutubeFeedScreen the youtube22144 title and feed resource ids, and a Youtube22144Callback
 * for the refresh menu item.
 */
package com.mivorio.dev5.app197875;

/**
 * The feed screen of YouTube channel 22144 (title and feed URL in its resources).
 */
public class Youtube22144 extends YoutubeFeedScreen
{
 public Youtube22144()
 {
  super(R.string.youtube22144_title, R.string.youtube22144_feed);
 }

 @Override
 RefreshCallback createRefreshCallback()
 {
  return new Youtube22144Callback(this);
 }
}
