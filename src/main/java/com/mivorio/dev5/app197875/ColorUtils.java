/*
 * Wraps Color.parseColor so callers have one entry point for colour strings; the class cannot be
 * instantiated.
 */
package com.mivorio.dev5.app197875;

import android.graphics.Color;

public final class ColorUtils
{
 private ColorUtils()
 {
 }

 /**
  * "#rrggbb" or "#aarrggbb" (or a colour name); throws IllegalArgumentException otherwise.
  */
 public static int parseColor(final String color)
 {
  return Color.parseColor(color);
 }
}
