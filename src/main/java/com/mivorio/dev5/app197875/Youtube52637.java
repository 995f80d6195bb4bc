/*
 * Gives YoutubeFeedScreen the youtube52637 title and feed resource ids, and a Youtube52637Callback
 * for the refresh menu item.
 */
package com.mivorio.dev5.app197875;

/**
 * The feed screen of YouTube channel 52637 (title and feed URL in its resources).
 */
public class Youtube52637 extends YoutubeFeedScreen
{
 public Youtube52637()
 {
  super(R.string.youtube52637_title, R.string.youtube52637_feed);
 }

 @Override
 RefreshCallback createRefreshCallback()
 {
  return new Youtube52637Callback(this);
 }
}
