/*
 * The same sequence for Podcast4480: close progress dialog 3, apply the statistics to the item,
 * save the list position, mark and open details dialog 2, then show the item's URI as the track
 * title.
 */
package com.mivorio.dev5.app197875;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast4480 podcast;
    final AudioItem item;
    final ShoutcastInfo result;

    ShowTrackInfoRunnable(Podcast4480 podcast, AudioItem item, ShoutcastInfo result) {
        this.podcast = podcast;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens. The list position and showingTrackInfo are
        // set before showDialog.
        podcast.removeDialog(3);
        podcast.applyTrackInfo(item, result);
        podcast.saveListPosition();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        podcast.setTrackTitle(item.getUri());
    }
}
