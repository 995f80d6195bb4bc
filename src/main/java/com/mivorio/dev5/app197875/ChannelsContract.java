/*
 * Holds the content URI for the channels table of the YouTubeFeed provider; BaseColumns supplies
 * the _id column name.
 */
package com.mivorio.dev5.app197875;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ChannelsContract implements BaseColumns {

	public static final Uri CHANNELS_URI = Uri.parse("content://com.mivorio.dev5.app197875.provider.YouTubeFeed/channels");

}
