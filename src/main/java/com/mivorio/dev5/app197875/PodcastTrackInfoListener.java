package com.mivorio.dev5.app197875;

final class PodcastTrackInfoListener implements TrackInfoListener {
    final Podcast4480 podcast;
    final AudioItem item;

    PodcastTrackInfoListener(Podcast4480 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only error codes -3 and -1 store the failing stream in lastBadUrl. Every other code is
        // ignored.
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
