/*
 * Immutable value for one download-cache entry; empty() hands out a single shared blank entry in
 * place of null.
 */
package com.mivorio.dev5.app197875;

/**
 * One entry of an AudioCacheMap: the item name (its remote URI), the local file path, the status,
 * the saved playback position in ms (-1 for none) and whether the file is completely downloaded.
 * Entries never change; the map replaces them.
 */
public final class CacheItem
{
 /**
  * The shared blank entry: empty name and path, status NONE, progress -1 and not complete.
  */
 private static final CacheItem EMPTY = new CacheItem("", "", CacheStatus.NONE, -1, false);

 final String name;
 final String filePath;
 final CacheStatus status;
 final int progress;
 final boolean complete;

 CacheItem(final String name, final String filePath, final CacheStatus status, final int progress, final boolean complete)
 {
  this.name = name;
  this.filePath = filePath;
  this.status = status;
  this.progress = progress;
  this.complete = complete;
 }

 public static CacheItem empty()
 {
  return EMPTY;
 }

 public boolean isComplete()
 {
  return complete;
 }

 public CacheStatus getStatus()
 {
  return status;
 }
}
