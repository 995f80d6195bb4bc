/*
 * Receives ShoutcastInfoTask's results for one item on Podcast2187's behalf. onInfoLoaded hands
 * the statistics to showTrackMetadata, and onError may first mark the stream bad. The task calls
 * onError before onInfoLoaded, so lastBadUrl is already set when showTrackMetadata runs after a
 * failure.
 */
package com.mivorio.dev5.app197875;

/**
 * Podcast2187's twin of PodcastTrackInfoListener.
 */
final class StreamMetadataCallback implements TrackInfoListener {
    final Podcast2187 podcast;
    final AudioItem item;

    StreamMetadataCallback(Podcast2187 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        podcast.showTrackMetadata(item, info);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only error codes -3 and -1 store the failing stream in lastBadUrl, so the next request
        // for it skips the fetch. Every other code is ignored.
        switch(code) {
            case -3:
            case -1:
                podcast.lastBadUrl = streamUri;
                break;
            default:
                break;
        }
    }
}
