/*
 * FileMetadataTask calls this from onPostExecute, and only while it is not cancelled.
 */
package com.mivorio.dev5.app197875;

/**
 * Receives an episode's tags on the main thread; details may be null or TrackDetails.empty().
 */
public interface DetailsCallback
{
 void onInfoReceived(TrackDetails details);
}
