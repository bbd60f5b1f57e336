/*
 * A content provider keeping one SQLite table of file rows, opened lazily by the helper built in
 * onCreate. Each entry point first rejects any URI other than URI_FILES, then runs the caller's
 * projection, selection and arguments against the table unchanged. Writes go through the writable
 * database and then notify URI_FILES, which query cursors watch.
 */
package edu.umich.imlc.mydesk.test.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import edu.umich.imlc.mydesk.test.common.GenericContract.FileColumns;
import edu.umich.imlc.mydesk.test.common.GenericContract.GenericURIs;

/**
 * Serves GenericURIs.URI_FILES: the signed-in account's MyDesk files, one SQLite row each. Every
 * change notifies URI_FILES, so lists of it refresh.
 */
public class FilesProvider extends ContentProvider {
	private static final String TABLE = "files";
	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "mydesk_files.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// FILE_ID is UNIQUE, so inserting a second row with the same MyDesk id makes
			// insertOrThrow throw.
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ FileColumns.FILE_ID + " TEXT UNIQUE, "
					+ FileColumns.NAME + " TEXT, "
					+ FileColumns.FILE_TYPE + " TEXT, "
					+ FileColumns.URI + " TEXT, "
					+ FileColumns.TIMESTAMP + " INTEGER, "
					+ FileColumns.SEQUENCE_NUMBER + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering on URI_FILES lets notifyChange mark this cursor stale.
		cursor.setNotificationUri(getContext().getContentResolver(), GenericURIs.URI_FILES);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return "vnd.android.cursor.dir/vnd.edu.umich.imlc.mydesk.file";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		// insertOrThrow throws instead of returning -1, so no URI with a bad id is returned and no
		// change is announced.
		long rowId = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
		notifyChange();
		return ContentUris.withAppendedId(GenericURIs.URI_FILES, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		// A null selection deletes every row; MyDeskClient does this when the account changes.
		int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		// Listeners are notified even when no row matched.
		int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		notifyChange();
		return count;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(GenericURIs.URI_FILES, null);
	}

	private static void checkUri(Uri uri) {
		// Equality is exact: a row URI with an id appended, such as insert returns, is rejected
		// here.
		if (!GenericURIs.URI_FILES.equals(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
