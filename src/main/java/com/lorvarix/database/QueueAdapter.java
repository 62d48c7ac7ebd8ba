/*
 * Holds pending requests as a URL, a priority and optional image bytes, in a table with no user
 * column. Items are added with addToQueue, read one at a time with fetchNext, and removed by row
 * id with removeFromQueue.
 */
package com.lorvarix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class QueueAdapter {


	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_URL = "url";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_IMAGE = "image";

	private static final String TABLE_NAME = "queue";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;


	public QueueAdapter(Context ctx) {
		this.mCtx = ctx;
	}


	public QueueAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	/**
	 * Returns the new _id, which is the value removeFromQueue expects, or -1 on failure.
	 */
	public long addToQueue(String queueUrl, int queuePriority, byte[] queueImage) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_URL, queueUrl);
		initialValues.put(KEY_PRIORITY, queuePriority);
		initialValues.put(KEY_IMAGE, queueImage);

		return mDb.insert(TABLE_NAME, null, initialValues);

	}


	public boolean removeFromQueue(long queueId) {
		return mDb.delete(TABLE_NAME, KEY_ROWID + "=" + queueId, null) > 0;
	}


    // Returns null when the queue is empty
    public Cursor fetchNext() throws SQLException {

		// Rows are ordered by priority ascending, so the row with the smallest number comes first.
		// For example, with priorities 2 and 1 queued, the row with priority 1 is returned.
		Cursor cursor = mDb.query(true, TABLE_NAME, new String[] {KEY_ROWID, KEY_URL, KEY_PRIORITY, KEY_IMAGE}, null, null, null, null, KEY_PRIORITY, null);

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
	public boolean queueHasLoadAll() {
		// Reports whether any queued URL contains the text mode=loadAllData anywhere in it.
		Cursor cursor = mDb.query(true, TABLE_NAME, new String[] {KEY_ROWID}, KEY_URL + " like '%mode=loadAllData%'", null, null, null, null, null);
		boolean hasLoadAll = cursor != null && cursor.getCount() > 0;
		if (cursor != null) cursor.close();
		return hasLoadAll;
	}

}
