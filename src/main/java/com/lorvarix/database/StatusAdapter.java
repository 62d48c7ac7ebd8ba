/*
 * Stores status id and text pairs for each user and reads them back. insertForUser adds one row at
 * a time with no duplicate check. The only way to replace a user's list is to call
 * deleteAllForUser and then insert each status again. Reads return null for no rows, or a cursor
 * already on the first row.
 */
package com.lorvarix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class StatusAdapter {


	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERCODE = "userCode";
	public static final String KEY_STATUSID = "statusId";
	public static final String KEY_STATUS = "status";

	private static final String TABLE_NAME = "status";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;


	public StatusAdapter(Context ctx) {
		this.mCtx = ctx;
	}


	public StatusAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insertForUser(int userCode, int statusId, String status) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_USERCODE, userCode);
		initialValues.put(KEY_STATUSID, statusId);
		initialValues.put(KEY_STATUS, status);

		return mDb.insert(TABLE_NAME, null, initialValues);

	}


	public boolean deleteAllForUser(int userCode) {
		// Returns true only when at least one row for the user was removed.
		return mDb.delete(TABLE_NAME, KEY_USERCODE + "=" + userCode, null) > 0;
	}


    // Returns null when the user has no statuses
    public Cursor fetchAllForUser(int userCode) {

		Cursor cursor = mDb.query(TABLE_NAME, new String[] {KEY_ROWID, KEY_USERCODE, KEY_STATUSID, KEY_STATUS}, KEY_USERCODE + "=" + userCode, null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			}
			else cursor.moveToFirst();
		}

		return cursor;

	}


	// Helper methods
	public boolean userHasStatuses(int userCode) {
		// Only the null check matters here, so the cursor is closed at once.
		Cursor statuses = fetchAllForUser(userCode);
		if (statuses == null) return false;
		else {
			statuses.close();
			return true;
		}
	}

}
