/*
 * Receives an episode's TrackDetails for Podcast2187 and fills its track fields from the item and
 * the tags before opening details dialog 2. The progress dialog and refresh indicator are cleared
 * first.
 */
package com.mivorio.dev5.app197875;

/**
 * Podcast2187's twin of PodcastDetailsCallback: shows an episode's tags in the details dialog.
 */
final class TrackMetadataCallback implements DetailsCallback {
    final Podcast2187 podcast;
    final AudioItem item;

    TrackMetadataCallback(Podcast2187 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackDetails details) {
        podcast.removeDialog(3);
        podcast.hideRefreshProgress();
        podcast.trackTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank.
        if(details != null) {
            // Tag getters can return null, so these fields may hold null even when details is
            // present.
            podcast.trackArtist = details.getArtist();
            podcast.trackAlbum = details.getAlbum();
            podcast.trackYear = details.getYear();
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // The shoutcast field is always blank here. Title and description come from the item, not
        // from the details.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        // State is saved and showingTrackInfo set before showDialog. pendingTask and trackInfoItem
        // are cleared, so the progress dialog's cancel listener finds nothing left to cancel.
        podcast.savePlaybackState();
        podcast.showingTrackInfo = true;
        podcast.pendingTask = null;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
