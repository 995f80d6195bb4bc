/*
 * Two stateless constants with no fields or methods of their own.
 */
package com.mivorio.dev5.app197875;

/**
 * Order in which a playlist moves on: in list order or to a random other track.
 */
public enum ShuffleMode
{
 SEQUENTIAL,
 SHUFFLE
}
