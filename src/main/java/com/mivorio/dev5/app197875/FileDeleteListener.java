/*
 * FileDeleteTask calls this from onPostExecute; false means File.delete removed nothing.
 */
package com.mivorio.dev5.app197875;

/**
 * Told on the UI thread whether FileDeleteTask deleted its file.
 */
interface FileDeleteListener
{
 public void onDeleteFinished(boolean deleted);
}
