/*
 * Walks the podcast's playlist in the background and brings the cache service's per-item records
 * in line with the live audio service. It returns Boolean true when any record changed. It does
 * work only when both the playlist and the cache service are present, and returns false otherwise.
 * onPostExecute then redraws the list adapter. isCancelled is checked before each item, so a
 * cancelled run stops early and never triggers a redraw.
 */
package com.mivorio.dev5.app197875;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    final Podcast4480 podcast;

    public CacheRefreshTask(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean changed;
        // Both fields must be non-null. A missing playlist or cache service yields false without
        // touching any item.
        if(podcast.playlist != null && podcast.audioCacheService != null) {
            // Network and download permission are read once before the loop, so every item in this
            // pass sees the same values even if connectivity changes during the scan.
            boolean networkAvailable = NetworkChecker.isNetworkAvailable();
            boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
            if(podcast.audioService != null) {
                String uri;
                // samePlaylist is true when the service is on this playlist. Otherwise each item is
                // compared against AudioItem.empty() instead of the service's current item.
                boolean samePlaylist = podcast.playlist.matches(podcast.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                int count = podcast.playlist.size();
                changed = false;
                int index = 0;
                // The cancel check runs before each item, so a cancel ends the scan within one
                // iteration. changed then reflects only the items already visited.
                while(index < count && !isCancelled()) {
                    AudioItem item = podcast.playlist.getItem(index);
                    if(item != null) {
                        uri = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if(podcast.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(uri);
                            // A complete entry is reset to incomplete unless the network is up and
                            // differsFromLastHtml is true for its uri. For example, with
                            // networkAvailable false, every complete entry seen is reset.
                            if(cacheItem.isComplete() && !(networkAvailable && podcast.differsFromLastHtml(uri))) {
                                podcast.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                            CacheStatus status = cacheItem.getStatus();
                            // A QUEUED entry starts a download only when downloads are allowed and
                            // the item is downloadable and not a local type. Otherwise it stays
                            // QUEUED, because the else branch only handles PLAYING and STREAMING.
                            // Starting a download does not set changed.
                            if(downloadAllowed && status == CacheStatus.QUEUED) {
                                if(item.isDownloadable() && !item.getType().isLocal())
                                    podcast.audioCacheService.download(item.getUri(), false, false);
                            } else
                            if((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // A PLAYING or STREAMING entry is reset to STOPPED when it is not
                                // the service's current item, or for every entry when the service
                                // is on another playlist.
                                podcast.audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current item, setStatus is called whether or not the cache
                        // already contains the uri. A service that is neither playing nor paused
                        // leaves the status untouched.
                        if(samePlaylist && isCurrent)
                            if(podcast.audioService.isPlaying()) {
                                // Streaming is tested first, so a streaming playback is recorded
                                // as STREAMING rather than PLAYING.
                                if(podcast.audioService.isStreaming()) {
                                    podcast.audioCacheService.setStatus(uri, CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    podcast.audioCacheService.setStatus(uri, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(podcast.audioService.isPaused()) {
                                podcast.audioCacheService.setStatus(uri, CacheStatus.PAUSED);
                                changed = true;
                            }
                    }
                    index++;
                }
            } else {
                // With no audio service, only the completeness reset runs and statuses are left as
                // they are.
                int count = podcast.playlist.size();
                changed = false;
                int index = 0;
                while(index < count && !isCancelled()) {
                    AudioItem item = podcast.playlist.getItem(index);
                    if(item != null) {
                        String uri = item.getUri();
                        if(podcast.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(uri);
                            if(cacheItem.isComplete() && !(networkAvailable && podcast.differsFromLastHtml(uri))) {
                                podcast.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                    index++;
                }
            }
        } else {
            changed = false;
        }
        // The result is boxed so it can pass through the raw AsyncTask result type to
        // onPostExecute.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean changed = (Boolean)obj;
        // The list is redrawn only when the task was not cancelled and some record changed. A null
        // adapter is skipped.
        if(!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
