/*
 * Runs downloads on the IntentService worker thread: onHandleIntent reads the source URI, target
 * path and options from the intent, and downloadFile fetches the content through HttpDownloader
 * while holding a Wi-Fi lock. Results go out as broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. Cancel requests are read in onStartCommand, which runs on the main thread,
 * so the cancelled flag and the current sourceUri are volatile fields shared with the worker. The
 * flag is also copied into the current DownloadTask, and onDestroy raises it the same way.
 */
package com.mivorio.dev5.app197875;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService to handle downloading files from a remote URI using separate thread
 * to avoid blocking UI thread. Supports progress reporting and overwrite options.
 * <p/>
 * Three optional intent extras are provided:
 * <p/>
 * <i>com.mivorio.dev5.app197875.extra.ACCEPT_HEADER</i> is used to provide an explicit
 * Accept header value in the request.
 * <p/>
 * <i>com.mivorio.dev5.app197875.extra.UNACCEPTABLE_MIME_TYPES</i> is used to provide String ArrayList of
 * MIME types for which the response from the request should not be permitted.
 * <p/>
 * <i>com.mivorio.dev5.app197875.extra.OVERWRITE</i> is used to control whether to overwrite
 * an existing file or not. Default is to overwrite.
 * <p/>
 * In case of failure, an error is broadcast.
 * <p/>
 * Sends broadcasts using the following custom intent actions:
 * <ul>
 * <li>com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED - when the download has
 * completed successfully in which case these intent extras are provided:
 * <ol>
 * <li><i>com.mivorio.dev5.app197875.extra.FROM_URI</i> contains the source URI from which the content was downloaded</li>
 * <li><i>com.mivorio.dev5.app197875.extra.TO_PATH</i> contains the full path to the file saved to</li>
 * </ol>
 * <li>com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR - when a download attempt has failed</li>
 * </ul>
 */

public class FileDownloader extends IntentService {
    /**
     * Holds the task for the download in progress so that onStartCommand and onDestroy can set its
     * cancelled flag; each download replaces it.
     */
    DownloadTask downloadTask;
    /**
     * Set by a matching cancel request or by onDestroy and read after downloadFile returns;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent now being handled; a cancel request's FROM_URI is compared with it.
     */
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written or already present, or null when either argument is null or an
     * IOException occurred, in which case an ERROR broadcast has been sent.
     */
    private File downloadFile(String sourceUri, String targetMaybeDirectory, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
        File target = null;
        if (sourceUri != null && targetMaybeDirectory != null) {
            File targetMaybeDir = new File(targetMaybeDirectory);
            if (targetMaybeDir.isDirectory()){
                // Example: a URI ending in "/docs/report.pdf" with target directory
                // "/sdcard/Download" resolves to "/sdcard/Download/report.pdf".
                String filename = URLUtil.guessFileName(sourceUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                targetMaybeDir = new File(targetMaybeDir, filename);
            }
            // With overwrite off and the file already present, no request is made and the existing
            // file is returned as the result.
            if (overwrite || !targetMaybeDir.exists()){
                WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null){
                        // Not reference-counted, so the single release in the finally block frees
                        // the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged; the download carries on without the
                            // lock.
                            e.printStackTrace();
                        }
                    }
                    String path = targetMaybeDir.getAbsolutePath();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", sourceUri);
                    i.putExtra("com.mivorio.dev5.app197875.extra.TO_PATH", path);
                    sendBroadcast(i);
                    // Stored in the field before the transfer so that a cancel arriving
                    // mid-download reaches this task; the local copy keeps the same task for the
                    // transfer.
                    downloadTask = new DownloadTask(this, sourceUri);
                    DownloadTask task = downloadTask;
                    if (sourceUri == null)
                        throw new IllegalArgumentException("spec cannot be null");
                    HttpURLConnection connection = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A content type on the caller's list aborts before downloadToFile runs;
                        // the FileNotFoundException is caught below as an IOException and reported
                        // as an ERROR.
                        if (unacceptableContentTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableContentTypes))
                            throw new FileNotFoundException("Unacceptable content-type.");
                        HttpDownloader.downloadToFile(connection, targetMaybeDir, task);
                    }
                    target = targetMaybeDir;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(sourceUri, e.getMessage());
                } finally {
                    // Runs on every exit path, so the lock is never left held after the attempt.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
            else{
                target = targetMaybeDir;
            }
        }
        return target;
    }

    private void broadcastCancelled(String sourceUri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", sourceUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void broadcastError(String sourceUri, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", sourceUri);
        i.putExtra("com.mivorio.dev5.app197875.extra.ERROR_MESSAGE", message);
        sendBroadcast(i);
    }

    /**
     * Package-visible; both byte counts are sent unchanged as long extras.
     */
    final void broadcastProgress(String fromUri, long progress, long outOf){
        Intent i = new Intent();
        i.setAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev5.app197875.extra.PROGRESS_BYTES", progress);
        i.putExtra("com.mivorio.dev5.app197875.extra.TOTAL_BYTES", outOf);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Raises the same flags as a cancel request so that a running download sees the service
        // being torn down.
        cancelled = true;
        if (downloadTask != null)
            downloadTask.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; super.onStartCommand only queued it here.
        if ("com.mivorio.dev5.app197875.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.mivorio.dev5.app197875.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev5.app197875.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev5.app197875.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev5.app197875.extra.OVERWRITE", true);
        if (sourceUri != null && targetPath != null) {
            File downloaded = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation is checked first, so a download that finished after a cancel request
            // still reports CANCELLED and sends no DOWNLOADED.
            if (cancelled)
                broadcastCancelled(sourceUri);
            else
                if (downloaded != null){
                    // AUTOPLAY is only read on success and is echoed back in the DOWNLOADED
                    // broadcast.
                    boolean playMedia = intent.getBooleanExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false);
                    String path = downloaded.getAbsolutePath();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", sourceUri);
                    i.putExtra("com.mivorio.dev5.app197875.extra.TO_PATH", path);
                    i.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", playMedia);
                    sendBroadcast(i);
                }
        } else
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
    }

    /**
     * Runs on the main thread, so cancel requests are handled while the worker is still busy in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if (action != null){
                if (action.equals("com.mivorio.dev5.app197875.FileDownloader.action.CANCEL")){
                    String fromUri = intent.getStringExtra("com.mivorio.dev5.app197875.extra.FROM_URI");
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))){
                        cancelled = true;
                        if (downloadTask != null)
                            downloadTask.cancelled = true;
                        broadcastCancelled(sourceUri);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed on and queued for onHandleIntent, which
        // discards the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
