/*
 * Deletes only the first path passed to execute, on a worker thread. The result comes back to the
 * listener through onPostExecute on the main thread.
 */
package com.mivorio.dev5.app197875;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result to its listener.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
 private final FileDeleteListener listener;

 FileDeleteTask(final FileDeleteListener listener)
 {
  this.listener = listener;
 }

 @Override
 protected final Boolean doInBackground(final String... paths)
 {
  // File.delete returns false when nothing was removed, such as a missing file or a non-empty
  // directory.
  return Boolean.valueOf(new File(paths[0]).delete());
 }

 @Override
 protected final void onPostExecute(final Boolean deleted)
 {
  // A null listener simply drops the result.
  if (null != listener)
  {
   listener.onDeleteFinished(deleted.booleanValue());
  }
 }
}
