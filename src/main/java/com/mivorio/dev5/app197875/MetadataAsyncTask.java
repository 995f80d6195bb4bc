/*
 * Reads track metadata from an asset file descriptor on a background thread and delivers a
 * TrackDetails to a DetailsCallback on the UI thread. A null descriptor or any read failure
 * produces TrackDetails.empty(). Cancelling drops the callback, so no result is delivered
 * afterwards.
 */
package com.mivorio.dev5.app197875;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataAsyncTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements CancellableTask
{
 private DetailsCallback detailsCallback;

 public MetadataAsyncTask(final DetailsCallback detailsCallback)
 {
  this.detailsCallback = detailsCallback;
 }

 private static TrackDetails readDetails(final AssetFileDescriptor... descriptor)
 {
  // Only the first descriptor is read, so execute must be given at least one. A null first
  // descriptor goes straight to the empty result.
  if (null != descriptor[0])
  {
   MediaMetadataRetriever retriever = new MediaMetadataRetriever();
   try
   {
    AssetFileDescriptor fileDescriptor = descriptor[0];
    // The offset and length limit reading to the asset's range inside a larger file, such as an
    // uncompressed entry in the APK.
    retriever.setDataSource(
     fileDescriptor.getFileDescriptor(),
     fileDescriptor.getStartOffset(),
     fileDescriptor.getLength());
    // When no artist is stored, the album artist is used instead. Any field may still be null, and
    // it is passed to the builder as is.
    return new TrackDetailsBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
     .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
     .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
     .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
     .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
     .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
     .build();
   }
   catch (IllegalArgumentException e)
   {
    e.printStackTrace();
   }
   catch (RuntimeException e)
   {
    e.printStackTrace();
   }
   finally
   {
    // The retriever is released on every path, including after the details have been built and
    // returned.
    try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
   }
  }
  return TrackDetails.empty();
 }

 @Override
 protected final TrackDetails doInBackground(final AssetFileDescriptor... descriptor)
 {
  return readDetails(descriptor);
 }

 @Override
 protected final void onPostExecute(final TrackDetails details)
 {
  // A task that has been cancelled, or whose callback was cleared by onCancelled, delivers
  // nothing.
  if (!isCancelled() && null != detailsCallback)
  {
   detailsCallback.onInfoReceived(details);
  }
 }

 @Override
 protected final void onCancelled()
 {
  detailsCallback = null;
 }
}
