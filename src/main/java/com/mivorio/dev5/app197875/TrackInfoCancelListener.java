/*
 * Cancel listener of the details dialog; it only writes Podcast2187's showingTrackInfo flag and
 * leaves dialogs, tasks and playback state untouched.
 */
package com.mivorio.dev5.app197875;

import android.content.DialogInterface;

/**
 * Podcast2187's twin of PodcastCancelListener: the details dialog cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast2187 podcast;

    TrackInfoCancelListener(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog clears showingTrackInfo, the same as the dialog button does.
        podcast.showingTrackInfo = false;
    }
}
