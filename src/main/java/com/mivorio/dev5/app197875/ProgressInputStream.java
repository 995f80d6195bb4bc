/*
 * A FilterInputStream with no overrides, so every read, skip and close goes straight to the
 * wrapped stream.
 */
package com.mivorio.dev5.app197875;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The feed's download stream as RssService reads it. No caller reads a progress from it, so it
 * passes the bytes through unchanged.
 */
final class ProgressInputStream extends FilterInputStream
{
 ProgressInputStream(final InputStream in)
 {
  super(in);
 }
}
