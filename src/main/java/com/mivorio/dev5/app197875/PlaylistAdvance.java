/*
 * Tells moveToNext whether a track finished, which lets ONE_TRACK repeat it.
 */
package com.mivorio.dev5.app197875;

/**
 * Why a playlist moves to another track: the user asked, or the last track came to its end.
 */
public enum PlaylistAdvance
{
 MANUAL,
 COMPLETED
}
