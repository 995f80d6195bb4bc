package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status. Files not in the current map are ignored, for
 * example after a load has replaced the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService svc) {
		service = svc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fileName != null && fileName.length() > 0
					&& service.cache.contains(fileName)) {
				String localPath = intent
						.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// These actions are mutually exclusive, so the separate if below never sees the
				// same intent twice.
				service.cache.setStatus(fileName, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fileName, localPath);
			}

		}
		if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fileName != null && fileName.length() > 0
					&& service.cache.contains(fileName)) {
				String localPath = intent
						.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// The item is flagged complete before its status becomes DOWNLOADED and listeners
				// are told.
				service.cache.setComplete(fileName, true);
				service.cache.setStatus(fileName, CacheStatus.DOWNLOADED);
				boolean play = intent.getBooleanExtra(
						AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(fileName, localPath, play);
			}

		} else if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fileName != null && fileName.length() > 0
					&& service.cache.contains(fileName)) {
				// Cancellation only updates the status. No broadcast is sent from here.
				service.cache.setStatus(fileName, CacheStatus.CANCELLED);
			}
		} else if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fileName != null && fileName.length() > 0
					&& service.cache.contains(fileName)) {
				service.cache.setStatus(fileName, CacheStatus.ERROR);
				String errorMsg = intent
						.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				// A non-empty downloader message is forwarded. Otherwise a generic error with an
				// empty file is sent.
				if (errorMsg != null && errorMsg.length() > 0) {
					service.broadcastFileError(errorMsg);
				} else {
					service.broadcastError();
				}
			}

		}
	}
}
