package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Applies AudioCacheLoader results to the service. Only a result for the file currently loading is
 * accepted, so stale or unrelated results are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService svc) {
		service = svc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.loadedFileName = fileName;
				Parcelable parcelable = intent
						.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
				// The loaded map replaces the service's map entirely. The listener set in onCreate
				// stayed on the old object, so a new one is attached below.
				service.cache = (AudioCacheMap) parcelable;
				if (fileName.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}
				service.cache.setListener(new AudioCacheLoaderListener(this));
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String error = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// The value matched here is the file name, read from EXTRA_FILENAME.
			if (error != null && error.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
