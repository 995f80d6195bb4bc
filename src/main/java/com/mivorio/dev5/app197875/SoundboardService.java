/*
 * AudioService variant for the soundboard. It fixes its notification ids and action strings,
 * leaves the playback callbacks empty, and turns each start intent into a base-class call by
 * matching its action. A play request while already playing rewinds to zero first, and audio focus
 * is requested only when it is not already held.
 */
package com.mivorio.dev5.app197875;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
	final int getNotificationId()
    {
        // The ids 1 and 2 keep the playing and paused notifications apart.
        return 1;
    }
    
    @Override
	final int getPausedNotificationId()
    {
        return 2;
    }

    @Override
	public final String getPlayAction()
    {
        return "com.mivorio.dev5.app197875.soundboard.action.PLAY";
    }

    @Override
	public final String getPauseAction()
    {
        return "com.mivorio.dev5.app197875.soundboard.action.PAUSE";
    }

    @Override
	public final String getStopAction()
    {
        return "com.mivorio.dev5.app197875.soundboard.action.STOP";
    }

    @Override
	public final String getSkipAction()
    {
        return "com.mivorio.dev5.app197875.soundboard.action.SKIP";
    }

    @Override
	public final String getRewindAction()
    {
        return "com.mivorio.dev5.app197875.soundboard.action.REWIND";
    }

	/**
	 * The callbacks do nothing, and final stops subclasses from overriding them.
	 */
	@Override
	protected final void onPlaybackStarted() {
		
	}

	@Override
	protected final void onTitleChanged(String title) {
		
	}

	@Override
	protected final void onProgressChanged(String title, long totalDuration) {
		
	}

	@Override
	protected final void onPlaybackCompleted() {
		
	}

	@Override
	protected final void onPlaybackPaused() {
		
	}

	@Override
	protected final void onPlaybackStopped() {
		
	}
	
	@Override
	final void updateAudioFocus() {
		// The focus state changes only when a helper exists and grants the request; otherwise the
		// next call tries again.
		if (audioFocusState != AudioFocusState.Focused) {
			if (audioFocusHelper != null) {
				if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
					audioFocusState = AudioFocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final void handlePlay(Intent intent) {
		// restart from the beginning if already playing
		if (playbackState == PlaybackState.Playing && playerController != null && playerController.supportsCommand(PlayerCommand.SEEK_TO)) {
			playerController.seekTo(0);			
		}
		super.handlePlay(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing and the notification updated before playback starts.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// A null intent or an unknown action does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev5.app197875.soundboard.action.PLAY".equals(action)) {
				handlePlay(intent);
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.SKIP".equals(action)) {
				skip();
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.STOP".equals(action)) {
				stopPlayback();
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.URL".equals(action)) {
				// The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are accepted here, though
				// no getter returns them.
				handleUrl(intent);
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if("com.mivorio.dev5.app197875.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}		
		// START_NOT_STICKY: after killing the service, the system recreates it only if new start
		// intents are pending.
		return START_NOT_STICKY; 
	}		

}
