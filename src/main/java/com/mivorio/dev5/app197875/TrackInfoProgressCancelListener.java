/*
 * Cancel listener for the progress dialog. When a fetch is pending, it cancels the task, forgets
 * it and its item, hides the refresh indicator and removes dialog 3.
 */
package com.mivorio.dev5.app197875;

import android.content.DialogInterface;

/**
 * Podcast2187's twin of PodcastCancelTaskListener: the "getting details" dialog (3) cancelled
 * stops the fetch.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast2187 podcast;

    TrackInfoProgressCancelListener(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cleanup runs only while a task is pending. cancel(true) allows its worker thread to be
        // interrupted.
        if(podcast.pendingTask != null) {
            podcast.pendingTask.cancel(true);
            // Clearing pendingTask here makes a second cancel do nothing.
            podcast.pendingTask = null;
            podcast.trackInfoItem = null;
            podcast.hideRefreshProgress();
            podcast.removeDialog(3);
        }
    }
}
