/*
 * A stateless static helper; clearCache reaches Picasso's cache field, which code outside this
 * package cannot see.
 */
package com.squareup.picasso;

/**
 * The app's own helper, in Picasso's package because the memory cache of a Picasso instance is
 * package-private there.
 */
public final class PicassoTools
{
 private PicassoTools()
 {
 }

 /**
  * Drops every bitmap from the instance's memory cache.
  */
 public static void clearCache(final Picasso picasso)
 {
  picasso.cache.clear();
 }
}
