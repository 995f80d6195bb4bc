/*
 * Caches a feed row's subviews and the _id of the bound entry. FeedCursorAdapter later uses that
 * id to restore the scroll position.
 */
package com.mivorio.dev5.app197875;

import android.widget.ImageView;
import android.widget.TextView;

public final class EntryViewHolder {
	TextView titleView = null;
	TextView descriptionView = null;
	TextView dateView = null;
	ImageView thumbnailView = null;

	int entryId = 0;

	protected EntryViewHolder() {
	}

}
