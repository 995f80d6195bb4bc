package com.mivorio.dev5.app197875;

final class PodcastTrackInfoListener implements TrackInfoListener {
    final Podcast4480 podcast;
    final AudioItem item;

    PodcastTrackInfoListener(Podcast4480 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo trackinfo) {
        podcast.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        String s1 = "onError: " + i + " for: " + s;
        // Only error codes -3 and -1 store the failing string in lastBadHtml. Every other code is
        // ignored.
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
