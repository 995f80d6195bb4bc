/*
 * Creates and maintains the SQLite database of channels and entries. Each time the helper is
 * constructed, it trims every channel with more than 200 entries down to its newest 100 by
 * pubdate. Before deleting those rows, it evicts their thumbnails from Picasso's cache. Any
 * upgrade other than 1 to 1 drops both tables, clears the Picasso cache and recreates the schema.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

final class FeedDatabaseHelper extends SQLiteOpenHelper {

	Context context;
	
	FeedDatabaseHelper(Context context) {

		super(context, "youtubefeed.db", null, 1);
		// Pruning opens the writable database right away, so the schema is created or upgraded
		// here, before the context field is assigned.
		pruneOldEntries(context);
		this.context = context;
	}

	private void pruneOldEntries(Context context) {

		// Get all channels
		SQLiteDatabase db = getWritableDatabase();

		final String TABLE_CHANNEL = "youtubefeed_channel";
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL, null);
		Cursor pruneCursor = null;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Get channel id
				long channelId = cursor.getLong(0);
				// Get number of entries in channel
				SQLiteStatement countQuery = db.compileStatement("SELECT COUNT(*) FROM youtubefeed_entry" +
						" WHERE channel_id=" + channelId);
				long itemCount = countQuery.simpleQueryForLong();
				countQuery.close();
				// Example: a channel with 250 entries loses the 150 oldest. A channel with 150
				// entries is left alone.
				if (itemCount > 200) {
					// One cursor variable is reused across channels, so the previous one is closed
					// before being replaced.
					if (pruneCursor != null) {
						pruneCursor.close();
					}
					// Delete extra  entries
					pruneCursor = db.rawQuery("SELECT * FROM youtubefeed_entry" +
							" WHERE _id in( " +
							"SELECT _id FROM youtubefeed_entry" +
							" WHERE channel_id" +
							"=" + channelId +
							" ORDER BY pubdate DESC LIMIT -1 OFFSET 100" +
							")",
					null);

					if(pruneCursor.moveToFirst()) {
						do {
							int thumbColumn = pruneCursor.getColumnIndex("thumb");
							if(thumbColumn != -1) {
								String thumbUrl = pruneCursor.getString(thumbColumn);
								// Invalidates each cached thumbnail before its row is deleted,
								// while the URL can still be read.
								Picasso.with(context).invalidate(thumbUrl);
							}
						} while(pruneCursor.moveToNext());
					}
					// In SQLite, LIMIT -1 OFFSET 100 selects every row after the newest 100, so
					// the same subquery picks the rows to evict and then deletes them.
					db.execSQL("DELETE FROM youtubefeed_entry" +
							" WHERE _id in( " +
							"SELECT _id FROM youtubefeed_entry" +
							" WHERE channel_id" +
							"=" + channelId +
							" ORDER BY pubdate DESC LIMIT -1 OFFSET 100" +
							")" );
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
		if (pruneCursor != null) {
			pruneCursor.close();
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE youtubefeed_channel ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT UNIQUE,"
				+ "link TEXT UNIQUE,"
				+ "last_update TEXT"
				+ ");");
		
		// has_been_read and last_update are created here, but this file does not read or write
		// them.
		db.execSQL("CREATE TABLE youtubefeed_entry ("
    		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ "channel_id INTEGER,"
  			+ "title TEXT,"
  			+ "video_id TEXT,"
  			+ "description TEXT,"
  			+ "pubdate TEXT,"
  			+ "thumb TEXT,"
  			+ "has_been_read boolean,"
  			+ "last_update TEXT"
  			+ ");");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    assert newVersion == 1;

    // Nothing to do when already at version 1
    if ((newVersion == 1) && (oldVersion > 0) && (oldVersion <= 1)) {
        return;
    }

		Log.w(
			"YouTubeFeedProvider",
			"Upgrading database from version "
			+ oldVersion + " to "
			+ newVersion + "which will destroy all old data"
			);
		db.execSQL("DROP TABLE IF EXISTS youtubefeed_channel");
		db.execSQL("DROP TABLE IF EXISTS youtubefeed_entry");
		// The cached thumbnails belong to rows that are about to be dropped, so the whole image
		// cache is cleared before the tables are recreated.
		PicassoTools.clearCache(Picasso.with(context));
		onCreate(db);
	}
}
