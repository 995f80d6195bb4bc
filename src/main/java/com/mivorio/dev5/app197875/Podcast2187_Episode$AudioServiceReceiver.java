/*
 * Updates the episode screen from audio service broadcasts: playback state, seek position, track
 * changes and errors. A state broadcast counts only when it comes from player type 2 and the
 * playlist's current item is the track on screen. Then the state picks the play or pause button,
 * the time indicator and the status text; any other state broadcast resets the screen to an idle
 * view. Position broadcasts for the shown file move the seek bar and time text and also save the
 * position in the cache service, where updateFileProgress and refreshSeekBar later read it back.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

public class Podcast2187_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast2187_Episode episode;

	public Podcast2187_Episode$AudioServiceReceiver( Podcast2187_Episode episode ) {
		this.episode = episode;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();

		if ( "com.mivorio.dev5.app197875.broadcast.STATE_CHANGED".equals( action ) ) {
			String stateString = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.STATE" );
			int playerType = intent.getIntExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 0 );
			AudioItem currentItem = intent.getParcelableExtra( "com.mivorio.dev5.app197875.extra.CURRENT_ITEM" );
			// All five conditions must hold. For example, if the playlist's current index is 3
			// while track 2 is shown, the else branch resets progress and shows the play button
			// instead.
			if ( playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack && currentItem.isSameAs( episode.playlist.getCurrentItem() ) ) {
				// The STATE extra must be the exact name of a PlaybackState constant for valueOf
				// to accept it.
				PlaybackState state = PlaybackState.valueOf( stateString );
				episode.setPlayingUi( state == PlaybackState.Playing );
	            if ( state == PlaybackState.Playing ) {
	            	episode.refreshSeekBar();
	            	episode.showLoadingIndicator();
	            	// getStatusOrDefault keeps a known cache status such as DOWNLOADED on screen.
	            	// It falls back to PLAYING only when the cache reports NONE or is not bound.
	            	episode.updateStatus( episode.getStatusOrDefault( episode.getCurrentUri(), CacheStatus.PLAYING ) );
	            } else if ( state == PlaybackState.Paused ) {
	            	episode.showPausedIndicator();
	            	// Paused always shows the PAUSED label, whatever the cache holds for this uri.
	            	episode.updateStatus( CacheStatus.PAUSED );
	            } else if ( state == PlaybackState.Stopped ) {
	            	episode.resetProgress();
	            	episode.showLoadingIndicator();
	            	episode.updateStatus( episode.getStatusOrDefault( episode.getCurrentUri(), CacheStatus.STOPPED ) );
	            } else if ( state == PlaybackState.Preparing ) {
	            	episode.showLoadingIndicator();

	            	if ( episode.playlist != null ) {
	            		AudioItem shownItem = episode.playlist.getItem( episode.currentTrack );
	            		if ( shownItem != null && shownItem.isRemote() ) {
			            	// Buffering is shown only for a remote item that is not in the cache,
			            	// or when no cache service is bound to ask.
			            	if ( episode.cacheService == null || !episode.cacheService.isDownloaded( shownItem.getUri() ) ) {
	            				// streaming, not in cache
	    	            		episode.setStatus( episode.getString( R.string.buffering ) );
			            	}
	            		}
	            	}
	            }

	            // The go-to-current-track menu item is re-evaluated only for the Playing state.
	            if ( PlaybackState.valueOf( stateString ) == PlaybackState.Playing ) {
	            	episode.updateGotoItem();
	            }
	        } else {
	        	// these broadcasts are for a different track
	        	episode.resetProgress();
	        	episode.setPlayingUi( false );
	        	episode.showLoadingIndicator();
	        }
	    } else if ( "com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED".equals( action ) ) {
	        String uri = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FILE" );
	        // isCurrentFile rejects a null or empty uri, so a broadcast without the FILE extra is
	        // ignored.
	        if ( episode.isCurrentFile( uri ) ) {
	        	int seekPosition = intent.getIntExtra( "com.mivorio.dev5.app197875.extra.SEEK_POSITION", 0 );
	        	SeekBar seekBar = episode.getSeekBar();
	        	if ( seekBar != null ) {
	        		// The position is in milliseconds, the same unit as the seek bar maximum. That
	        		// maximum comes from the service duration or from the item duration times
	        		// 1000.
	        		seekBar.setProgress( seekPosition );
	            	episode.setCurrentTime( FormatUtils.formatMillis( seekPosition ) );
	        	}
	        	if ( episode.cacheService != null ) {
	        		// The saved position is what the screen restores when the service is not on
	        		// this track.
	        		episode.cacheService.setProgress( uri, seekPosition );
	        	}
	        }
	    } else if ( "com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
	    } else if ( "com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED".equals( action ) ) {
	    	// A missing index gives -1. showTrack runs only when the index differs from the shown
	    	// track, so a repeated broadcast for the same track does not redraw the screen.
	    	int index = intent.getIntExtra( "com.mivorio.dev5.app197875.extra.TRACK_INDEX", -1 );
	    	if ( index != episode.currentTrack ) {
	    		episode.showTrack( index );
	    	}
	    } else if ( "com.mivorio.dev5.app197875.broadcast.ERROR".equals( action ) ) {
	    	// Errors are shown only while the audio service is bound.
	    	if ( episode.audioService != null ) {
	    		episode.updateStatus( CacheStatus.ERROR );
	    	}
	    }
	}
}
