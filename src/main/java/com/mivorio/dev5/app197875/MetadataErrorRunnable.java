/*
 * Runs on Podcast2187 when an episode's bundled file could not be read. It clears the pending
 * task, fills the activity's track fields from the item alone, saves state and then shows dialog
 * 2.
 */
package com.mivorio.dev5.app197875;

/**
 * Podcast2187's twin of PodcastDetailsRunnable: the bundled file could not be opened, so the
 * details dialog shows the episode's title and description only.
 */
final class MetadataErrorRunnable implements Runnable {
    final Podcast2187 podcast;
    final AudioItem item;

    MetadataErrorRunnable(Podcast2187 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideRefreshProgress();
        podcast.pendingTask = null;
        podcast.trackInfoItem = null;
        podcast.trackTitle = item.getTitle();
        // Artist, album, year and the Shoutcast field are blanked so that values from an earlier
        // track do not appear.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        podcast.savePlaybackState();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
