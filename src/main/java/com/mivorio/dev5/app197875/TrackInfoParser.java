package com.mivorio.dev5.app197875;

/**
 * The owner of TrackInfo records (title, artist, album, genre, tags). Nothing in the app reads
 * tags through it: the track-info tasks read them with MediaMetadataRetriever into TrackDetails.
 */
final class TrackInfoParser
{
}
