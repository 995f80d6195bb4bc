/*
 * Holds the content URIs for feed entries and for the entries list under the YouTubeFeed provider
 * authority. BaseColumns supplies the _id column name.
 */
package com.mivorio.dev5.app197875;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EntriesContract implements BaseColumns {

	public static final Uri ENTRIES_URI = Uri.parse("content://com.mivorio.dev5.app197875.provider.YouTubeFeed/entries");
	public static final Uri ENTRIES_LIST_URI = Uri.parse("content://com.mivorio.dev5.app197875.provider.YouTubeFeed/entrieslist");

}
