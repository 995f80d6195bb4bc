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
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
