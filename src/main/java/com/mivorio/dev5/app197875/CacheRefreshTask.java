package com.mivorio.dev5.app197875;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles the cache entry of every playlist item with network state and live playback on a
 * background thread. It returns whether anything changed, so the list is redrawn only in that
 * case.
 */
final class CacheRefreshTask extends AsyncTask {
    final Podcast4480 podcast;

    public CacheRefreshTask(Podcast4480 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        boolean flag;
        if(podcast.playlist != null && podcast.audioCacheService != null) {
            boolean flag1 = NetworkChecker.isNetworkAvailable();
            boolean flag2 = NetworkChecker.isDownloadAllowed();
            if(podcast.audioService != null) {
                boolean flag3;
                String s;
                // flag3 is true when the service is on this playlist. Otherwise each item is
                // compared against AudioItem.empty() instead of the service's current item.
                if(podcast.playlist.matches(podcast.audioService.getPlaylist()))
                    flag3 = true;
                else
                    flag3 = false;
                AudioItem audioitem = flag3 ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                int i = podcast.playlist.size();
                flag = false;
                int j = 0;
                // isCancelled() is checked before each item, so a cancel stops the loop between
                // items.
                while(j < i && !isCancelled()) {
                    AudioItem audioitem1 = podcast.playlist.getItem(j);
                    if(audioitem1 != null) {
                        s = audioitem1.getUri();
                        boolean flag4 = audioitem1.isSameAs(audioitem);
                        if(podcast.audioCacheService.contains(s)) {
                            CacheItem cacheitem = podcast.audioCacheService.getItem(s);
                            // A complete entry is reset to incomplete unless the network is up and
                            // differsFromLastHtml is true for its URI.
                            if(cacheitem.isComplete() && (flag1 && podcast.differsFromLastHtml(s) ? false : true)) {
                                podcast.audioCacheService.setComplete(s, false);
                                flag = true;
                            }
                            CacheStatus cachestatus = cacheitem.getStatus();
                            // Queued entries are downloaded only when downloads are allowed and
                            // the item is downloadable and not local.
                            if(flag2 && cachestatus == CacheStatus.QUEUED) {
                                if(audioitem1.isDownloadable() && !audioitem1.getType().isLocal())
                                    podcast.audioCacheService.download(audioitem1.getUri(), false, false);
                            } else
                            if((cachestatus == CacheStatus.PLAYING || cachestatus == CacheStatus.STREAMING) && (!flag3 || !flag4)) {
                                // A row still PLAYING or STREAMING that is not the service's
                                // current item is reset to STOPPED.
                                podcast.audioCacheService.setStatus(s, CacheStatus.STOPPED);
                                flag = true;
                            }
                        }
                        // The service's current item gets its live status, STREAMING, PLAYING or
                        // PAUSED, overwriting the cached one.
                        if(flag3 && flag4)
                            if(podcast.audioService.isPlaying()) {
                                if(podcast.audioService.isStreaming()) {
                                    podcast.audioCacheService.setStatus(s, CacheStatus.STREAMING);
                                    flag = true;
                                } else {
                                    podcast.audioCacheService.setStatus(s, CacheStatus.PLAYING);
                                    flag = true;
                                }
                            } else
                            if(podcast.audioService.isPaused()) {
                                podcast.audioCacheService.setStatus(s, CacheStatus.PAUSED);
                                flag = true;
                            }
                    }
                    j++;
                }
            } else {
                // Without a playback service, only completion flags are checked. Statuses and
                // downloads are left alone.
                int k = podcast.playlist.size();
                flag = false;
                int l = 0;
                while(l < k && !isCancelled()) {
                    AudioItem audioitem2 = podcast.playlist.getItem(l);
                    if(audioitem2 != null) {
                        String s1 = audioitem2.getUri();
                        if(podcast.audioCacheService.contains(s1)) {
                            CacheItem cacheitem1 = podcast.audioCacheService.getItem(s1);
                            if(cacheitem1.isComplete() && (flag1 && podcast.differsFromLastHtml(s1) ? false : true)) {
                                podcast.audioCacheService.setComplete(s1, false);
                                flag = true;
                            }
                        }
                    }
                    l++;
                }
            }
        } else {
            // With no playlist or no cache service, nothing changes and false is returned.
            flag = false;
            if(podcast.playlist != null) {
                AudioCacheService audiocacheservice = podcast.audioCacheService;
                flag = false;
            }
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task, or a result with no change, skips the redraw.
        if(!isCancelled() && boolean1.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)podcast.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
