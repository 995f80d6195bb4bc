/*
 * Shows a podcast playlist as a list and lets the user play, download, share or inspect tracks by
 * sending intents to an audio service, an audio cache service and a playlist manager service, and
 * by calling the bound services directly. onCreate either builds the playlist from resource arrays
 * or asks the manager to load an expandable one, whose result arrives through receivers that
 * replace the playlist field and call refreshList. onStart binds the services and registers four
 * receivers, and onStop undoes both. Receivers and helper classes share package-private fields
 * such as playlist and audioService, which may be null at any time, so most uses check them first.
 */
package com.mivorio.dev5.app197875;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * List rows map onto playlist items shifted by playlistOffset; context menu items carry the row
 * position as their item id and the action as their group id.
 */
public class Podcast2187 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Handles the player buttons by view id. Play, pause and stop do nothing until the audio
	 * service is connected, while previous and next fall back to moving the local playlist cursor
	 * when the service isn't playing this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist first so TRACK_INDEX refers to it; without a
					// playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// The same player type value is sent by every PLAY and START intent in this
					// document.
					intent.putExtra("com.mivorio.dev5.app197875.extra.PLAYER_TYPE", 2);
					startService(intent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				boolean usePlaylist = isPlayingPlaylist();
				if (usePlaylist) {
					// isPlayingPlaylist is true only with a connected service, so audioService is
					// non-null here.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Only the playlist's current index moves and the rows are redrawn; nothing
					// starts playing.
					playlist.moveToPrevious();
					// Force the displayed list to update.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				boolean usePlaylist = isPlayingPlaylist();
				if (usePlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(PlaylistAdvance.MANUAL);
					// Force the displayed list to update.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle_box) {
				String msg;
				ShuffleMode mode = getShuffleMode();
				// Toggles between two modes: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL.
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);

				}
				setShuffleMode(mode, msg);

			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF, so a tap sets ONE_TRACK on the service and in the stored
				// preferences.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker is told of the back press before the superclass finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			index += playlistOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							// An item with no title and no URI gives empty text, so the share
							// falls back to naming the app.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// onPrepareDialog reads trackInfoItem to fetch the details for the
						// progress dialog shown next.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only remote tracks that aren't live streams can be downloaded. With the
					// cache service bound it is called directly; otherwise an intent starts it
					// with AUTOPLAY set, and its DOWNLOADED or ALREADY_IN_CACHE broadcast then
					// plays the track through AudioCacheServiceReceiver.
					if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// The third argument follows the AUTOPLAY extra of the intent path:
							// true here, false for the plain download below.
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev5.app197875.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent path.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case MENU_STREAM:
				// Streaming and playing both go through playTrack, which starts the service at the
				// progress the cache saved for the track.
				playTrack(index);
				break;
			case MENU_PLAY:
				playTrack(index);
				break;
			case MENU_PAUSE:
				// Pause and stop act only on the service's current track of this same playlist,
				// the test onCreateContextMenu also makes before offering them.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.notifyPlaylistChanged();
					audioService.setManualControl(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.notifyPlaylistChanged();
					audioService.setManualControl(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_REWIND: {
				// For the track the service is on, playback seeks to 0 and the saved cache
				// progress is cleared; for any other track only the saved progress is reset, which
				// playTrack later sends as SEEK_TO. Without a cache service that second case does
				// nothing and the rows aren't redrawn.
				boolean restart = false;
				if (audioService != null && playlist != null) {
					boolean useStream = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (useStream) {
						audioService.notifyPlaylistChanged();
						audioService.setManualControl(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						restart = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						restart = true;
					}
					if (restart) {
						// Force the displayed list to update.
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case MENU_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletion goes to the bound cache service or, without one, through a
						// DELETE intent; the DELETED broadcast then shows a toast if the track is
						// in this playlist.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5.app197875.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// -1 means the theme hasn't been read yet; the resolved index is later used for the app
		// title in share texts.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.applyIcon(ab, iconProvider.getIcon(this, "list"));
		}

		ListView listView = getListView();
		// The context menu built in onCreateContextMenu hangs off the list view.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast2187_background_image);
		}
		View frostedBackground = (View) findViewById(R.id.background_frosting);
		if (frostedBackground != null) {
			frostedBackground.setBackgroundColor(0x7F333333);
		}

		// True when the track info dialog was showing or being prepared.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here are the ones written by onSaveInstanceState; they must stay in
			// step.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared so refreshList does not start a track on its own after this creation.
		needsRestore = false;

		// A new load or a local build starts only when the manager is idle; otherwise the running
		// work reports back through the playlist receiver.
		if (!Podcast2187_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list needs expanding by the manager is decided from the track types and
			// files resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2187_track_types,
					R.array.Podcast2187_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// With track info to restore, the load is asked with a max age of 0. Otherwise a
				// saved playlist up to one day old is accepted.
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;
				else
					maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays,
				// with repeat OFF and the current shuffle mode, and bound at once.
				playlist = new PlaylistBuilder(this).setDirectory("Podcast2187/podcast_playlist_197875_5_2187").fromResources(
						this, R.array.Podcast2187_track_files,
						R.array.Podcast2187_track_titles,
						R.array.Podcast2187_track_descriptions,
						R.array.Podcast2187_track_types).setSource(PlaylistSource.MANUAL)
						.setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.mivorio.dev5.app197875.Podcast2187_Episode").build();
				refreshList(listView);
			}
		} else {
			// After recreation the restored flags are kept; on a fresh start they are recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast2187_track_types,
						R.array.Podcast2187_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is running progress is requested, and it appears once the options
			// menu exists.
			if (Podcast2187_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.setup(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		StartupHelper.onCreate(this);

		// Save the current rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isPlaylistFile()
						&& !audioCacheService.isDownloaded(item.getUri())) {
					if (downloadEnabled) {
						boolean showDownloadMenu = false;
						final String uri = item.getUri();
						CacheStatus status;
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(uri);
							// Download is offered only for a status other than QUEUED,
							// DOWNLOADING, DOWNLOADED and PLAYING, so the menu doesn't offer to
							// queue a track that is already queued or loading.
							showDownloadMenu = (status != CacheStatus.QUEUED)
									&& (status != CacheStatus.DOWNLOADING)
									&& (status != CacheStatus.DOWNLOADED)
									&& (status != CacheStatus.PLAYING);
						}
						if (showDownloadMenu) {
							CacheStatus streamStatus = audioCacheService.getStatus(item
									.getUri());
							// Download-and-play is left out while the track streams, leaving only
							// the plain download.
							if (streamStatus != CacheStatus.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY,
										info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					String cancelUri = item.getUri();
					boolean downloadInProgress = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService
								.getStatus(cancelUri);
						downloadInProgress = status == CacheStatus.DOWNLOADING;
					}
					// Cancel appears only while the status is DOWNLOADING, not while QUEUED.
					if (downloadInProgress) {
						menu.add(MENU_CANCEL_DOWNLOAD, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					String uri = item.getUri();
					boolean streamingAllowed = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService
								.getStatus(uri);
						streamingAllowed = (status != CacheStatus.STREAMING)
								&& (status != CacheStatus.DOWNLOADING)
								&& (status != CacheStatus.DOWNLOADED)
								&& (status != CacheStatus.PLAYING);
					}
					if (streamingAllowed) {
						menu.add(MENU_STREAM, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					// True when the service holds this playlist and this row is its current track;
					// the pause, stop and rewind entries depend on it.
					boolean isPlaylistTrack = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isPlaylistTrack && audioService.isPlaying()) {
						menu.add(MENU_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
					}

					if (isPlaylistTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_STOP, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlaylistTrack = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					PlaybackState state = playlist.getState();
					// Play is offered unless this row is the current track and the playlist state
					// is Playing.
					if (!isPlaylistTrack || state != PlaybackState.Playing) {
						menu.add(MENU_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}

					if (isPlaylistTrack) {
						// Preparing counts like Playing, so a track still preparing can be paused.
						if (state == PlaybackState.Playing
								|| state == PlaybackState.Preparing) {
							menu.add(MENU_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}

						if (state != PlaybackState.Stopped) {
							menu.add(MENU_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if ((audioService != null)
								&& (audioService.getPosition() > 0)) {
							menu.add(MENU_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService
							.getProgress(item.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for files the cache reports as downloaded.
					if (item != null) {
						boolean cacheItAvailable = audioCacheService.isDownloaded(item
								.getUri());
						if (cacheItAvailable) {
							menu.add(MENU_DELETE, info.position, 0,
									R.string.audio_context_menu_delete);
						}
					}

				}
			}
			// Share doesn't depend on the cache service and is added for every valid row while
			// shareEnabled is on.
			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog is handled by TrackInfoProgressCancelListener with
			// this activity.
			pd.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonItems(inflater, menu, true);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		// Release the memory used by the background image
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + playlistOffset;
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast2187_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast2187_PlaylistManager.setCurrentPlaylist(playlist);
				ActivityTracker.runOnActivity(
						this,
						new StartActivityRunnable(this,
								intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				// Same test as onPrepareOptionsMenu, which hides this item when it fails; the
				// toasts cover a state change in between.
				boolean usePlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (usePlaylist && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast2187_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast2187_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first so refreshList can restore it when the expanded
			// playlist arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		}
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0)
						textView.setText(trackTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Every section below follows one rule: a non-empty value shows its heading,
				// divider line and text, otherwise all three are hidden; only the title falls back
				// to a placeholder text.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// text has been laid out and can scroll.
							scrollview.post(new ScrollRestoreRunnable(this, scrollview));
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				boolean newUri = true;
				// A live stream whose URI equals lastBadUrl skips the fetch and shows empty
				// metadata. Other items always fetch.
				if (item.getType().isLiveStream()) {
					newUri = isNewTrack(item.getUri());
				}
				if (!newUri) {
					showTrackMetadata(item, ShoutcastInfo.empty());
				} else {
					trackInfoItem = item;
					if (item.getType().isLiveStream()) {
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new StreamMetadataCallback(this, item));
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.getUri() });
					} else {
						TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
						if (item.isAsset()) {
							MetadataAsyncTask assetTask = new MetadataAsyncTask(callback);
							pendingTask = assetTask;
							try {
								String assetPath = item.getUri();
								// Prepend the playlist folder if there is one.
								String baseurl = playlist != null ? playlist.getFolder() : null;
								// A folder of "shows" turns the asset "ep1.mp3" into
								// "shows/ep1.mp3"; an empty or missing folder leaves the path as
								// is.
								if (baseurl != null && !"".equals(baseurl))
									assetPath = baseurl + "/" + assetPath;
								assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new MetadataErrorRunnable(this, item));
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							pendingTask = fileTask;
							fileTask.execute(new String[] { item.getUri() });
						}
					}
				}
			} else {
				// Without an item to fetch, the NoTrackInfoRunnable is posted instead.
				if (handler != null)
					handler.post(new NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enableMenu = false;
			if (playlist != null && audioService != null) {
				boolean usePlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enableMenu = usePlaylist && currentIndex != -1;
			}
			menuItem.setVisible(enableMenu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			ErrorType status = Podcast2187_PlaylistManager.getStatus(this);
			if (status == ErrorType.EXPANDED) {
				expandPlaylist();
			} else if (status == ErrorType.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list's scroll position.
		listState = getListView().onSaveInstanceState();
		// Also kept in the field, though onRestoreInstanceState replaces it on recreation.
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				// The scroll offset is captured only while the dialog is showing; otherwise the
				// last stored value is saved.
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		// Looked up on every start because onStop clears it; the audio receiver updates it only
		// while non-null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		getSupportActionBar();

		// Initialize the player type from the preferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		startAudioService();

		if (!audioCacheBound && !audioCacheBinding) {
			// Set before the bind request so a second onStart while binding is pending doesn't
			// bind again.
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev5.app197875.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			// Each filter lists the actions its receiver's onReceive tests for; a new action needs
			// an addAction here as well.
			IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast2187$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5.app197875.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5.app197875.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5.app197875.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5.app197875.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast2187$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5.app197875.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast2187$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast2187$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast2187_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Clear the adapter's cache service.
		PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
		// The adapter must stop using the cache service once its binding is released.
		if (listAdapter != null)
			listAdapter.setCacheService(null);

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so setStatusText and onStart look them up again.
		titleView = null;
		seekBar = null;

		// Any running indicator stops, and a pending request to show it later is forgotten.
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shared by every instance; onCreate asks it for the "list" icon.
	 */
	private static IconProvider iconProvider = new IconProvider();

	private ImageView backgroundImage;
	private static boolean downloadEnabled = true;

	/**
	 * Dialog ids; 0 is the DialogFactory dialog in onCreateDialog.
	 */
	final private static int DIALOG_GETTING_TRACK_INFO = 3;

	final private static int DIALOG_TRACK_INFO = 2;
	private final Handler handler = new Handler();
	private String statusText;
	// Context menu group ids.
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	/**
	 * Added to row positions to get playlist indices; nothing here assigns it, so it stays 0 and
	 * rows equal indices.
	 */
	private int playlistOffset;
	private int displayRotation = -1;

	/**
	 * Null while the cache service isn't connected; uses check it first.
	 */
	AudioCacheService audioCacheService;

	boolean audioCacheBound;

	/**
	 * Set when the bind request goes out; onStop clears it together with audioCacheBound, but only
	 * when the binding had completed.
	 */
	private boolean audioCacheBinding;

	AudioService audioService;

	private boolean notificationEnabled = false;
	boolean serviceBound = false;

	/**
	 * Set by startAudioService and playTrack before binding; onStop clears it with serviceBound.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Controls whether the context menu offers Share; shareMenuEnabled does the same for the
	 * options menu share provider.
	 */
	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = false;
	String trackAlbum;
	String trackArtist;

	private View trackInfoView;

	/**
	 * The item whose details are being fetched; set from the context menu, cleared when the fetch
	 * ends, and saved in the instance state while set.
	 */
	AudioItem trackInfoItem;
	String trackTitle;
	String trackYear;
	String trackShoutcast;

	String trackDescription;
	int trackInfoScrollY;

	/**
	 * The last stream URI whose details failed to load, which isNewTrack compares against; it is
	 * kept across recreation through the instance state.
	 */
	volatile String lastBadUrl;

	boolean timeHidden = false;
	TextView timeCurrentView;
	boolean showingTrackInfo;

	SeekBar seekBar;
	/**
	 * The running metadata fetch, cancelled in onDestroy; showTrackMetadata and the asset error
	 * path clear it.
	 */
	CancellableTask pendingTask;

	/**
	 * The refresh action item, or null before the menu exists and when the refresh action isn't
	 * wanted; the progress methods swap its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when progress is asked for before the menu exists, so onCreateOptionsMenu shows it then;
	 * saved in the instance state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; it is set only from playlistExpandable or
	 * the saved state.
	 */
	private boolean needRefreshAction;

	private Podcast2187$AudioCacheServiceReceiver cacheReceiver;

	private Podcast2187$AudioServiceReceiver audioReceiver;

	private Podcast2187$SetRingtoneReceiver ringtoneReceiver;

	private Podcast2187$PlaylistManagerReceiver playlistReceiver;

	private TextView titleView;
	int themeIndex = -1;
	/**
	 * When set, refreshList starts the first track if the service is stopped or paused on another
	 * playlist, then clears it.
	 */
	boolean needsRestore;

	/**
	 * Read and replaced by the receivers as well as by this class.
	 */
	Playlist playlist;
	AudioCache playlistTask;
	CacheRefreshTaskAlt cacheRefreshTask;

	private boolean retainingConfig;

	/**
	 * List scroll state from the saved bundle, held until onResume applies it.
	 */
	private Parcelable listState;

	/**
	 * True when the playlist comes from the manager rather than straight from resources; onStop
	 * and onRestart sync with the manager only then.
	 */
	private boolean playlistExpandable;

	/**
	 * Read from the preferences on each start.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One toast reused for mode messages, so a new message replaces the shown one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * The same connection objects are passed to bindService and unbindService, which is how each
	 * binding is released.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	private TimeViewBlinker timeBlinker = new TimeViewBlinker(new PlaylistIndicatorBlinkerAlt(this));

	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Builds "title (album, artist, date) uri" from whichever parts are present and wraps it in
	 * the listening_to string. Title T with artist B and no album or date gives "T (B) " followed
	 * by the URI; with no title only the URI is used, and a null item or an empty result returns
	 * an empty string.
	 */
	private String buildShareText(AudioItem item) {
		String title;
		String artist = null;
		String album = null;
		String year = null;
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				album = item.getAlbum();
				artist = item.getArtist();
				year = item.getPubDate();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						// The publication date is parsed by DateFormatter and shown as an
						// abbreviated date.
						if (hasYear)
							title += ", "
									+ DateUtils.formatDateTime(this,
											DateFormatter.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", "
									+ DateUtils.formatDateTime(this,
											DateFormatter.parse(year).getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasYear) {
						title += DateUtils.formatDateTime(this, DateFormatter
								.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// Append the track's URI after the title.
				title = (title.length() > 0 ? title + " " : title) + item.getUri();
			} else {
				title = item.getUri();
				if (title != null && title.length() > 0)
					title = item.getUri();
				else
					title = "";
			}
		} else
			title = "";

		return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
	}

	/**
	 * @param index
	 *            the index of the AudioItem
	 */
	private void setAsRingtone(int index, int type) {
		// Hands the track at index to SetRingtoneService, whose result comes back through
		// SetRingtoneReceiver. It stops with a toast when external storage isn't mounted, there is
		// no playlist or item, the track is a live stream, or a ringtone is asked for on a device
		// without a phone.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if ((item.getType().isLiveStream())) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing telephony service counts as having a phone, so the request
						// goes ahead.
						boolean hasPhone = manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
						// A ringtone can't be set on a device without a phone.
						boolean ringtoneWithoutPhone = !hasPhone && type == RingtoneManager.TYPE_RINGTONE;
						if (ringtoneWithoutPhone) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev5.app197875.SetRingtoneService.AUDIO_ITEM", item);
							// The folder is sent along so the service can locate the track's file
							// relative to it.
							intent.putExtra("com.mivorio.dev5.app197875.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev5.app197875.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to load the saved playlist file, accepting a copy no older
		// than maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
		// latter leading to an expansion.
		Intent intent = new Intent("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.LOAD", null, this,
				Podcast2187_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", "Podcast2187_playlist.json");
		intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list adapter and restores the list position.
	 * 
	 * @param v
	 */
	void refreshList(ListView v) {
		if (v != null) {
			// The first call creates the adapter; later calls swap in the current playlist and,
			// when connected, the cache service.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast2187));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheService(audioCacheService);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// The position saved by savePlaybackState is restored, defaulting to the top of
				// the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (needsRestore && playlist != null && audioService != null) {
				boolean correctlySelected = playlist.matches(audioService.getPlaylist());
				// Starts from track 0 when the service is stopped, or paused on a different
				// playlist; a service paused on this playlist is left as is.
				if (audioService.isStopped() || (audioService.isPaused() && !correctlySelected)) {
					playTrack(0);
				}
				needsRestore = false;
			}
		}
	}

	/**
	 * A null URL is never new; any URL other than lastBadUrl is.
	 */
	boolean isNewTrack(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Makes position the playlist's current track and asks the service to play it from the
	 * progress the cache saved, then binds if not bound yet. The position serves both as playlist
	 * index and as adapter position, which agree while playlistOffset is 0.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setManualControl(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev5.app197875.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				final int seekPosition = audioCacheService.getProgress(item.getUri());
				// Only a progress of 0 or more is sent as SEEK_TO.
				if (seekPosition >= 0)
					intent.putExtra("com.mivorio.dev5.app197875.extra.SEEK_TO", seekPosition);
			}
			// Start the service before binding to it.
			startService(intent);
			// Cleared so setStatusText looks the title view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The bind reuses the play intent; serviceBinding is set first so
				// startAudioService won't bind a second time.
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Starts a playlist expansion: a playlist carrying the folder, modes and detail screen is
	 * published through setCurrentPlaylist, and the manager gets the resource arrays and the file
	 * name, saving after expanding. The progress indicator runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING error hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast2187_PlaylistManager.class);
		Playlist p = new PlaylistBuilder(this)
				.setDirectory("Podcast2187/podcast_playlist_197875_5_2187")
				.setSource(PlaylistSource.MANUAL)
				.setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.mivorio.dev5.app197875.Podcast2187_Episode")
				.build();
		if (p != null) {
			Podcast2187_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2187_track_files);
			intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2187_track_titles);
			intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2187_track_descriptions);
			intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2187_track_types);
			intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", "Podcast2187_playlist.json");
			intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder gives nothing, the current playlist is rebound unchanged.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Takes the mode from the playlist, else from the connected service, else SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.getShuffleMode();
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Names the ringtone type for messages; any type other than ringtone, notification or alarm
	 * throws.
	 */
	private String getRingtoneTypeName(int type) {
		final String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Stores the list position as the first visible row and its top offset, e.g. row 5 scrolled 20
	 * pixels up gives 5 and -20, which refreshList passes to setSelectionFromTop. With a playlist,
	 * its playback state name and current index are stored too. An empty list gives a top of 0.
	 */
	void savePlaybackState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = v == null ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					PlaybackState state = playlist.getState();
					editor.putString("playerState", state.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is connected and holds a playlist matching this one; the
	 * receivers and the previous and next buttons use it to tell whether the service is playing
	 * this list.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Uses the service's now-playing text and URI while the service has a current track, skipping the
	 * no_track placeholder. Otherwise it describes the playlist's current item. The app title is
	 * the last fallback.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (text.length() > 0)
					text += " ";
				// The URI is appended even when no title text was set, giving text without the
				// listening_to prefix.
				text += item.getUri();
			}
		} else if (playlist != null) {
			int currentIndex = playlist.getCurrentIndex();
			if (currentIndex != -1)
				text = buildShareText(playlist.getCurrentItem());
		}
		// Every path that produced no text ends with the app title, so the share never carries
		// empty text.
		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Applies the mode to the playlist, which is the service's own while it plays this list. A null
	 * or empty message shows nothing.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null)
			playlist.setShuffleMode(mode);
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the named preferences file; a null or empty message, as from the menu items, shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5.app197875.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "",
							Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Keeps the text for the instance state and shows it in the title view, which is looked up
	 * again after onStop or playTrack clears it.
	 */
	void setStatusText(String text) {
		this.statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Puts an indeterminate progress view in the refresh item, or defers it until the menu is
	 * created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// The menu isn't ready yet, so show the progress once it is.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh item and also cancels a deferred request to show progress later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Ends a metadata fetch: clears the pending task and item so neither is cancelled or saved
	 * afterwards, and posts the result to the handler so ShowMetadataRunnable applies it.
	 */
	void showTrackMetadata(AudioItem item, ShoutcastInfo metadata) {
		pendingTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new ShowMetadataRunnable(this, item, metadata));
		}
	}

	/**
	 * Fills the trackX fields read by onPrepareDialog. With stream metadata the title gains the
	 * current song after a blank line and the Shoutcast section lists server status, listeners,
	 * peak, maximum and bitrate; otherwise that section is empty and hidden. Artist, album and
	 * year are always cleared, and the description comes from the item.
	 */
	void applyTrackMetadata(AudioItem item, ShoutcastInfo metadata) {
		// The empty metadata is recognised by identity with ShoutcastInfo.empty().
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getCurrentSong().length() > 0) {
				trackTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
			} else {
				trackTitle = item.getTitle();
			}
			trackShoutcast = new StringBuilder()
					.append(metadata.getServerStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.getDescription();
	}

	/**
	 * True only with a connected cache service, a non-empty URI and an existing file at the path
	 * the service gives for it.
	 */
	boolean isInCache(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track when the service is playing an
	 * equivalent playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.getVersion();
				// When the service already holds a playlist equal to the activity's, the index
				// search is skipped; otherwise a service playlist that doesn't match the new one
				// is left in place by the return below.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// If the service's index is unset or no longer points at the item it is
					// playing, the playing item is found in the new list by item, then by URI; -1
					// leaves the new list's index as it was.
					if (trackIndex == -1 || !AudioItem.sameItem(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOfItem(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setState(audioService.getPlaybackState());
			}
			// Reached with no service playlist or after syncing the index, so the service always
			// ends up with the new list in those cases.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Replaces any earlier task reference; onStop cancels the current one.
	 */
	void startCacheRefreshTask() {
		cacheRefreshTask = new CacheRefreshTaskAlt(this);
		if (cacheRefreshTask != null) {
			cacheRefreshTask.execute(new Void[0]);
		}
	}

	/**
	 * Publishes the playlist through setCurrentPlaylist and asks the manager to save it to the
	 * playlist file; the receiver ignores the PLAYLIST_SAVED broadcast.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev5.app197875.Podcast2187.PlaylistManager.action.SAVE", null,
				this, Podcast2187_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5.app197875.PlaylistManager.extra.FILENAME", "Podcast2187_playlist.json");
		Podcast2187_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the audio service unless bound or a bind is pending, so calls from onStart and the
	 * cache receiver make one binding.
	 */
	final void startAudioService() {
		// Bind to the audio service, creating it if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev5.app197875.audio.action.START", null, this, AudioService.class);
			final String PLAYER_TYPE = "com.mivorio.dev5.app197875.extra.PLAYER_TYPE";
			intent.putExtra(PLAYER_TYPE, 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

}
