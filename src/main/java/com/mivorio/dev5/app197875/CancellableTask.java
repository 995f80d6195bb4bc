/*
 * FileMetadataTask meets this through AsyncTask.cancel, so callers can hold and cancel any fetch
 * by this one type.
 */
package com.mivorio.dev5.app197875;

/**
 * A pending fetch of an episode's details, which the list screens cancel when its dialog is
 * cancelled or the screen goes.
 */
public interface CancellableTask
{
 boolean cancel(boolean mayInterruptIfRunning);
}
