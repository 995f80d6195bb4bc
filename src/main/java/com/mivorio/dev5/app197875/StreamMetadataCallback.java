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
    public final void onInfoLoaded(ShoutcastInfo trackinfo) {
        podcast.showTrackMetadata(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the failing stream in lastBadHtml, so the next request
        // for it skips the fetch. Every other code is ignored.
        switch(i) {
            case -3:
            case -1:
                podcast.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
