/*
 * Constants with no data, compared by identity wherever focus is tracked.
 */
package com.mivorio.dev5.app197875;

/**
 * Audio focus held by the player: full focus, none, or none but allowed to play on quietly.
 */
public enum AudioFocusState
{
 Focused,
 NoFocusNoDuck,
 NoFocusCanDuck
}
