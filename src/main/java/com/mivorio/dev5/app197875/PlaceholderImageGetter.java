/*
 * Returns the same transparent drawable for any image source, so images embedded in HTML render
 * invisibly.
 */
package com.mivorio.dev5.app197875;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class PlaceholderImageGetter implements Html.ImageGetter {
	@Override
	public final Drawable getDrawable(String source) {
		return FeedCursorAdapter.TRANSPARENT_DRAWABLE;
	}
}
