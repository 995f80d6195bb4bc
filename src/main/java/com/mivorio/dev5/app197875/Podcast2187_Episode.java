/*
 * Activity that shows one track of the current podcast playlist and lets the user play, pause,
 * stop, rewind, stream, download, cancel, delete and share it. The playlist and currentTrack pick
 * the shown item, and getCurrentUri derives its uri, which the three broadcast receivers compare
 * against before touching the screen. onStart loads the playlist, shows the track, binds the audio
 * and cache services and registers the receivers. onStop saves the cache, unbinds, unregisters and
 * drops cached views. Commands go to a bound service directly when one is set, and otherwise
 * travel as intents through startService; status labels come from the cache service's per-uri
 * CacheStatus.
 */
package com.mivorio.dev5.app197875;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast2187_Episode extends SherlockActivity {

	/**
	 * Shared by every instance; supplies the action bar icon in onCreate.
	 */
	private static IconProvider iconProvider = new IconProvider();

	/**
	 * Static switch that gates the download entries in the context menu and the download, cancel
	 * and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Index of the shown item in playlist, or -1 when none. It changes only in showTrack, when the
	 * index has an item, and is saved under "Track" in onSaveInstanceState.
	 */
	int currentTrack = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;

	private View buttonsView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageView backgroundImage;

	/**
	 * These four are set in onCreateOptionsMenu and stay null until the menu exists, which is why
	 * each menu update checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by setCurrentTime. Until that happens, showLoadingIndicator does nothing.
	 */
	TextView timeCurrent;
	private TextView timeTotal;

	private TextView statusText;

	/**
	 * Cached view lookups. onStop clears seekBar, and its maximum and progress are in
	 * milliseconds.
	 */
	SeekBar seekBar;
	ProgressBar downloadProgress;

	int themeIndex = -1;

	/**
	 * Used by the audio cache receiver to post a delayed refresh after a delete.
	 */
	final Handler handler = new Handler();

	private EpisodePlayClickListener playClickListener = new EpisodePlayClickListener( this, (byte) 0 );
	private EpisodePauseClickListener pauseClickListener = new EpisodePauseClickListener( this, (byte) 0 );
	private ServiceConnection audioConnection = new EpisodePlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection(this);

	private TimeViewBlinker timeBlinker = new TimeViewBlinker(new EpisodeIndicatorBlinker(this));
	/**
	 * Posted on the seek bar one second after refreshSeekBar finds the service playing the shown
	 * track.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater( this );
	private Podcast2187_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast2187_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast2187_Episode$AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Bound and request flags work in pairs. The request flag stops onStart from issuing a second
	 * bindService while one is pending, and onStop clears both along with the service reference so
	 * the next start binds again.
	 */
	boolean audioServiceBound;
	private boolean audioBindRequested;
	boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Null while not bound; onStop resets both to null after unbinding.
	 */
	AudioService audioService;
	AudioCacheService cacheService;

	boolean timeHidden;
	/**
	 * Fetched from Podcast2187_PlaylistManager in onStart and onNewIntent.
	 */
	Playlist playlist;

	/**
	 * Mode used by the plain play entry; onStart replaces it with the user's preference.
	 */
	PlayMode playMode = PlayMode.STREAM;

	// ------------------------------------------------------------------
	// Seekbar
	// ------------------------------------------------------------------

	final SeekBar getSeekBar() {
		// Lazy lookup kept until onStop clears the field.
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		return seekBar;
	}

	/**
	 * Returns the cache's status for uri unless that is NONE. For example, a DOWNLOADED cache
	 * status is returned as is, while NONE, or no bound cache service, yields defaultValue.
	 */
	final CacheStatus getStatusOrDefault( String uri, CacheStatus defaultValue ) {
		CacheStatus cacheStatus;
		if ( cacheService != null ) {
			cacheStatus = cacheService.getStatus( uri );
		} else {
			cacheStatus = CacheStatus.NONE;
		}

    	if ( cacheStatus == CacheStatus.NONE ) {
    		cacheStatus = defaultValue;
    	}

    	return cacheStatus;
	}

	/**
	 * Draws every field of the item at index track, then syncs status, seek position, menus and
	 * play state. A null playlist, or an index for which getItem returns null, leaves currentTrack
	 * and the screen unchanged.
	 */
	final void showTrack( int track ) {
		if ( playlist != null ) {
			AudioItem item = playlist.getItem( track );
			if ( item != null ) {
				currentTrack = track;
				String title = item.getTitle();
				String description = item.getDescription();

				int duration = item.getDuration();
				String date = item.getPubDate();

				if ( date != null && date.length() > 0 ) {
					// A parsable date becomes relative text at minute resolution with abbreviated
					// units and month. An unparsable one is shown as given, and a missing one
					// hides the date row.
					Date parsedDate = DateFormatter.parse( date );
					Date now = new Date();
					String relative = null;
					if ( parsedDate != null ) {
						CharSequence cs = DateUtils.getRelativeTimeSpanString( parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH );
						relative = cs.toString();
					} else {
						relative = date;
					}

					date = relative;
				} else {
					date = "";
				}

				TextView titleText = (TextView) findViewById( R.id.title_text );
				if ( titleText != null ) {
					titleText.setText( title );
				}

				TextView trackText = (TextView) findViewById( R.id.track_text );
				if ( currentTrack != -1 && playlist != null ) {
					// The counter is one-based: currentTrack 0 in a 12-item playlist fills x_of_y
					// with 1 and 12.
					String track_of = getString( R.string.x_of_y, currentTrack + 1, playlist.size() );
					if ( trackText != null ) {
						trackText.setText( track_of );
						trackText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( trackText != null ) {
						trackText.setVisibility( View.GONE );
					}
				}

				TextView dateText = (TextView) findViewById( R.id.date_text );
				if ( date != null && date.length() > 0 ) {
					if ( dateText != null ) {
						dateText.setText( date );
						dateText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( dateText != null ) {
						dateText.setVisibility( View.GONE );
					}
				}

				TextView descText = (TextView) findViewById( R.id.description_text );
				if ( descText != null ) {
					if ( description != null ) {
						descText.setText( description );
					} else {
						descText.setText( getString( R.string.no_description ) );
					}
				}

				TextView artistHeader = (TextView) findViewById( R.id.artist_heading );
				View artistLine = findViewById( R.id.artist_line );
				TextView artistText = (TextView) findViewById( R.id.artist_text );

				String artist = item.getArtist();

				// An empty artist hides the heading, the divider line and the text together.
				if ( artist.length() > 0 ) {
					if ( artistHeader != null ) {
						artistHeader.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistText != null ) {
						artistText.setText( artist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeader != null ) {
						artistHeader.setVisibility( View.GONE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if ( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}

				// Restores the saved status label and resume position of this uri from the cache
				// service, when it is bound.
				refreshStatus( item.getUri() );
				updateFileProgress( item.getUri() );

		        // Item duration is in seconds while the seek bar works in milliseconds, so 300 s
		        // gives a maximum of 300000. A zero duration leaves the previous maximum and total
		        // text in place.
		        if ( duration > 0 ) {
		        	setTotalTime( FormatUtils.formatSeconds( duration ) );
		        	if ( getSeekBar() != null ) {
		        		seekBar.setMax( duration * 1000 );
		        	}
		        }

		        updateGotoItem();
		        updateMenuItems();

		        // Applies the same state mapping as the audio service receiver, but reads the
		        // state from the bound service instead of a broadcast.
		        if ( audioService != null ) {
		        	setPlayingUi( audioService.isPlaying() );

		        	PlaybackState state = audioService.getPlaybackState();
		        	if ( state == PlaybackState.Playing ) {
		            	refreshSeekBar();
		            	showLoadingIndicator();
		            	updateStatus( getStatusOrDefault( getCurrentUri(), CacheStatus.PLAYING ) );
		            } else if ( state == PlaybackState.Paused ) {
		            	showPausedIndicator();
		            	updateStatus( CacheStatus.PAUSED );
		            } else if ( state == PlaybackState.Stopped ) {
		            	resetProgress();
		            	showLoadingIndicator();
		            	updateStatus( getStatusOrDefault( getCurrentUri(), CacheStatus.STOPPED ) );
		            } else if ( state == PlaybackState.Preparing ) {
		            	showLoadingIndicator();

		            	if ( playlist != null ) {
		            		AudioItem currentItem = playlist.getItem( currentTrack );
		            		if ( currentItem != null && currentItem.isRemote() ) {
				            	if ( cacheService == null || !cacheService.isDownloaded( currentItem.getUri() ) ) {
		            				// streaming, not in cache
		    	            		setStatus( getString( R.string.buffering ) );
				            	}
		            		}
		            	}
		            }
		        }
			}
		}
	}

	/**
	 * Starts the service as well as binding it; a started service keeps running after onStop
	 * unbinds. Binding happens only when not yet bound, and when already bound the seek bar is
	 * refreshed at once.
	 */
	void startAudioService( Intent intent ) {
		startService( intent );
		if ( !audioServiceBound ) {
			audioBindRequested = true;
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is not in the menu yet, so overlapping branches cannot add the
	 * same entry twice.
	 */
	private static final void addMenuItem( ContextMenu contextMenu, int id, int title ) {
		if ( contextMenu.findItem( id ) == null ) {
			contextMenu.add( Menu.NONE, id, Menu.NONE, title );
		}
	}

	/**
	 * Shows the pause button while playing and the play button otherwise. The click listener of
	 * the whole buttons area points at the opposite action, so a tap there pauses while playing
	 * and plays otherwise.
	 */
	void setPlayingUi( boolean playing ) {
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( buttonsView == null ) {
			buttonsView = findViewById( R.id.buttons );
		}

		if ( buttonsView != null ) {
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
		}
		if ( playButton != null ) {
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		}
		if ( pauseButton != null ) {
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		}
	}

	// ------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------

	private boolean canDownload( String uri ) {
		// Returns false without a cache service. Otherwise any status except QUEUED, DOWNLOADING,
		// DOWNLOADED and PLAYING allows a new download, for example CANCELLED or ERROR after a
		// failed attempt.
		boolean can = false;
		if ( cacheService != null ) {
			CacheStatus status = cacheService.getStatus( uri );
			can = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}
		return can;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylistId() );
	}

	private boolean isDownloadPending( String uri ) {
		boolean pending = false;
		if ( cacheService != null ) {
			CacheStatus status = cacheService.getStatus( uri );
			pending = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		return pending;
	}

	/**
	 * Stricter than isServicePlayingPlaylist, because the service's current index must also be the
	 * shown track. It does not check whether audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylistId() ) && audioService.getCurrentIndex() == currentTrack;
	}

	// ------------------------------------------------------------------
	// Internal methods
	// ------------------------------------------------------------------

	final boolean isCurrentFile( String fileUri ) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals( getCurrentUri() );
	}

	/**
	 * Repeats the isPlayingCurrentTrack check inline. It records PAUSED in the cache before
	 * sending PAUSE, so the saved status already matches when the service reacts.
	 */
	final void pausePlayback() {
		if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylistId() ) && audioService.getCurrentIndex() == currentTrack ) {
			if ( cacheService != null ) {
				cacheService.setStatus( getCurrentUri(), CacheStatus.PAUSED );
			}
			// tell the service to pause
			startService( new Intent( "com.mivorio.dev5.app197875.audio.action.PAUSE", null, getApplicationContext(), AudioService.class ) );
		}
	}

	/**
	 * Writes free text into the status line; updateStatus is the variant that takes a CacheStatus
	 * label.
	 */
	final void setStatus( String text ) {
        if ( statusText == null ) {
        	statusText = (TextView) findViewById( R.id.status_text );
        }
        if ( statusText != null ) {
            statusText.setText( text );
        }
	}

	/**
	 * Seek bar position in milliseconds, or 0 without a seek bar. startPlayback sends it as
	 * SEEK_TO and saves it as progress.
	 */
	private int getProgressPosition() {
		int playFrom = 0;

		if ( getSeekBar() != null ) {
			playFrom = seekBar.getProgress();
		}

		return playFrom;
	}

	/**
	 * Without a bound cache service the status text is left as it is.
	 */
	final void refreshStatus( String fileUri ) {
		if ( cacheService != null ) {
			CacheStatus status = cacheService.getStatus( fileUri );
			updateStatus( status );
		}
	}

	/**
	 * Empty string when no playlist is loaded or no track is shown. isCurrentFile rejects empty
	 * uris, so then nothing matches.
	 */
	final String getCurrentUri() {
		return playlist != null ? playlist.getUri( currentTrack ) : "";
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar and time text unchanged.
	 */
	final void updateFileProgress( String fileUri ) {
		if ( cacheService != null ) {
			int progress = cacheService.getProgress( fileUri );
			if ( progress > 0 && getSeekBar() != null ) {
				seekBar.setProgress( progress );
				setCurrentTime( FormatUtils.formatMillis( progress ) );
			}
		}
	}

	/**
	 * The item shows only when the service plays this playlist, a track is shown and the
	 * playlist's current index is not the shown track. For example, index 4 with track 2 shown
	 * makes it visible. The menu is invalidated only when the visibility changes.
	 */
	final void updateGotoItem() {
		if ( gotoCurrentTrackItem != null ) {
  		 	boolean isVisible = gotoCurrentTrackItem.isVisible();

  		 	boolean shouldBeVisible = audioService != null && currentTrack != -1 && isServicePlayingPlaylist() && !( playlist != null && playlist.getCurrentIndex() == currentTrack );

  		 	if ( isVisible != shouldBeVisible ) {
  		 		gotoCurrentTrackItem.setVisible( shouldBeVisible );
  		 		invalidateOptionsMenu();
  		 	}
  		}
	}

	private void setTotalTime( String time ) {
		if ( timeTotal == null ) {
			timeTotal = (TextView) findViewById( R.id.time_total );
		}

    	if ( timeTotal != null ) {
    		timeTotal.setText( time );
    	}
	}


	/**
	 * Changes the visibility of the download, cancel and delete items only where it differs from
	 * the computed value. The menu is redrawn once at the end if anything changed. Without a cache
	 * service or playlist, all three items are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;

		if ( cacheService != null && playlist != null ) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem( currentTrack );
			// Only a remote item that is not yet in the cache is downloadable, so other items
			// never offer download or cancel.
			boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded( uri );

			if ( downloadItem != null ) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadable && canDownload( uri );
				if ( isVisible != shouldBeVisible ) {
					downloadItem.setVisible( shouldBeVisible );
					invalidate = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while the status is DOWNLOADING.
				boolean shouldBeVisible = isDownloadable && cacheService != null && cacheService.getStatus( uri ) == CacheStatus.DOWNLOADING;
				if ( isVisible != shouldBeVisible ) {
					cancelDownloadItem.setVisible( shouldBeVisible );
					invalidate = true;
				}
			}
			if ( deleteItem != null ) {
				boolean isVisible = deleteItem.isVisible();
				// Delete is shown for a remote item that is already in the cache.
				boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isDownloaded( getCurrentUri() );
				if ( isVisible != shouldBeVisible ) {
					deleteItem.setVisible( shouldBeVisible );
					invalidate = true;
				}
			}
		} else {
			if ( downloadItem != null ) {
				if ( downloadItem.isVisible() ) {
					downloadItem.setVisible( false );
					invalidate = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				if ( cancelDownloadItem.isVisible() ) {
					cancelDownloadItem.setVisible( false );
					invalidate = true;
				}
			}
			if ( deleteItem != null ) {
				if ( deleteItem.isVisible() ) {
					deleteItem.setVisible( false );
					invalidate = true;
				}
			}
		}

		if ( invalidate ) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime( String time ) {
		if ( timeCurrent == null ) {
			timeCurrent = (TextView) findViewById( R.id.time_current );
		}

    	if ( timeCurrent != null ) {
    		timeCurrent.setText( time );
    	}
	}

	/**
	 * Zeroes the seek bar and the time text, but leaves the total time and the saved cache
	 * progress alone.
	 */
	final void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}

		setCurrentTime( "0:00" );
	}


	/**
	 * Looks the seek bar up again on every call and does nothing without it or without a bound
	 * audio service. When the service is prepared on the shown track, maximum, position and total
	 * come from the service and progressUpdater is scheduled while playing. Otherwise the position
	 * saved in the cache for the shown item is restored.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null && audioService != null ) {
			boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist( audioService.getPlaylistId() ) && audioService.getCurrentIndex() == currentTrack;
			if ( audioService.isPrepared() && isCurrentTrack ) {
				seekBar.setMax( audioService.getDuration() );

				int seekPos = audioService.getPosition();
				if ( seekPos > 0 ) {
					seekBar.setProgress( seekPos );
					setCurrentTime( FormatUtils.formatMillis( seekPos ) );
				} else {
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}

				// A zero or negative duration shows "0:00" as the total.
				int duration = audioService.getDuration();
				if ( duration > 0 ) {
					setTotalTime( FormatUtils.formatMillis( duration ) );
				} else {
					setTotalTime( "0:00" );
				}

				if ( audioService.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			} else {
				AudioItem item = null;
				if ( playlist != null ) {
					item = playlist.getItem( currentTrack );
				}
				if ( cacheService != null && item != null ) {
					int progress = cacheService.getProgress( item.getUri() );
					if ( progress > 0 ) {
						seekBar.setProgress( progress );
						setCurrentTime( FormatUtils.formatMillis( progress ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
				} else {
					// Without a cache service or item only the bar is zeroed; the time text keeps
					// its last value.
					seekBar.setProgress( 0 );
				}
			}
			// The change listener is reattached on each call, since the seek bar was just looked
			// up again.
			seekBar.setOnSeekBarChangeListener( new SeekBarChangeListener(this) );
			// The buttons show pause only when the service is playing and the shown track is its
			// current one.
			setPlayingUi( audioService.isPlaying() && isCurrentTrack );
		}
	}

	final void showPausedIndicator() {
		if ( timeBlinker != null ) {
			timeBlinker.showPaused();
		}
	}

	/**
	 * Needs timeCurrent, which only setCurrentTime looks up.
	 */
	final void showLoadingIndicator() {
		if ( timeBlinker != null && timeCurrent != null ) {
			timeBlinker.showLoading();
			timeCurrent.setVisibility( View.VISIBLE );
		}
	}

	// ------------------------------------------------------------------
	// Activity overrides
	// ------------------------------------------------------------------

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

        this.setContentView( R.layout.podcast_episode_podcast2187 );

        TextView statusTextView = (TextView) findViewById( R.id.status_text );
        if ( statusTextView != null ) {
	        try {
	            // An invalid color string throws IllegalArgumentException, which is ignored so the
	            // layout's own color stays.
	            statusTextView.setTextColor( ColorUtils.parseColor( "#bebebe" ) );
	        } catch ( IllegalArgumentException ex ) {
	        	// do nothing -- color was invalid
	        }
        }

        if ( playButton == null ) {
        	playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
        	playButton.setOnClickListener( playClickListener );
        	// Long-pressing play, pause or the button area opens the menu built in
        	// onCreateContextMenu.
        	registerForContextMenu( playButton );
        }
        if ( pauseButton == null ) {
        	pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
        	pauseButton.setOnClickListener( pauseClickListener );
        	registerForContextMenu( pauseButton );
        }
        if ( buttonsView == null ) {
        	buttonsView = (View) findViewById( R.id.buttons );
        }
        if ( buttonsView != null ) {
        	registerForContextMenu( buttonsView );
        }
        if ( themeIndex == -1 ) {
            // The theme index is resolved only once, while it is still -1.
            themeIndex = ActionBarHelper.getThemeIndex( this, "com.mivorio.dev5.app197875.Podcast2187" );
        }
        ActionBar bar = getSupportActionBar();
        if ( bar != null ) {
	        ActionBarHelper.applyIcon( bar, iconProvider.getIcon( this, "list" ) );
	        if ( themeIndex >= 0 ) {
	        	ActionBarHelper.getAppTitle(this, themeIndex);
	        } else {
	            String title = getString( R.string.app_name );
	        }
        }

        backgroundImage = (ImageView) findViewById( R.id.background_image );
        if ( backgroundImage != null ) {
        	// The background image is loaded from a resource, and a semi-transparent color is laid
        	// over it.
        	ImageLoader.loadImage( backgroundImage, getResources(), R.drawable.podcast2187_background_image );
        }

        View backgroundFrosting = (View) findViewById( R.id.background_frosting );
        if ( backgroundFrosting != null ) {
        	backgroundFrosting.setBackgroundColor( 0x7F333333 );
        }
        if ( savedInstanceState != null ) {
        	// This key is written by onSaveInstanceState. onStart shows the restored track once
        	// the playlist is loaded, since it prefers a non-negative currentTrack over the
        	// intent's TRACK_INDEX.
        	currentTrack = savedInstanceState.getInt( "Track" );
        	if ( playlist != null && currentTrack != -1 ) {
        		showTrack( currentTrack );
        	}
        }

        if ( playlist != null && currentTrack == -1 ) {
			Intent intent = getIntent();
			if ( intent != null ) {
				int position = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast2187_PlaylistManager.getCurrentPlaylist();
				showTrack( position );
			}
        }

        ActivityTracker.onCreate( this );

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
    	// Entry ids 11 to 19 are the ones dispatched in onContextItemSelected. Without a cache
    	// service or playlist the menu holds only its header.
    	super.onCreateContextMenu( menu, v, menuInfo );

    	if ( menu != null ) {
        	menu.setHeaderTitle( R.string.audio_context_menu_title );

        	if ( cacheService != null && playlist != null ) {
        		AudioItem item = playlist.getItem( currentTrack );
        		// Missing items, items that are not remote and downloaded items get play, pause
        		// and stop. Remote items not in the cache get the download and stream entries
        		// instead.
        		if ( item == null || !item.isRemote() || cacheService.isDownloaded( getCurrentUri() ) ) {
        			// not streamable, so just play the file (and/or allow deletion if downloaded already)

        			if ( audioService != null ) {
        				// Play appears unless this track is playing, pause only while it plays,
        				// and stop while it plays or is paused.
        				if ( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
        					addMenuItem( menu, 15, R.string.audio_context_menu_play );
        				}
        				if ( isPlayingCurrentTrack() && audioService.isPlaying() ) {
        					addMenuItem( menu, 16, R.string.audio_context_menu_pause );
        				}

        				if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
        					addMenuItem( menu, 17, R.string.audio_context_menu_stop );
        				}
        			} else if ( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
    					addMenuItem( menu, 15, R.string.audio_context_menu_play );
        			}

        		} else {
        			// streamable, so download is allowed
        			if ( downloadEnabled && canDownload( getCurrentUri() ) ) {
        		        addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
        		        addMenuItem( menu, 12, R.string.audio_context_menu_download );
        			}
        	        if ( isDownloadPending( getCurrentUri() ) ) {
        	        	addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
        	        }
        	        String uri = getCurrentUri();
        	        CacheStatus status;
        	        // Streaming is offered unless the status is STREAMING, DOWNLOADING,
        	        // DOWNLOADED, PLAYING or PAUSED. For example, NONE or QUEUED still offers it.
        	        boolean canStream = cacheService != null && ( status = cacheService.getStatus( uri ) ) != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
        	        if ( canStream ) {
        	        	addMenuItem( menu, 14, R.string.audio_context_menu_stream );
        	        }
	        		// isPlayingCurrentTrack is false when audioService is null, so the
	        		// short-circuit keeps these calls off a null service.
	        		if ( isPlayingCurrentTrack() && audioService.isPlaying() ) {
	        			addMenuItem( menu, 16, R.string.audio_context_menu_pause );
	        		}
	        		if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
	        			addMenuItem( menu, 17, R.string.audio_context_menu_stop );
	        		}
        		}

        		// Rewind needs a seek bar past zero. Delete is added for any downloaded item,
        		// whichever branch ran above.
        		if ( seekBar != null && seekBar.getProgress() > 0 ) {
        			addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
        		}
        		if ( cacheService.isDownloaded( getCurrentUri() ) ) {
        			addMenuItem( menu, 19, R.string.audio_context_menu_delete );
        		}
        	}
    	}
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
    	Dialog dialog = null;
        switch ( id ) {
	   	    case 0:
	   	    	// Dialog id 0 is built by DialogFactory; other ids go to the default handling.
	   	    	dialog = DialogFactory.create( this );
	   	        break;
		    default:
		        dialog = super.onCreateDialog( id );
		        break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( com.actionbarsherlock.view.Menu menu ) {
    	com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate( R.menu.podcast_episode_options_menu, menu );

    	// These references feed updateMenuItems, updateGotoItem and onPrepareOptionsMenu.
    	gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
	    downloadItem = menu.findItem( R.id.download );
	    cancelDownloadItem = menu.findItem( R.id.cancel_download );
	    deleteItem = menu.findItem( R.id.delete );

    	if ( shareEnabled ) {
	    	MenuItem shareActionItem = menu.findItem( R.id.share );
	    	if ( shareActionItem != null ) {
	            ShareActionProvider actionProvider = (ShareActionProvider) shareActionItem.getActionProvider();
	            if ( actionProvider != null ) {
		            actionProvider.setShareHistoryFileName( "share_history.xml" );

		            // The text is the title, then any artist, album and parsable date in
		            // parentheses, then the item uri. For example, artist A and album B with no
		            // date give "Title (A, B) uri". Without a playlist the activity title is
		            // shared instead.
		            String shareText = "";
		            String activityTitle = getTitle().toString();
			        if ( playlist != null ) {
			    		AudioItem item = playlist.getItem( currentTrack );
			    		if ( item != null ) {
			    			shareText += item.getTitle();
			    			String artist = item.getArtist();
			    			String album = item.getAlbum();
			    			String date = item.getPubDate();
			    			boolean paren = false;
			    			boolean hasArtist = artist != null && artist.length() > 0;
			    			boolean hasAlbum = album != null && album.length() > 0;
			    			boolean hasDate = date != null && date.length() > 0;
			    			if ( hasArtist || hasAlbum || hasDate ) {
			    				shareText += " (";
			    				paren = true;
			    				if ( hasArtist ) {
			    					shareText += artist;
			    					if ( hasAlbum ) {
			    						shareText += ", " + album;
			    					}
			    					if ( hasDate ) {
			    						Date parsedDate = DateFormatter.parse( date );
			    						if ( parsedDate != null ) {
			    							shareText += ", " + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
			    						}
			    					}
			    				} else if ( hasAlbum ) {
			    					shareText += album;
			    					if ( hasDate ) {
			    						Date parsedDate = DateFormatter.parse( date );
			    						if ( parsedDate != null ) {
			    							shareText += ", " + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
			    						}
			    					}
			    				} else if ( hasDate ) {
			    					Date parsedDate = DateFormatter.parse( date );
			    					if ( parsedDate != null ) {
			    						shareText += DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
			    					}
			    				}
			    			}
			    			if ( paren ) {
			    				shareText += ")";
			    			}

			    			shareText += " ";
			    			shareText += item.getUri();
			    		}
			    	} else {
			    		shareText = activityTitle;
			    	}

		            Intent sendIntent = new Intent( Intent.ACTION_SEND );
		            sendIntent.setType( "text/plain" );
		            // The built text is wrapped in the listening_to format string before it goes
		            // into the send intent.
		            sendIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, shareText ) );

		            actionProvider.setShareIntent( sendIntent );
	            }
	    	}
    	} else {
    		menu.removeItem( R.id.share );
    	}

	    // The common items are added after the episode items, and the super call runs last.
	    ActionBarHelper.inflateCommonItems( inflater, menu, true );

	    return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onDestroy() {
    	ActivityTracker.onDestroy( this );

        super.onDestroy();

        // Releases the background drawables so the image is not held after the activity is
        // destroyed.
        if ( backgroundImage != null ) {
        	backgroundImage.setImageDrawable( null );
        	backgroundImage.setBackgroundDrawable( null );
        	backgroundImage = null;
        }
    }


    @Override
    protected void onNewIntent( Intent intent ) {
    	if ( intent != null ) {
    		// Replaces the stored intent, so later getIntent calls such as the one in onStart see
    		// the new TRACK_INDEX.
    		setIntent( intent );

    		Playlist managerPlaylist = Podcast2187_PlaylistManager.getCurrentPlaylist();
    		// A null playlist from the manager keeps the current one.
    		if ( managerPlaylist != null ) {
    			playlist = managerPlaylist;
    		}

    		int position = intent.getIntExtra( "TRACK_INDEX", -1 );
    		// An index of -1 leaves the shown track as it was.
    		if ( position != -1 ) {
    			showTrack( position );
    		}
    	}
    }

    @Override
    public boolean onOptionsItemSelected( com.actionbarsherlock.view.MenuItem item ) {
    	boolean handled = true;
    	int itemId = item.getItemId();
    	switch ( itemId ) {
    		case R.id.stop: {
    			// Stop is sent only while the service is on this playlist.
    			if ( isServicePlayingPlaylist() ) {
    				// tell the service to stop
    				startService( new Intent( "com.mivorio.dev5.app197875.audio.action.STOP", null, getApplicationContext(), AudioService.class ) );
    			}
    			break;
    		}

    		case R.id.preferences: {
    			startActivity( new Intent( this, PodcastPreferences.class ) );
    			break;
    		}

    		case R.id.download: {
    			if ( cacheService != null ) {
    				// Download without autoplay. Without a bound cache service, a DOWNLOAD intent
    				// with AUTOPLAY false carries the same request.
    				cacheService.download( getCurrentUri(), false, false );
    			} else {
	    			Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
	    			intent.putExtra( "com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentUri() );
	    			intent.putExtra( "com.mivorio.dev5.app197875.extra.AUTOPLAY", false );
	    			startService( intent );
    			}
    			break;
    		}

    		case R.id.cancel_download: {
    			if ( cacheService != null ) {
    				// Cancelling needs the bound cache service; there is no intent fallback.
    				cacheService.cancelDownload( getCurrentUri() );
    			}
    			break;
    		}
    		case R.id.goto_current_track: {
    			if ( playlist != null ) {
    				// Jumps to the playlist's current index, or shows a toast when it is -1 or no
    				// playlist is loaded.
    				int trackIndex = playlist.getCurrentIndex();
    				if ( trackIndex != -1 ) {
    					showTrack( trackIndex );
    				} else {
    			   		Toast toast = Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG );
    			   		toast.show();
    				}
    			} else {
   			   		Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
   			   		toast.show();
    			}
    			break;
    		}
    		case R.id.rewind: {
    			if ( isServicePlayingPlaylist() ) {
					// Rewinding restarts the service and zeroes the saved progress of the
					// playlist's current item. The seek bar is zeroed only if the shown track is
					// the one being played.
					audioService.seekTo( 0 );

					if ( cacheService != null && playlist != null ) {
						AudioItem currentItem = playlist.getCurrentItem();

						if ( currentItem != null ) {
							cacheService.setProgress( currentItem.getUri(), 0 );
						}
					}

					// if this item has an associated seekbar, zero it as well
					if ( getSeekBar() != null && isPlayingCurrentTrack() ) {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
				}
    			break;
    		}
    		case R.id.delete: {
    			if ( cacheService != null ) {
    				cacheService.deleteItem( getCurrentUri() );
    			} else {
	    			Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
	    			intent.putExtra( "com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentUri() );
	    			startService( intent );
    			}
    			break;
    		}
    		default: {
	            // ActionBarHelper gets the first chance at other items; only unhandled ones reach
	            // the superclass.
	            if ( !ActionBarHelper.handleMenuItem( this, item ) ) {
	            	handled = super.onOptionsItemSelected( item );
	            }
    		}
    	}
        return handled;
    }

    @Override
    protected void onPause() {
    	ActivityTracker.onPause( this );

        super.onPause();
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
    }

    @Override
    public boolean onPrepareOptionsMenu( com.actionbarsherlock.view.Menu menu ) {
    	// Sets each visibility outright, unlike updateMenuItems and updateGotoItem, which change
    	// only differing items.
    	if ( gotoCurrentTrackItem != null ) {
	    	if ( playlist != null && audioService != null ) {
	    		boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylistId() );
	    		// The item shows when the playlist's current index differs from the shown track.
	    		int playlistIndex = playlist.getCurrentIndex();
	    		// For example, same playlist with playlistIndex 5 and currentTrack 2 makes it
	    		// visible, while playlistIndex -1 hides it.
	    		gotoCurrentTrackItem.setVisible( isSamePlaylist && playlistIndex != -1 && playlistIndex != currentTrack );
	    	} else {
	    		gotoCurrentTrackItem.setVisible( false );
	    	}
    	}

    	// With downloads disabled, or without a cache service or playlist, download, cancel and
    	// delete are all hidden.
    	if ( downloadEnabled && cacheService != null && playlist != null ) {
    		String uri = getCurrentUri();

    		AudioItem item = playlist.getItem( currentTrack );
    		boolean isDownloadable = item != null && item.isRemote() && !cacheService.isDownloaded( uri );

    		if ( downloadItem != null ) {
    			downloadItem.setVisible( isDownloadable && canDownload( uri ) );
    		}
    		if ( cancelDownloadItem != null ) {
    			// Cancel shows for QUEUED as well as DOWNLOADING here.
    			cancelDownloadItem.setVisible( isDownloadable && isDownloadPending( uri ) );
    		}
    		if ( deleteItem != null ) {
    			deleteItem.setVisible( item != null && item.isRemote() && cacheService.isDownloaded( getCurrentUri() ) );
    		}
    	} else {
    		if ( downloadItem != null ) {
    			downloadItem.setVisible( false );
    		}
    		if ( cancelDownloadItem != null ) {
    			cancelDownloadItem.setVisible( false );
    		}
    		if ( deleteItem != null ) {
    			deleteItem.setVisible( false );
    		}
    	}

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onBackPressed() {
    	ActivityTracker.onBackPressed( this );
    	// Finishes directly after notifying ActivityTracker, without calling the superclass.
    	finish();
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
    	boolean handled = true;
    	switch ( item.getItemId() ) {
    		// Download then play. The third argument is true, matching the AUTOPLAY true extra in
    		// the intent fallback; entry 12 uses false in both paths.
    		case 11: {
    			if ( cacheService != null ) {
    				cacheService.download( getCurrentUri(), false, true );
    			} else {
    				Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
    				intent.putExtra( "com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentUri() );
    				intent.putExtra( "com.mivorio.dev5.app197875.extra.AUTOPLAY", true );
    				startService( intent );
    			}
    			break;
    		}
    		case 12: {
    			if ( cacheService != null ) {
    				cacheService.download( getCurrentUri(), false, false );
    			} else {
    				Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
    				intent.putExtra( "com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentUri() );
    				intent.putExtra( "com.mivorio.dev5.app197875.extra.AUTOPLAY", false );
    				startService( intent );
    			}
    			break;
    		}
    		case 13: {
    			if ( cacheService != null ) {
    				cacheService.cancelDownload( getCurrentUri() );
    			}
    			break;
    		}
    		case 14: {
    			// Entry 14 forces streaming, while entry 15 uses the preferred playMode.
    			startPlayback( PlayMode.STREAM );
    			break;
    		}
    		case 15: {
    			startPlayback( playMode );
    			break;
    		}
    		case 16: {
    			// Pausing requires the service to be on the shown track.
    			if ( isPlayingCurrentTrack() ) {
    				pausePlayback();
    			}
    			break;
    		}
    		case 17: {
    			if ( isServicePlayingPlaylist() ) {
    				// tell the service to stop
    				startService( new Intent( "com.mivorio.dev5.app197875.audio.action.STOP", null, getApplicationContext(), AudioService.class ) );
    			}
    			break;
    		}
    		case 18: {
    			if ( isServicePlayingPlaylist() ) {
    				// Same rewind steps as the options item.
    				audioService.seekTo( 0 );

    				if ( cacheService != null && playlist != null ) {
    					AudioItem currentItem = playlist.getCurrentItem();

    					if ( currentItem != null ) {
    						cacheService.setProgress( currentItem.getUri(), 0 );
    					}
    				}

    				// if this item has an associated seekbar, zero it as well
    				if ( getSeekBar() != null && isPlayingCurrentTrack() ) {
    					seekBar.setProgress( 0 );
    					setCurrentTime( "0:00" );
    				}
    			}
    			break;
    		}
    		case 19: {
    			if ( cacheService != null ) {
    				// Delete goes straight to the bound cache service, or is sent as a DELETE
    				// intent when none is bound.
    				cacheService.deleteItem( getCurrentUri() );
    			} else {
    				Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
    				intent.putExtra( "com.mivorio.dev5.app197875.extra.FROM_URI", getCurrentUri() );
    				startService( intent );
    			}
    			break;
    		}
    		default: {
    			handled = super.onContextItemSelected( item );
    			break;
    		}
    	}
    	return handled;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    	ActivityTracker.onResume( this );
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
       return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );

        // Read back in onCreate under the same key.
        savedInstanceState.putInt( "Track", currentTrack );
    }

    @Override
    protected void onStart() {
        super.onStart();
    	ActivityTracker.onStart( this );

    	// The playlist is taken from the manager only if none is held yet.
    	if ( playlist == null ) {
    		playlist = Podcast2187_PlaylistManager.getCurrentPlaylist();
    	}
        if ( playlist != null ) {
			// The held track takes priority over the intent's index. An intent index of -1 leaves
			// nothing shown.
			if ( currentTrack != -1 ) {
				showTrack( currentTrack );
			} else {
				Intent intent = getIntent();
				if ( intent != null ) {
					int position = intent.getIntExtra( "TRACK_INDEX", -1 );


					if ( position != -1 ) {
						showTrack( position );
					}
				}
			}
        }

        // The preferred play mode is read on every start.
        playMode = PodcastPreferences.getDefaultPlayMode( this );

        // Bind requests are skipped while a bind is already done or pending.
        if ( !audioServiceBound && !audioBindRequested ) {
        	audioBindRequested = true;
			Intent intent = new Intent( "com.mivorio.dev5.app197875.audio.action.START", null, getApplicationContext(), AudioService.class );
			// Player type 2 is the value the audio service receiver requires in state broadcasts.
			intent.putExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheServiceBound && !cacheBindRequested ) {
        	cacheBindRequested = true;
			Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE );
        }

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// them, so one registration exists per start.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev5.app197875.broadcast.STATE_CHANGED" );
				   filter.addAction( "com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED" );
				   filter.addAction( "com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED" );
				   filter.addAction( "com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED" );
				   filter.addAction( "com.mivorio.dev5.app197875.broadcast.ERROR" );
				   filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new Podcast2187_Episode$AudioServiceReceiver( this );
			if ( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, filter );
			}
		}
		if ( fileDownloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED" );
				   filter.addAction( "com.mivorio.dev5.app197875.FileDownloader.broadcast.PROGRESS" );
				   filter.addAction( "com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED" );
				   filter.addAction( "com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR" );
				   filter.addCategory( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new Podcast2187_Episode$FileDownloaderReceiver( this );
			if ( fileDownloaderReceiver != null ) {
				registerReceiver( fileDownloaderReceiver, filter );
			}
		}
		if ( cacheReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED" );
				   filter.addAction( "com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE" );
				   filter.addAction( "com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE" );
				   filter.addAction( "com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED" );
				   filter.addAction( "com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED" );
				   filter.addAction( "com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR" );
				   filter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new Podcast2187_Episode$AudioCacheServiceReceiver( this );
			if ( cacheReceiver != null ) {
				registerReceiver( cacheReceiver, filter );
			}
		}

		// Seek bar values are applied only if audioService is already set at this point.
		refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ( cacheService != null ) {
			// The cache is saved under the same name the audio cache receiver checks when the
			// cache is loaded, using a SAVE_CACHE intent when the service is not bound.
			cacheService.startSaving( "Podcast2187_cache.dat" );
        } else {
			Intent intent = new Intent( "com.mivorio.dev5.app197875.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class );
			intent.putExtra( "com.mivorio.dev5.app197875.extra.FILENAME", "Podcast2187_cache.dat" );
			startService( intent );
        }

		// Clearing the flags and the service reference lets the next onStart bind again.
		if ( audioServiceBound ) {
			unbindService( audioConnection );
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if ( cacheServiceBound ) {
			unbindService( cacheConnection );
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregistering here stops broadcasts from updating a stopped screen, and nulling lets
		// onStart register fresh receivers.
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( fileDownloaderReceiver != null ) {
			unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		if ( cacheReceiver != null ) {
			unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}

		// Dropping the cached views makes the next lookups search the layout again.
		statusText = null;
		seekBar = null;

    	ActivityTracker.onStop( this );
    }

    // ------------------------------------------------------------------
    // Local methods
    // ------------------------------------------------------------------

	void startPlayback( PlayMode mode ) {
		// Nothing happens unless the playlist holds an item at currentTrack.
		if ( playlist != null && playlist.isValidIndex( currentTrack ) ) {
			if ( audioService != null ) {
				// make sure audio service is set to use this playlist
				audioService.setPlaylist( playlist );
				// Reset and activate only after setPlaylist, so the TRACK_INDEX sent below
				// refers to this playlist. When the service is not bound yet, these steps are
				// skipped and the PLAY intent alone carries the track.
				audioService.resetPlayer();
				audioService.setPlaylistActive( true );
			}

			AudioItem item = playlist.getItem( currentTrack );
			if ( item != null ) {
				// Local and bundled items both play at once, starting from the seek bar position,
				// which is also saved as progress.
				if ( item.isLocalFile() ) {
					Intent intent = new Intent( "com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra( "com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack );
					intent.putExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2 );
					int seekTo = getProgressPosition();
					intent.putExtra( "com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo );
					cacheService.setProgress( item.getUri(), seekTo );
					updateStatus( CacheStatus.PLAYING );
					startAudioService( intent );
				} else if ( item.isBundled() ) {
					Intent intent = new Intent( "com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra( "com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack );
					intent.putExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2 );
					int seekTo = getProgressPosition();
					intent.putExtra( "com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo );
					cacheService.setProgress( item.getUri(), seekTo );
					updateStatus( CacheStatus.PLAYING );
					startAudioService( intent );
				} else if ( !item.isLiveStream() && item.isRemote() ) {
					if ( cacheService != null ) {
	    				if ( cacheService.isDownloaded( item.getUri() ) ) {
	    					Intent intent = new Intent( "com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
	    					intent.putExtra( "com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack );
	    					intent.putExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2 );
	    					int seekTo = getProgressPosition();
	    					intent.putExtra( "com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo );
	    					cacheService.setProgress( item.getUri(), seekTo );
	    					// The status shows STREAMING if the service is already streaming this
	    					// file, and PLAYING otherwise.
	    					if ( audioService != null && isCurrentFile( audioService.getCurrentItem().getUri() ) && audioService.isStreaming() ) {
	    						updateStatus( CacheStatus.STREAMING );
	    					} else {
	    						updateStatus( CacheStatus.PLAYING );
	    					}
	    					startAudioService( intent );
	    				} else if ( mode == PlayMode.STREAM ) {
	    					Intent intent = new Intent( "com.mivorio.dev5.app197875.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
	    					intent.putExtra( "com.mivorio.dev5.app197875.extra.TRACK_INDEX", currentTrack );
	    					intent.putExtra( "com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2 );
	    					int seekTo = getProgressPosition();
	    					intent.putExtra( "com.mivorio.dev5.app197875.extra.SEEK_TO", seekTo );
	    					cacheService.setProgress( item.getUri(), seekTo );
	    					// Streaming shows PLAYING if the service already plays this file from
	    					// the cache, and STREAMING otherwise.
	    					if ( audioService != null && isCurrentFile( audioService.getCurrentItem().getUri() ) && audioService.isPlayingFromCache() ) {
	    						updateStatus( CacheStatus.PLAYING );
	    					} else {
	    						updateStatus( CacheStatus.STREAMING );
	    					}
	    					startAudioService( intent );
	    				} else if ( canDownload( item.getUri() ) ) {
	    					String from = item.getUri();
        	        		if ( from != null && from.length() > 0 ) {
        	        			if ( NetworkChecker.isStorageAvailable() ) {
	    	        				cacheService.setProgress( item.getUri(), getProgressPosition() );
	    	        				boolean success = cacheService.download( from, false, true );
	    	        				// A failed download start, or unavailable storage, is reported
	    	        				// only by a toast.
	    	        				if ( !success ) {
	    	            		   		Toast toast = Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG );
	    	            		   		toast.show();
	    	            			}
        	        			} else {
    	            		   		Toast toast = Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG );
    	            		   		toast.show();
    	            			}
        	        		}
	    				}
					} else {
	            		// Remote items need the bound cache service; without it only a toast is
	            		// shown.
	            		Toast toast = Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG );
	            		toast.show();
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status line, and every other status shows its label.
	 */
	void updateStatus( CacheStatus status ) {
		if ( statusText == null ) {
        	statusText = (TextView) findViewById( R.id.status_text );
		}
		if ( statusText != null ) {
			if ( status == CacheStatus.STOPPED || status == CacheStatus.READY ) {
				statusText.setText( "" );
			} else {
				statusText.setText( status.getLabel( this ) );
			}
		}
	}
}
