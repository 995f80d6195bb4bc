/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev5.app197875;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast4480 podcast;

    TrackInfoErrorRunnable(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
