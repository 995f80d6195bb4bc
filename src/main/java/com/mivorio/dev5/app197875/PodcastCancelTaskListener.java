/*
 * When its dialog is cancelled, this listener cancels the pending task with interruption. It then
 * clears track info, hides the refresh progress and removes dialog 3.
 */
package com.mivorio.dev5.app197875;

import android.content.DialogInterface;

final class PodcastCancelTaskListener implements DialogInterface.OnCancelListener {
    final Podcast4480 podcast;

    PodcastCancelTaskListener(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing happens when no task is pending. Dialog 3 is removed only in the pending case.
        if(podcast.pendingTask != null) {
            podcast.pendingTask.cancel(true);
            podcast.clearTrackInfo();
            podcast.hideRefreshProgress();
            podcast.removeDialog(3);
        }
    }
}
