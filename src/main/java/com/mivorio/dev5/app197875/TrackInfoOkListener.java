/*
 * Click listener for the details dialog's button; it only resets Podcast2187's showingTrackInfo
 * and makes no call on the dialog it is given.
 */
package com.mivorio.dev5.app197875;

import android.content.DialogInterface;

/**
 * Podcast2187's twin of PodcastDismissListener: the details dialog's button.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast2187 podcast;

    TrackInfoOkListener(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears showingTrackInfo. The button index is ignored.
        podcast.showingTrackInfo = false;
    }
}
