/*
 * Gives YoutubeFeedScreen the youtube21800 title and feed resource ids, and a Youtube21800Callback
 * for the refresh menu item.
 */
package com.mivorio.dev5.app197875;

/**
 * The feed screen of YouTube channel 21800 (title and feed URL in its resources).
 */
public class Youtube21800 extends YoutubeFeedScreen
{
 public Youtube21800()
 {
  super(R.string.youtube21800_title, R.string.youtube21800_feed);
 }

 @Override
 RefreshCallback createRefreshCallback()
 {
  return new Youtube21800Callback(this);
 }
}
