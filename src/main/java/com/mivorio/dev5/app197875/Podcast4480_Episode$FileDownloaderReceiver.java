/*
 * Receives broadcasts from the file downloader and shows the progress, cancellation or failure of
 * the current episode's download on the episode screen. Each branch ignores broadcasts whose
 * FROM_URI is null, empty or not the current file. Progress updates both the status text and the
 * download progress bar, which is looked up lazily and stored back in the activity's
 * downloadProgress field. Cancel and error hide that bar. Each handled branch ends with
 * updateMenuItems, so the download, cancel and delete actions follow the new cache state.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast4480_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    final Podcast4480_Episode episode;

    public Podcast4480_Episode$FileDownloaderReceiver(Podcast4480_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                // Both byte counts default to 0. A total of 0 or less means no file size is known,
                // and the else branch shows only the bytes received.
                long current = intent.getLongExtra("com.mivorio.dev5.app197875.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev5.app197875.extra.TOTAL_BYTES", 0);

                if (total > 0) {
                    // Update progress
                    episode.setStatusText(FormatUtils.formatProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null) {
                        // Both counts pass through FormatUtils.scaleBytes, so the long byte counts
                        // become the int values ProgressBar takes, on one common scale for max and
                        // progress.
                        int currentK = FormatUtils.scaleBytes(current);
                        int totalK = FormatUtils.scaleBytes(total);

                        episode.downloadProgress.setMax(totalK);
                        episode.downloadProgress.setProgress(currentK);
                        // The bar hides itself once the scaled current count reaches the total,
                        // e.g. 5000 of 5000 gives GONE while 2500 of 5000 stays VISIBLE.
                        episode.downloadProgress.setVisibility(currentK < totalK ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // No file size returned by the server
                    episode.setStatusText(FormatUtils.formatBytes(context, current, context.getString(R.string.downloading_x_bytesize)));
                }

                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                episode.setStatus(CacheStatus.CANCELLED);

                // This branch and the error branch hide the bar, looking it up first in case no
                // progress broadcast has found it yet.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR".equals(action)) {
            // Retrieve the error message and display it to the user
            String from = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");

            if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
                // Update the status text with the error

                String errorMessage = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE");

                // A non-empty message is shown through the error_message format. Otherwise
                // setStatus shows the generic ERROR label.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Override the message
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    // Use a generic message
                    episode.setStatus(CacheStatus.ERROR);
                }

                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateMenuItems();
            }
        }
    }
}
