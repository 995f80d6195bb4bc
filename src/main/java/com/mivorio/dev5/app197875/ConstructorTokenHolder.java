/*
 * Holds the single shared ConstructorToken, created when this class is first initialised.
 */
package com.mivorio.dev5.app197875;

final class ConstructorTokenHolder
{
 public static final ConstructorToken token = new ConstructorToken((byte) 0);
}
