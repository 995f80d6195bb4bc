/*
 * Carries a Podcast2187, an item and its fetched statistics to run on the UI thread. When run, it
 * closes the progress dialog, applies and saves the metadata, marks the details dialog as showing,
 * opens it and puts the item's URI in the status text.
 */
package com.mivorio.dev5.app197875;

/**
 * Podcast2187's twin of ShowTrackInfoRunnable: shows a live stream's statistics in the details
 * dialog.
 */
final class ShowMetadataRunnable implements Runnable {
    final Podcast2187 podcast;
    final AudioItem item;
    final ShoutcastInfo result;

    ShowMetadataRunnable(Podcast2187 podcast, AudioItem item, ShoutcastInfo result) {
        this.podcast = podcast;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens. The list position and showingTrackInfo are
        // set before showDialog.
        podcast.removeDialog(3);
        podcast.applyTrackMetadata(item, result);
        podcast.savePlaybackState();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        podcast.setStatusText(item.getUri());
    }
}
