/*
 * Gives YoutubeFeedScreen the youtube74422 title and feed resource ids, and a Youtube74422Callback
 * for the refresh menu item.
 */
package com.mivorio.dev5.app197875;

/**
 * The feed screen of YouTube channel 74422 (title and feed URL in its resources).
 */
public class Youtube74422 extends YoutubeFeedScreen
{
 public Youtube74422()
 {
  super(R.string.youtube74422_title, R.string.youtube74422_feed);
 }

 @Override
 RefreshCallback createRefreshCallback()
 {
  return new Youtube74422Callback(this);
 }
}
