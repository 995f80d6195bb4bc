/*
 * Optional player commands, checked per source before use; seeking is the only one.
 */
package com.mivorio.dev5.app197875;

/**
 * Commands a PlayerController may or may not support for the loaded source.
 */
public enum PlayerCommand
{
 SEEK_TO
}
