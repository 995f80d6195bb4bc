/*
 * Three scroll states: no movement, moving down, or moving up.
 */
package com.mivorio.dev5.app197875;

public enum ScrollDirection {
	NONE,
	DOWN,
	UP,
	}
