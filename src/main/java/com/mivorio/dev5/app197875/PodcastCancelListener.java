/*
 * Clears the playlist screen's showingTrackInfo flag when the dialog it is attached to is
 * cancelled.
 */
package com.mivorio.dev5.app197875;

import android.content.DialogInterface;

final class PodcastCancelListener implements DialogInterface.OnCancelListener {
    final Podcast4480 podcast;

    PodcastCancelListener(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
