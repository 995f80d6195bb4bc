/*
 * Runs once per execute. doInBackground reads the playlist, the cache service and the audio
 * service from the podcast's fields when it runs, not when the task is built. It walks the
 * playlist and rewrites completion flags and statuses in the cache, then returns whether it wrote
 * anything. onPostExecute then redraws the podcast's list adapter on the main thread, and only for
 * a true result.
 */
package com.mivorio.dev5.app197875;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Podcast2187's twin of CacheRefreshTask: reconciles the cache entry of every playlist item with
 * network state and live playback on a background thread. It returns whether anything changed, so
 * the list is redrawn only in that case.
 */
final class CacheRefreshTaskAlt extends AsyncTask<Void, Void, Boolean> {
    /**
     * The screen whose playlist, services and list adapter are read; it is set once and kept for
     * the task's whole life.
     */
    final Podcast2187 podcast;

    public CacheRefreshTaskAlt(Podcast2187 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean changed = false;
        Playlist playlist = podcast.playlist;
        AudioCacheService cache = podcast.audioCacheService;
        // Without a playlist or a cache there is nothing to reconcile, and FALSE makes
        // onPostExecute skip the redraw.
        if(playlist == null || cache == null)
            return Boolean.FALSE;
        // Both flags are read once before the loop, so every item in one pass is judged against
        // the same network state.
        boolean networkUp = NetworkChecker.isNetworkAvailable();
        boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
        AudioService service = podcast.audioService;
        // onService is true when the service is on this playlist. Otherwise each item is compared
        // against AudioItem.empty() instead of the service's current item.
        boolean onService = service != null && playlist.matches(service.getPlaylist());
        AudioItem current = onService ? service.getCurrentItem() : AudioItem.empty();
        // The size is taken once; null items within that range are skipped rather than ending the
        // loop.
        int count = playlist.size();
        // isCancelled() is checked before each item, so a cancel stops the loop between items.
        for(int j = 0; j < count && !isCancelled(); j++) {
            AudioItem item = playlist.getItem(j);
            if(item == null)
                continue;
            String uri = item.getUri();
            // When the service is elsewhere, the comparison is against AudioItem.empty(); every
            // later use also tests onService, so that comparison alone never treats a row as live.
            boolean isCurrent = item.isSameAs(current);
            if(cache.contains(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                // A complete entry is reset to incomplete unless the network is up and isNewTrack
                // is true for its URI.
                if(cacheItem.isComplete() && !(networkUp && podcast.isNewTrack(uri))) {
                    cache.setComplete(uri, false);
                    changed = true;
                }
                CacheStatus status = cacheItem.getStatus();
                // Without a bound service, queued and playing rows keep their status and only the
                // completion flag can change.
                if(service != null) {
                    // Queued entries are downloaded only when downloads are allowed and the item
                    // is downloadable and not local.
                    if(downloadAllowed && status == CacheStatus.QUEUED) {
                        // A queued item that is local or not downloadable stays QUEUED, and
                        // starting a download does not count as a change.
                        if(item.isDownloadable() && !item.getType().isLocal())
                            cache.download(uri, false, false);
                    } else
                    if((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && !(onService && isCurrent)) {
                        // A row still PLAYING or STREAMING that is not the service's current item
                        // is reset to STOPPED.
                        cache.setStatus(uri, CacheStatus.STOPPED);
                        changed = true;
                    }
                }
            }
            // The service's current item gets its live status, STREAMING, PLAYING or PAUSED,
            // overwriting the cached one.
            if(onService && isCurrent) {
                // A current item that is neither playing nor paused keeps the status it already
                // had, because the STOPPED reset above skips the current item.
                if(service.isPlaying()) {
                    // changed is set even when the live status equals the stored one, so a playing
                    // current item causes a redraw on every run.
                    cache.setStatus(uri, service.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    changed = true;
                } else
                if(service.isPaused()) {
                    cache.setStatus(uri, CacheStatus.PAUSED);
                    changed = true;
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
        // A cancelled task, or a result with no change, skips the redraw.
        if(!isCancelled() && changed.booleanValue()) {
            // The cast requires the podcast's list adapter to be a BaseAdapter; a null adapter
            // simply skips the redraw.
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
