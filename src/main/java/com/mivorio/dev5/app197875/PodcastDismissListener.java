/*
 * Clears showingTrackInfo on any dialog button press. The which argument is ignored.
 */
package com.mivorio.dev5.app197875;

import android.content.DialogInterface;

final class PodcastDismissListener implements DialogInterface.OnClickListener {
    final Podcast4480 podcast;

    PodcastDismissListener(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
