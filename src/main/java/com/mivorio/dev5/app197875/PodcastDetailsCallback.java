/*
 * Receives details for one item and fills the playlist screen's track info fields. It removes
 * dialog 3 and hides refresh progress before showing dialog 2.
 */
package com.mivorio.dev5.app197875;

final class PodcastDetailsCallback implements DetailsCallback {
    final Podcast4480 podcast;
    final AudioItem item;

    PodcastDetailsCallback(Podcast4480 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackDetails details) {
        podcast.removeDialog(3);
        podcast.hideRefreshProgress();
        podcast.trackInfoTitle = item.getTitle();
        // A null result sets artist, album and year to empty strings rather than leaving their
        // previous values.
        if(details != null) {
            podcast.trackInfoArtist = details.getArtist();
            podcast.trackInfoAlbum = details.getAlbum();
            podcast.trackInfoYear = details.getYear();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // The list position is saved and showingTrackInfo is set before dialog 2 is shown.
        podcast.saveListPosition();
        podcast.showingTrackInfo = true;
        podcast.clearTrackInfo();
        podcast.showDialog(2);
    }
}
