/*
 * An enum with one constant, passed to PlaylistBuilder.setSource.
 */
package com.mivorio.dev5.app197875;

/**
 * Where the order of a built playlist comes from. MANUAL keeps the order of the resource arrays.
 */
public enum PlaylistSource
{
 MANUAL
}
