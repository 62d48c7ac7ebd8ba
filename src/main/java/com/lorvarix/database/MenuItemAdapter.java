/*
 * Keeps one set of menu visibility flags for each user and answers whether a named menu item is
 * allowed. insertForUser replaces any earlier row for the user, and canSeeMenuItem reads that row
 * back through fetchAllForUser. open must be called before either method.
 */
package com.lorvarix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemAdapter {


	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERCODE = "userCode";
	public static final String KEY_LOGIN = "login";
  public static final String KEY_MESSAGING = "messaging";
  public static final String KEY_NAVIGATION = "navigation";
  public static final String KEY_WORKFLOW = "workflow";
  public static final String KEY_STATUS = "status";
	public static final String KEY_JOBS = "jobs";

	private static final String TABLE_NAME = "menuItem";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;


	public MenuItemAdapter(Context ctx) {
		this.mCtx = ctx;
	}


	public MenuItemAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	public long insertForUser(int userCode, JSONObject data) throws JSONException {

		// Deleting first keeps at most one row per user, so the first row that fetchAllForUser
		// returns is the current setting.
		mDb.delete(TABLE_NAME, KEY_USERCODE + "=" + userCode, null);

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_USERCODE, userCode);
		// getBoolean puts true or false, which SQLite stores as 1 or 0. canSeeMenuItem relies on
		// this.
		initialValues.put(KEY_LOGIN, data.getBoolean("Login"));
		initialValues.put(KEY_MESSAGING, data.getBoolean("Messaging"));
		initialValues.put(KEY_NAVIGATION, data.getBoolean("Navigation"));
		initialValues.put(KEY_STATUS, data.getBoolean("Status"));
		initialValues.put(KEY_WORKFLOW, data.getBoolean("Workflow"));
		initialValues.put(KEY_JOBS, data.getBoolean("Jobs"));

		return mDb.insert(TABLE_NAME, null, initialValues);

	}



    // Returns null when the user has no menu settings
    public Cursor fetchAllForUser(int userCode) {

		Cursor cursor = mDb.query(TABLE_NAME, new String[] {KEY_LOGIN, KEY_MESSAGING, KEY_NAVIGATION, KEY_STATUS, KEY_WORKFLOW, KEY_JOBS}, KEY_USERCODE + "=" + userCode, null, null, null, null);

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
	public boolean canSeeMenuItem(int userCode, String menuItem) {
		// menuItem must be one of the column names selected in fetchAllForUser, such as KEY_JOBS.
		// A user with no stored row gets false for every item.
		boolean allowed = false;
		Cursor item = fetchAllForUser(userCode);
		if (item != null) {
			int val = item.getInt(item.getColumnIndex(menuItem));
			// Any stored value other than 1 counts as hidden.
			allowed = val == 1;
				item.close();
		}
		return allowed;
	}

}
