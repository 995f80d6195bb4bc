/*
 * Three repeat settings, which PlaylistCache saves by name and reads back with valueOf.
 */
package com.mivorio.dev5.app197875;

/**
 * What happens when a track ends: stop at the end of the playlist, repeat the track, or start the
 * playlist again.
 */
public enum RepeatMode
{
 OFF,
 ONE_TRACK,
 ALL_TRACKS
}
