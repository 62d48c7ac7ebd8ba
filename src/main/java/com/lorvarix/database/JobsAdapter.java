/*
 * Stores jobs received as JSON under a user code and reads them back as cursors. A caller builds
 * the adapter with a Context, calls open, and then inserts, queries, updates or deletes rows by
 * user code and job id before calling close. Every read goes through one private query that always
 * filters on the user and may add one extra condition. Status is kept as text, and the helper
 * methods test or delete rows by those strings.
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

public class JobsAdapter {


	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERCODE = "userCode";
	public static final String KEY_JOBID = "jobId";
	public static final String KEY_TYPEID = "typeId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_CUSTNAME = "company";
	public static final String KEY_CONTACTNAME = "contact";
	public static final String KEY_TEL = "tel";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_POSTCODE = "postcode";
	public static final String KEY_TOWN = "town";
	public static final String KEY_DATESTART = "dateStart";
	public static final String KEY_DATEEND = "dateEnd";
	public static final String KEY_STATUS = "status";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";

	/**
	 * These are the texts stored in the status column. userHasNewJobs looks for "new", and
	 * deleteFinishedForUser treats "end", "rejected" and "cancelled" as finished.
	 */
	public static final String STATUS_NEW = "new";
	public static final String STATUS_RECEIVED = "received";
	public static final String STATUS_READ = "read";
	public static final String STATUS_ACCEPTED = "accepted";
	public static final String STATUS_REJECTED = "rejected";
	public static final String STATUS_CANCELLED = "cancelled";
	public static final String STATUS_ENDED = "end";

	public static final int STATUS_RECEIVED_CODE = 15;
	public static final int STATUS_READ_CODE = 20;
	public static final int STATUS_ACCEPTED_CODE = 30;
	public static final int STATUS_ENDED_CODE = 60;
	public static final int STATUS_CANCELLED_CODE = 70;
	public static final int STATUS_REJECTED_CODE = 80;

	private static final String TABLE_NAME = "jobs";

	/**
	 * Both fields stay null until open runs, so every method except the constructor needs open to
	 * be called first.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;


	public JobsAdapter(Context ctx) {
		this.mCtx = ctx;
	}


	public JobsAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}


	public void close() {
		mDbHelper.close();
	}


	/**
	 * Copies one job object into a new row. Each getInt, getString or getDouble throws
	 * JSONException when its key is missing or has the wrong type, and then nothing is written.
	 * There is no check for an existing jobId, so inserting the same job twice gives two rows.
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insertForUser(int userCode, JSONObject data) throws JSONException {

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_USERCODE, userCode);
		initialValues.put(KEY_JOBID, data.getInt("Id"));
		initialValues.put(KEY_TYPEID, data.getInt("TypeId"));
		initialValues.put(KEY_TYPE, data.getString("Type"));
		initialValues.put(KEY_DESCRIPTION, data.getString("Description"));
		initialValues.put(KEY_CUSTNAME, data.getString("CustName"));
		initialValues.put(KEY_CONTACTNAME, data.getString("ContactName"));
		initialValues.put(KEY_TEL, data.getString("ContactTel"));
		initialValues.put(KEY_EMAIL, data.getString("ContactEmail"));
		initialValues.put(KEY_ADDRESS, data.getString("Address"));
		initialValues.put(KEY_POSTCODE, data.getString("PostCode"));
		initialValues.put(KEY_TOWN, data.getString("Town"));
		initialValues.put(KEY_DATESTART, data.getString("FormattedDateStart"));
		initialValues.put(KEY_DATEEND, data.getString("FormattedDateEnd"));
		initialValues.put(KEY_STATUS, data.getString("Status"));
		initialValues.put(KEY_LAT, data.getDouble("Latitude"));
		initialValues.put(KEY_LON, data.getDouble("Longitude"));

		return mDb.insert(TABLE_NAME, null, initialValues);

	}


	public boolean deleteForUser(int userCode, int jobId) {
		// Returns true only when at least one row matched both the user and the job id.
		return mDb.delete(TABLE_NAME, KEY_USERCODE + "=" + userCode + " and " + KEY_JOBID + "=" + jobId, null) > 0;
	}


	public boolean deleteFinishedForUser(int userCode) {			// delete all jobs with an end status
		// The condition has the form status in ('end', 'rejected', 'cancelled') for this user.
		// Returns false when no such job was stored.
		return mDb.delete(TABLE_NAME, KEY_USERCODE + "=" + userCode + " AND " + KEY_STATUS + " in ('" + STATUS_ENDED + "', '"  + STATUS_REJECTED + "', '"  + STATUS_CANCELLED + "')", null) > 0;
	}


	/**
	 * With todayOnly set, this keeps jobs whose dateStart text begins with today's date in
	 * dd/MM/yyyy form. A start that has a time after the date still matches because of the
	 * trailing %. A start stored in another date layout never matches.
	 */
	public Cursor fetchAllForUser(int userCode, boolean todayOnly) {
		String additionalWhereClause = null;
		if (todayOnly) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String todaysDate = dateFormat.format(new Date());
			additionalWhereClause = KEY_DATESTART + " like '" + todaysDate + "%'";
		}
		return fetchAllForUser(userCode, additionalWhereClause);
	}


    /**
     * Returns a cursor on the matching row, or null when this user has no job with that id.
     */
    public Cursor fetchForUser(int userCode, int jobId) {
		return fetchAllForUser(userCode, KEY_JOBID + "=" + jobId);
	}


    // Returns null when the user has no matching jobs
    private Cursor fetchAllForUser(int userCode, String whereClause) {

		// The user filter always applies, and any extra clause is joined with AND. For example,
		// fetchForUser(5, 12) queries userCode=5 AND jobId=12.
		Cursor cursor = mDb.query(TABLE_NAME, new String[] {KEY_ROWID, KEY_JOBID, KEY_TYPEID, KEY_TYPE, KEY_DESCRIPTION, KEY_CUSTNAME, KEY_CONTACTNAME, KEY_TEL, KEY_EMAIL, KEY_ADDRESS, KEY_POSTCODE, KEY_TOWN, KEY_DATESTART, KEY_DATEEND, KEY_STATUS, KEY_LAT, KEY_LON}, KEY_USERCODE + "=" + userCode + (whereClause == null ? "" : " AND " + whereClause), null, null, null, null);

		if (cursor != null) {
			// An empty result is closed here and replaced by null, so callers test for null
			// instead of a zero count. A cursor that is returned is already on its first row.
			if (cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			}
			else cursor.moveToFirst();
		}

		return cursor;

	}


	// Helper methods

	public boolean userHasJobs(int userCode) {
		Cursor jobs = fetchAllForUser(userCode, null);
		if (jobs == null) return false;
		else {
			jobs.close();
			return true;
		}
	}


	public boolean userHasNewJobs(int userCode) {
		Cursor jobs = fetchAllForUser(userCode, KEY_STATUS + "='" + STATUS_NEW + "'");
		if (jobs == null) return false;
		else {
			jobs.close();
			return true;
		}
	}


	/**
	 * The status text is passed as a bound argument, while the two ids are written into the SQL.
	 * When no row matches, the update simply changes nothing.
	 */
	public void updateStatus(int userCode, int jobId, String status) {
		String sql = "UPDATE " + TABLE_NAME + " SET " + KEY_STATUS + "=? WHERE " + KEY_USERCODE + "=" + userCode + " AND " + KEY_JOBID + "=" + jobId;
		mDb.execSQL(sql, new Object[] {status});
	}

}
