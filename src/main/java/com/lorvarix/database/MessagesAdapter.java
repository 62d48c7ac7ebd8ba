/*
 * Stores messages for a user, tracks whether each one has been read and replied to, and reads them
 * back as cursors. Rows arrive from JSON through insertForUser with replied set to 0 and dateRead
 * taken from the server. markAsRead and markAsReplied later change those two columns in place.
 * Every read goes through one private query that always filters by user code. open must be called
 * first and close at the end.
 */
package com.lorvarix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter {


	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERCODE = "userCode";
	public static final String KEY_MESSAGEID = "messageId";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_DATESENT = "dateSent";
	public static final String KEY_DATEREAD = "dateRead";
	public static final String KEY_REPLIED = "replied";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_REF = "ref";
	public static final String KEY_ANSWER1 = "answer1";
	public static final String KEY_ANSWER2 = "answer2";
	public static final String KEY_ANSWER3 = "answer3";
	public static final String KEY_ANSWER4 = "answer4";
	public static final String KEY_ANSWER5 = "answer5";
	public static final String KEY_TEL = "tel";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";

	private static final String TABLE_NAME = "messages";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;


	public MessagesAdapter(Context ctx) {
		this.mCtx = ctx;
	}


	public MessagesAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	public long insertForUser(int userCode, JSONObject data) throws JSONException {

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_USERCODE, userCode);
		initialValues.put(KEY_MESSAGEID, data.getInt("Id"));
		initialValues.put(KEY_SENDER, data.getString("Sender"));
		initialValues.put(KEY_DATESENT, data.getString("DateSent"));
		// dateRead is stored exactly as the server sent it. An empty string marks the message as
		// unread for userHasUnreadMessages.
		initialValues.put(KEY_DATEREAD, data.getString("DateRead"));
		// Every new message starts as not replied, whatever the JSON holds. Only markAsReplied
		// sets this to 1.
		initialValues.put(KEY_REPLIED, 0);
		initialValues.put(KEY_SUBJECT, data.getString("Subject"));
		initialValues.put(KEY_MESSAGE, data.getString("Message"));
		initialValues.put(KEY_REF, data.getString("Reference"));
		initialValues.put(KEY_ANSWER1, data.getString("Answer1"));
		initialValues.put(KEY_ANSWER2, data.getString("Answer2"));
		initialValues.put(KEY_ANSWER3, data.getString("Answer3"));
		initialValues.put(KEY_ANSWER4, data.getString("Answer4"));
		initialValues.put(KEY_ANSWER5, data.getString("Answer5"));
		initialValues.put(KEY_TEL, data.getString("Telephone"));
		initialValues.put(KEY_LAT, data.getDouble("Lat"));
		initialValues.put(KEY_LON, data.getDouble("Lon"));

		return mDb.insert(TABLE_NAME, null, initialValues);

	}


	public boolean deleteForUser(int userCode, int messageID) {
		return mDb.delete(TABLE_NAME, KEY_USERCODE + "=" + userCode + " and " + KEY_MESSAGEID + "=" + messageID, null) > 0;
	}


	/**
	 * Returns false when the user had no messages to delete.
	 */
	public boolean deleteAllForUser(int userCode) {
		return mDb.delete(TABLE_NAME, KEY_USERCODE + "=" + userCode, null) > 0;
	}


	public Cursor fetchAllForUser(int userCode) {
		return fetchAllForUser(userCode, null);
	}


    public Cursor fetchForUser(int userCode, int messageID) {
		// Narrows the shared query to one message id, giving a cursor on that row or null.
		return fetchAllForUser(userCode, KEY_MESSAGEID + "=" + messageID);
	}


    // Returns null when the user has no matching messages
    private Cursor fetchAllForUser(int userCode, String whereClause) {

		Cursor cursor = mDb.query(TABLE_NAME, new String[] {KEY_ROWID, KEY_MESSAGEID, KEY_SENDER, KEY_DATESENT, KEY_DATEREAD, KEY_REPLIED, KEY_SUBJECT, KEY_MESSAGE, KEY_REF, KEY_ANSWER1, KEY_ANSWER2, KEY_ANSWER3, KEY_ANSWER4, KEY_ANSWER5, KEY_TEL, KEY_LAT, KEY_LON}, KEY_USERCODE + "=" + userCode + (whereClause == null ? "" : " AND " + whereClause), null, null, null, null);

		if (cursor != null) {
			// An empty result becomes null, so the helper methods only need a null check. A cursor
			// that is returned is already on its first row, and the caller must close it.
			if (cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			}
			else cursor.moveToFirst();
		}

		return cursor;

	}


	// Helper methods
	public boolean userHasMessages(int userCode) {
		Cursor messages = fetchAllForUser(userCode, null);
		if (messages == null) return false;
		else {
			messages.close();
			return true;
		}
	}


	public boolean userHasUnreadMessages(int userCode) {
		// A message counts as unread while dateRead holds the empty string. Once markAsRead writes
		// a timestamp, it no longer counts.
		Cursor messages = fetchAllForUser(userCode, KEY_DATEREAD + "=''");
		if (messages == null) return false;
		else {
			messages.close();
			return true;
		}
	}


	public void markAsRead(int userCode, int messageID) {
		// Writes the current local time as dd/MM/yyyy HH:mm:ss, which makes dateRead non-empty and
		// so ends the unread state.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String readDateTime = dateFormat.format(new Date());
		String sql = "UPDATE " + TABLE_NAME + " SET " + KEY_DATEREAD + "='" + readDateTime + "' WHERE " + KEY_USERCODE + "=" + userCode + " AND " + KEY_MESSAGEID + "=" + messageID;
		mDb.execSQL(sql);
	}


	public void markAsReplied(int userCode, int messageID) {
		// Setting the flag again, or giving an unknown id, changes nothing.
		String sql = "UPDATE " + TABLE_NAME + " SET " + KEY_REPLIED + "=1 WHERE " + KEY_USERCODE + "=" + userCode + " AND " + KEY_MESSAGEID + "=" + messageID;
		mDb.execSQL(sql);
	}


}
