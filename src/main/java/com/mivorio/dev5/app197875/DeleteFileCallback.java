/*
 * Finishes a file deletion for AudioCacheService. On success, the named entry is marked incomplete
 * and READY and the deletion is broadcast. On failure, an error message naming the file path is
 * broadcast instead.
 */
package com.mivorio.dev5.app197875;

final class DeleteFileCallback implements FileDeleteListener
{
 final AudioCacheService service;
 final String name;
 final String filePath;

 DeleteFileCallback(final AudioCacheService service, final String name, final String filePath)
 {
  this.service = service;
  this.name = name;
  this.filePath = filePath;
 }

 @Override
 public final void onDeleteFinished(final boolean deleted)
 {
  if (deleted)
  {
   service.cache.setComplete(name, false);
   service.cache.setStatus(name, CacheStatus.READY);
   service.broadcastDeleted(name, filePath);
  }
  else
  {
   service.broadcastError(name, service.getString(R.string.unable_to_delete_file, filePath));
  }
 }
}
