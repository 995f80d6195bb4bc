package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for the file currently being saved. Saved, cancelled and error
 * all release the saving state and start any pending load. That way a load queued by requestLoad
 * still runs when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService svc) {
		service = svc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFileName != null
						&& service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					// Also cleared here because startLoading returns early, leaving pending set,
					// when that file is already loading.
					service.pendingFileName = "";
				}
			}
		} else if ("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFileName != null
						&& service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFileName != null
						&& service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
