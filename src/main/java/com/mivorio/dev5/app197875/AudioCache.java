package com.mivorio.dev5.app197875;

/**
 * Tracks cached audio items by name: where each item's file lives, its download status and
 * progress, and whether it is complete. The setters change that state, and setListener registers a
 * CacheListener, the callback type for status changes.
 */
public interface AudioCache
{
 public CacheItem getItem(String name);
 public String getItemName(String path);
 public String getFilePath(String name);
 public String createFilePath(String name);
 public String getCacheDirectory();

 public CacheStatus getStatus(String name);
 public int getProgress(String name);
 public boolean contains(String name);
 public boolean isDownloaded(String name);
 public void setListener(CacheListener listener);

 public void setStatus(String name, CacheStatus status);
 public void setProgress(String name, int progress);
 public void setProgressStatus(String name, int progress, CacheStatus status);
 public void setComplete(String name, boolean complete);
 public void setFilePath(String name, String filePath);
}
