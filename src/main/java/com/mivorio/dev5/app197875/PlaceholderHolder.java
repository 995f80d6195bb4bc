/*
 * Final class with no fields or methods.
 */
package com.mivorio.dev5.app197875;

public final class PlaceholderHolder {

}
