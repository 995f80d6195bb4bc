/*
 * Removes Podcast2187's dialog 3 and tells the user in a long toast that the track's details could
 * not be fetched.
 */
package com.mivorio.dev5.app197875;

import android.widget.Toast;

/**
 * Podcast2187's twin of TrackInfoErrorRunnable: there was no episode to fetch details for.
 */
final class NoTrackInfoRunnable implements Runnable {
    final Podcast2187 podcast;

    NoTrackInfoRunnable(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
