/*
 * Mirrors audio cache service broadcasts in the episode screen it was built with, writing directly
 * into that activity's package-visible fields and methods. Apart from the cache-loaded branch,
 * each branch reads a uri extra and acts only when it equals the uri of the track on screen, so
 * events for other episodes are dropped. Depending on the action, it rewrites the status line,
 * hides the download progress bar, shows a toast or refreshes menu visibility through
 * updateMenuItems. A finished or already cached download can also start playback. In that case the
 * playing status goes to both the screen and the cache service before the PLAY intent is sent
 * through startAudioService.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast2187_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Activity whose views and state this receiver updates. onStart creates and registers a new
	 * receiver when none is held, and onStop unregisters it and drops the reference.
	 */
	final Podcast2187_Episode episode;

	public Podcast2187_Episode$AudioCacheServiceReceiver( Podcast2187_Episode episode ) {
		this.episode = episode;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
		if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED".equals( action ) ) {
			String cacheFilename = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FILENAME" );
			if ( cacheFilename != null ) {
				// The name matches the file that onStop asks the cache service to save, so only a
				// load of this screen's cache file refreshes the menu.
				if ( cacheFilename.equals( "Podcast2187_cache.dat" ) ) {
					episode.updateMenuItems();
		    	}
			}
		} else if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
			String file = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FILE" );
			// An empty extra is rejected first because getCurrentUri returns an empty string when
			// no playlist is loaded, and the two would otherwise compare equal.
			if ( file != null && file.length() > 0 ) {
				if ( file.equals( episode.getCurrentUri() ) ) {
					String statusString = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.STATUS" );
					if ( statusString != null ) {
						// The STATUS extra must be the exact name of a CacheStatus constant, since
						// valueOf throws IllegalArgumentException for any other text.
						CacheStatus status = CacheStatus.valueOf( statusString );
						episode.updateStatus( status );
						episode.updateMenuItems();
					}
				}
			}
		} else if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED".equals( action ) ) {
			String fromUri = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( episode.getCurrentUri() ) ) {
					// The deleted text replaces the status line at once. An EpisodeStateRefresher
					// built from this receiver is then posted on the activity's handler to run
					// 4500 ms later.
					episode.setStatus( context.getString( R.string.status_deleted ) );
					if ( episode.handler != null ) {
						episode.handler.postDelayed( new EpisodeStateRefresher( this ), 4500 );
					}
					// The activity itself serves as the toast context.
					Toast toast = Toast.makeText( episode, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG );
					toast.show();
				}
			}
		} else if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED".equals( action ) ) {
			// download has been cancelled
			String from = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( from != null && from.length() > 0 ) {
				if ( from.equals( episode.getCurrentUri() ) ) {
					episode.updateStatus( CacheStatus.CANCELLED );
					episode.updateMenuItems();
				}
			}
		} else if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
			String fromUri = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( episode.getCurrentUri() ) ) {
					episode.updateMenuItems();
				}
			}
		} else if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
			// file has been downloaded or was already cached
			String fromUri = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( episode.getCurrentUri() ) ) {
					// The bar is looked up lazily into the shared field, so this receiver and the
					// file downloader receiver reuse one view reference.
					if ( episode.downloadProgress == null ) {
						episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
					}
					if ( episode.downloadProgress != null ) {
						episode.downloadProgress.setVisibility( View.GONE );
					}

					episode.updateMenuItems();

					// Without the AUTOPLAY extra the default false applies, and the item is only
					// marked as downloaded.
					boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev5.app197875.extra.AUTOPLAY", false );

					if ( autoPlay ) {
						// tell the service to start playing
						Intent startIntent = new Intent( "com.mivorio.dev5.app197875.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class );
						// The screen shows PLAYING before the service is asked to play.
						episode.updateStatus( CacheStatus.PLAYING );
						if ( fromUri != null && episode.cacheService != null && episode.playlist != null ) {
							// With no bound audio service the position is -1 and only the status
							// is stored. Otherwise the service's current position is stored with
							// the status, so the cache keeps the resume point that the seek bar
							// shows.
							int position = episode.audioService != null ? episode.audioService.getPosition() : -1;

							if ( position != -1 ) {
								// update the status to match what the ui shows
								episode.cacheService.setProgressStatus( fromUri, position, CacheStatus.PLAYING );
							} else {
								episode.cacheService.setStatus( fromUri, CacheStatus.PLAYING );
							}
						}
						// Same track index and player type 2 that startPlayback sends. Player type
						// 2 is also the value the audio service receiver requires before it
						// applies a state broadcast.
						startIntent.putExtra( "com.mivorio.dev5.app197875.extra.TRACK_INDEX", episode.currentTrack );
						startIntent.putExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2 );
						episode.startAudioService( startIntent );
					} else {
						// Without autoplay the download only settles as DOWNLOADED, both on screen
						// and in the cache service.
						episode.updateStatus( CacheStatus.DOWNLOADED );

						if ( fromUri != null && episode.cacheService != null && episode.playlist != null ) {
							int position = episode.audioService != null ? episode.audioService.getPosition() : -1;

							if ( position != -1 ) {
								// update the status to match what the ui shows
								episode.cacheService.setProgressStatus( fromUri, position, CacheStatus.DOWNLOADED );
							} else {
								episode.cacheService.setStatus( fromUri, CacheStatus.DOWNLOADED );
							}
						}
					}
				}
			}

		} else if ( "com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR".equals( action ) ) {
			String from = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( from != null && from.length() > 0 ) {
				if ( from.equals(episode.getCurrentUri() ) ) {
					String msg = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.ERROR_MESSAGE" );
					// A non-empty message is shown through the error_message format string. A
					// missing or empty one falls back to the generic ERROR label.
					if ( msg != null && msg.length() > 0 ) {
						String status = context.getString( R.string.error_message, msg );
						episode.setStatus( status );
					} else {
						episode.updateStatus( CacheStatus.ERROR );
					}
		    		episode.updateMenuItems();
				}
			}
		}
	}
}
