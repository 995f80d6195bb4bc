/*
 * Class with no state whose private constructor is reachable only through the package-private byte
 * overload.
 */
package com.mivorio.dev5.app197875;

public final class ConstructorToken
{
 private ConstructorToken()
 {
 }

 ConstructorToken(final byte unused)
 {
  this();
 }
}
