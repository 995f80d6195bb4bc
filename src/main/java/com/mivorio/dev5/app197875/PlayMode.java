/*
 * Chooses between streaming an episode and downloading it to the cache before playing it.
 */
package com.mivorio.dev5.app197875;

/**
 * How an episode is played when asked: streamed from its URL, or downloaded first and played from
 * the cache. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
 STREAM,
 DOWNLOAD
}
