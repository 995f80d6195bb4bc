/*
 * Binds feed entry rows from a cursor to list items. newView inflates the row layout and caches
 * its subviews in an EntryViewHolder stored as the view's tag. bindView fills that holder from the
 * current cursor row. onContentChanged wraps the automatic requery so that the entry at the top of
 * the list stays in place after new data arrives. Column indexes are resolved once, in the
 * constructor, so every later cursor must have the same column layout.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Date;

public final class FeedCursorAdapter extends CursorAdapter {

	/**
	 * Shared transparent drawable, returned by PlaceholderImageGetter for every image found in
	 * HTML titles.
	 */
	protected static ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
	static Html.ImageGetter IMAGE_GETTER = new PlaceholderImageGetter();

	protected final LayoutInflater inflater;
	protected int layoutId;
	protected boolean thumbnailsEnabled = false;
	protected int idColumn;
	protected int titleColumn;
	protected int descriptionColumn;
	protected int dateColumn;
	protected int thumbColumn;
	protected int titleViewId;
	protected int descriptionViewId;
	protected int dateViewId;
	protected int thumbnailViewId;
	protected int thumbWidth = 0;
	protected int thumbHeight = 0;
	protected int gravity = Gravity.CENTER;
	protected boolean hasHeader;
	protected ListView listView;
	protected boolean dateHidden;
	protected Context context;



	public FeedCursorAdapter(Context context, Cursor cursor, ListView listView, int layoutId) {
		// Passing autoRequery true makes the cursor's content changes reach onContentChanged.
		super(context, cursor, true);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so a
		// cursor without all five columns fails here.
		idColumn = cursor.getColumnIndexOrThrow("_id");
		titleColumn = cursor.getColumnIndexOrThrow("title");
		descriptionColumn = cursor.getColumnIndexOrThrow("description");
		dateColumn = cursor.getColumnIndexOrThrow("pubdate");
		thumbColumn = cursor.getColumnIndexOrThrow("thumb");
		titleViewId = R.id.entry_title;
		descriptionViewId = R.id.entry_description;
		dateViewId = R.id.entry_date;
		thumbnailViewId = R.id.thumbnail;
		thumbnailsEnabled = true;

		this.listView = listView;
		hasHeader = false;
		dateHidden = false;  
	
	}


	@Override
	public final void bindView(View view, Context context, Cursor cursor) {

		if ((view == null) || (cursor == null)) {
			return;
		}
			
		EntryViewHolder holder = (EntryViewHolder) view.getTag();
		if (holder != null) {

			            // Records the entry id on every bind, so a recycled row always reports the
			            // entry it currently shows.
			            holder.entryId = cursor.getInt(idColumn);

			// Set thumbnail image
			if (thumbnailsEnabled) {
				if (holder.thumbnailView != null) {
					String imageUrl = cursor.getString(thumbColumn);

					// Loads the thumbnail asynchronously into the recycled ImageView. Failures
					// show the default drawable, and the null placeholder leaves the view empty
					// while loading.
					Picasso.with(holder.thumbnailView.getContext())
						.load(imageUrl)
						.placeholder(null)
						.error(R.drawable.youtube_feed_default)
						.into(holder.thumbnailView);
				}
			}

			// Set title			
			if (holder.titleView != null) {
			String rawTitle = cursor.getString(titleColumn);
				if(rawTitle != null) {
					// Renders the title as HTML. Embedded images become transparent placeholders,
					// so they take no visible space.
					holder.titleView.setText(Html.fromHtml(rawTitle, IMAGE_GETTER, null));
				} else {
					holder.titleView.setText("");
				}
			}

			// Set description; hidden when missing
			if (holder.descriptionView != null) {
				
				// Get the raw description from the feed
				String rawSummary = cursor.getString(descriptionColumn);
				if (rawSummary != null) {
					
					String title = cursor.getString(titleColumn);		
	
					// If the description is the same as the title or empty
					if (rawSummary.equals(title) || rawSummary.equals("")) {
	
						
						holder.descriptionView.setVisibility(View.GONE);
						
					} else {
					// else The description is valid and non-empty.  
					// We will do some cleaning and then show it.
						
						if (holder.descriptionView.getVisibility() != View.VISIBLE) {
		         		// Rows are recycled, so a row hidden for an earlier entry must be made
		         		// visible again here.
		         		holder.descriptionView.setVisibility(View.VISIBLE);
		         	}

						// Trim leading whitespace
						rawSummary = rawSummary.replaceAll("^\\s+","");

						// Display it
						holder.descriptionView.setText(rawSummary);

					} // END else The description is valid and non-empty.  
					
				} else {
					
					holder.descriptionView.setVisibility(View.GONE);						
					
				}
				
			} // END if descriptionview != null

			// Set date
			if (holder.dateView != null) {
				String rawDate = cursor.getString(dateColumn);
				if (rawDate == null || rawDate.equals("")) {
					holder.dateView.setText("");
				} else {
					// An unparseable date leaves empty text and does not change visibility.
					Date pubDate = DateFormatter.parse(rawDate);
					Date currentDate = new Date();
					
					if(pubDate != null) {
						holder.dateView.setText(DateFormatter.formatRelative(pubDate, currentDate));
						holder.dateView.setVisibility(View.VISIBLE);
					} else {
						holder.dateView.setText("");
					}
				}
			}
		}
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View newView = inflater.inflate(layoutId, parent, false);
		
		if (newView != null) {
			EntryViewHolder holder = new EntryViewHolder();
			holder.titleView = (TextView) newView.findViewById(titleViewId);
			holder.descriptionView = (TextView) newView.findViewById(descriptionViewId);
			holder.dateView = (TextView)newView.findViewById(dateViewId);
			// Hiding the date also drops the holder's reference, so bindView skips date binding
			// for this row entirely.
			if (dateHidden) {
				if (holder.dateView != null) {
					holder.dateView.setVisibility(View.GONE);
				}
				holder.dateView = null;
			}
			if (thumbnailsEnabled) {
				holder.thumbnailView = (android.widget.ImageView) newView.findViewById(thumbnailViewId);
			} else {
				holder.thumbnailView = null;
			}
			// Overrides the thumbnail size, and the selector's size where it exists, only when
			// both dimensions are non-zero.
			if ((thumbWidth != 0) && (thumbHeight != 0)) {
				if(holder.thumbnailView != null) {
	         	holder.thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbHeight, Gravity.CENTER));
		        ImageView thumbnailSelector =(ImageView)newView.findViewById(R.id.thumbnail_selector);
		       	if (thumbnailSelector != null) {
		        	thumbnailSelector.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbHeight, Gravity.CENTER));
		        }
	        }
	    }
			newView.setTag(holder);
		}
		return newView;
	}

	// Keeps the list anchored at the entry that was at the top before the cursor changed
	@Override
	protected final void onContentChanged() {
		// Get entryId from top view
		int startPosition = 0;
		int entryId = -1; // represents an invalid entry id
		if (listView != null) {
			startPosition = listView.getFirstVisiblePosition();
	        // A header row shifts list positions by one, so positions are converted to cursor
	        // positions first.
	        if (hasHeader) {
	        	startPosition--;
	        }
			if (startPosition >= 0) {
				View startView = listView.getChildAt(0);
				if (startView != null) {
					EntryViewHolder holder = (EntryViewHolder)startView.getTag();
					if (holder != null) {
						entryId = holder.entryId;
					}
				}
			}
		}
		// Requery
		super.onContentChanged();

		// Reset view to entryid
		if (entryId != -1) { // A valid entry id
			if (listView != null) {
				int itemCount = 0;
				final Cursor cursor = getCursor();
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					do {
						if (cursor.getInt(idColumn) == entryId) {
							if (itemCount != startPosition) {
								// Worked example: with a header, a first visible position of 5
								// gives startPosition 4. If the entry is now at cursor row 7, the
								// list selects 7 - 4 + firstVisible. The first row's pixel offset
								// is kept.
								int adjustedPosition = itemCount - startPosition + listView.getFirstVisiblePosition(); 
								final View topView = listView.getChildAt(0);
								final int topY = (topView != null ? topView.getTop() : 0);
	    					listView.setSelectionFromTop(adjustedPosition, topY);
	    				}
							// Stops at the first match. The list is left untouched when the entry
							// is already at the same row.
							return;
						}
						itemCount++;
					} while (cursor.moveToNext());
				}
			}
		}
	}
}
