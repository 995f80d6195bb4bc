/*
 * Shows dialog 2 for one item using only its title and description. Artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.mivorio.dev5.app197875;

final class PodcastDetailsRunnable implements Runnable {
    final Podcast4480 podcast;
    final AudioItem item;

    PodcastDetailsRunnable(Podcast4480 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideRefreshProgress();
        // clearTrackInfo runs before the fields are assigned.
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // The list position is saved before the dialog is shown.
        podcast.saveListPosition();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
