/*
 * doInBackground chooses a data source by URI scheme, reads six tags into a TrackDetailsBuilder
 * and always releases the retriever. onPostExecute hands the result to the callback, which
 * onCancelled clears.
 */
package com.mivorio.dev5.app197875;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an episode that is not bundled: a remote file from its URL, or a file on the
 * device from its path. Unreadable tags give TrackDetails.empty(); nothing is delivered once
 * cancelled.
 */
public final class FileMetadataTask extends AsyncTask<String, Void, TrackDetails> implements CancellableTask
{
 private DetailsCallback detailsCallback;

 public FileMetadataTask(final DetailsCallback detailsCallback)
 {
  this.detailsCallback = detailsCallback;
 }

 @Override
 protected TrackDetails doInBackground(final String... uris)
 {
  final String uri = uris[0];
  final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
  try
  {
   // http and https use the overload that takes a header map and reads from the URL; every other
   // string is treated as a local path.
   if (uri.startsWith("http://") || uri.startsWith("https://"))
   {
    retriever.setDataSource(uri, new HashMap<String, String>());
   }
   else
   {
    retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
   }
   final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
   // extractMetadata gives null for a missing tag, and the builder receives those nulls as they
   // are.
   return new TrackDetailsBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
     .setArtist(null != artist ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
     .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
     .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
     .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
     .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
     .build();
  }
  catch (RuntimeException e)
  {
   // A source that cannot be set or read throws a runtime exception, and that failure becomes
   // empty details instead of ending the worker with an exception.
   return TrackDetails.empty();
  }
  finally
  {
   try
   {
    // Wrapped on its own so a failure in release cannot replace the value already being returned.
    retriever.release();
   }
   catch (Exception e)
   {
   }
  }
 }

 @Override
 protected void onPostExecute(final TrackDetails details)
 {
  // A cancelled task, or one whose callback was cleared, delivers nothing.
  if (!isCancelled() && null != detailsCallback)
  {
   detailsCallback.onInfoReceived(details);
  }
 }

 @Override
 protected void onCancelled()
 {
  // Dropping the reference makes any later delivery a no-op and stops the task from holding the
  // listener.
  detailsCallback = null;
 }
}
