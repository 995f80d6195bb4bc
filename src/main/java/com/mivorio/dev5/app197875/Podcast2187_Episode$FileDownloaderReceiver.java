/*
 * Shows file downloader progress, cancellation and errors for the episode on screen. Each branch
 * first checks that the FROM_URI extra equals the shown track's uri. It then rewrites the status
 * line, adjusts the download progress bar and refreshes the menu so download, cancel and delete
 * match the new state. The bar is looked up lazily into the activity's downloadProgress field, the
 * same field the audio cache receiver hides when a download finishes.
 */
package com.mivorio.dev5.app197875;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast2187_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast2187_Episode episode;

	public Podcast2187_Episode$FileDownloaderReceiver( Podcast2187_Episode episode ) {
		this.episode = episode;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
		if ( "com.mivorio.dev5.app197875.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
			String fromUri = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			// An empty uri is rejected because getCurrentUri returns an empty string when no
			// playlist is loaded.
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( episode.getCurrentUri() ) ) {
					// Both byte counts default to 0 when their extra is missing.
					long progress = intent.getLongExtra( "com.mivorio.dev5.app197875.extra.PROGRESS_BYTES", 0l );
					long total = intent.getLongExtra( "com.mivorio.dev5.app197875.extra.TOTAL_BYTES", 0l );

					// A total of 0 means the size is unknown. In that case only the received byte
					// count is shown and the bar is left untouched.
					if ( total > 0l ) {
						String progressText = FormatUtils.formatProgress( context, progress, total, context.getString( R.string.downloading_x_of_y_bytesize ) );
						episode.setStatus( progressText );
						// ProgressBar takes int values, so both long byte counts pass through
						// FormatUtils.scaleBytes before they become progress and maximum.
						int progressInt = FormatUtils.scaleBytes( progress );
						int totalInt = FormatUtils.scaleBytes( total );
						if ( episode.downloadProgress == null ) {
							episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
						}
						if ( episode.downloadProgress != null ) {
							episode.downloadProgress.setMax( totalInt );
							episode.downloadProgress.setProgress( progressInt );
							// The bar stays visible while scaled progress is below the scaled
							// total and is hidden once they meet. For example, 40 of 100 shows it
							// and 100 of 100 hides it.
							episode.downloadProgress.setVisibility( progressInt < totalInt ? View.VISIBLE : View.GONE ); // hide completed progress bar
						}
					} else {
						String progressText = FormatUtils.formatBytes( context, progress, context.getString( R.string.downloading_x_bytesize ) );
						episode.setStatus( progressText );
					}
					episode.updateMenuItems();
				}
			}
		} else if ( "com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
			String from = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( from != null && from.length() > 0 ) {
				if ( from.equals( episode.getCurrentUri() ) ) {

	    			// A cancelled download shows the CANCELLED label and hides the bar, so no
	    			// partial progress stays on screen.
	    			episode.updateStatus( CacheStatus.CANCELLED );

	    			if ( episode.downloadProgress == null ) {
						episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
					}
					if ( episode.downloadProgress != null ) {
						episode.downloadProgress.setVisibility( View.GONE );
					}

	    			episode.updateMenuItems();
				}
			}
		} else if ( "com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR".equals( action ) ) {
			String from = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.FROM_URI" );
			if ( from != null && from.length() > 0 ) {
				if ( from.equals( episode.getCurrentUri() ) ) {
					String msg = intent.getStringExtra( "com.mivorio.dev5.app197875.extra.ERROR_MESSAGE" );
					// Same rule as the cache receiver: a non-empty message is formatted through
					// error_message, otherwise the generic label is used. The bar is hidden either
					// way.
					if ( msg != null && msg.length() > 0 ) {
						String status = context.getString( R.string.error_message, msg );
						episode.setStatus( status );
					} else {
						episode.updateStatus( CacheStatus.ERROR );
					}

					if ( episode.downloadProgress == null ) {
						episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
					}
					if ( episode.downloadProgress != null ) {
						episode.downloadProgress.setVisibility( View.GONE );
					}

					episode.updateMenuItems();
				}
			}
		}
	}
}
