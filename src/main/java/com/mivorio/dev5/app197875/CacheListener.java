/*
 * Callback that receives the name of a cache item and its new CacheStatus when that status
 * changes.
 */
package com.mivorio.dev5.app197875;

public interface CacheListener
{
 public void onStatusChanged(String name, CacheStatus status);
}
