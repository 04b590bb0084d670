/*
 * Content provider over one SQLite table in games.db, holding rows with apkId, version, name, two
 * descriptions and an icon blob. Query, update and delete ignore the Uri they are given and act on
 * that table directly. They pass selection, arguments and sort order through unchanged. Insert is
 * the only method that uses CONTENT_URI, to build the Uri it returns from the new row id.
 * SQLiteOpenHelper opens or creates the database on the first read or write.
 */
package com.welberex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The games cache: one table of the catalogue's games with their stored icons.
 */
public class GamesProvider extends ContentProvider {

	public static final String AUTHORITY = "com.welberex.provider.GamesProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/games");

	private static final String DATABASE = "games.db";
	private static final String TABLE = "games";

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 1. Because onUpgrade is empty, raising this number would leave the
			// existing table as it is.
			super(context, DATABASE, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The _id column gives cursors the key Android expects. AUTOINCREMENT keeps SQLite
			// from reusing ids after deletes.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, apkId TEXT, "
					+ "version TEXT, name TEXT, dsc TEXT, shdsc TEXT, game_icon BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No group-by or having is applied. A null projection returns every column.
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type is returned for every Uri, including the single-row Uris that
		// insert hands back.
		return "vnd.android.cursor.dir/vnd.welberex.game";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and the returned Uri
		// then ends in /-1.
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row. The result is the number of rows removed.
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}
}
