/*
 * Defines the SQLite schema for the database file named "data" and rebuilds it when the schema
 * version changes. Each adapter in this package creates its own helper with the same name and
 * version, so they all share one file and these seven tables. onCreate runs the create statements
 * on a new database. onUpgrade drops every table and then calls onCreate, so any version change
 * empties the stored data instead of migrating it.
 */
package com.lorvarix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this number sends the next open through onUpgrade, which drops every table, so local
	 * queue, job, message and status rows are lost.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Holds outgoing requests waiting to be sent. The image column may be null, so a row can carry
	 * a URL alone. Priority is the sort key QueueAdapter uses to pick the next row.
	 */
	private static final String QUEUE_CREATE =
		"create table queue (_id integer primary key autoincrement, " +
		"url text not null, priority smallint not null, image blob);";

	private static final String STATUS_CREATE =
		"create table status (_id integer primary key autoincrement, " +
		"userCode integer not null, " +
		"statusId integer not null, " +
		"status text not null" +
		");";

	/**
	 * The integer flag columns receive Java booleans from MenuItemAdapter, which SQLite stores as
	 * 1 or 0.
	 */
	private static final String MENUITEM_CREATE =
		"create table menuItem (_id integer primary key autoincrement, " +
		"userCode integer not null, " +
		"login integer not null, " +
		"messaging integer not null, " +
		"navigation integer not null, " +
		"status integer not null, " +
		"workflow integer not null, " +
		"jobs integer not null" +
		");";

	private static final String MESSAGE_CREATE =
		"create table messages (_id integer primary key autoincrement, " +
		"userCode integer not null, " +
		"messageId integer not null, " +
		"sender text not null, " +
		"dateSent text not null, " +
		"dateRead text not null, " +
		"replied int not null, " +
		"subject text not null, " +
		"message text not null, " +
		"ref text not null, " +
		"answer1 text not null, " +
		"answer2 text not null, " +
		"answer3 text not null, " +
		"answer4 text not null, " +
		"answer5 text not null, " +
		"tel text not null, " +
		"lat double not null, " +
		"lon double not null" +
		");";

	/**
	 * These column names must match the KEY_ constants in JobsAdapter, because that adapter uses
	 * those strings directly in its inserts and queries.
	 */
	private static final String JOB_CREATE =
		"create table jobs (_id integer primary key autoincrement, " +
		"userCode integer not null, " +
		"jobId integer not null, " +
		"typeId integer not null, " +
		"type text not null, " +
		"description text not null, " +
		"company text not null, " +
		"contact text not null, " +
		"tel text not null, " +
		"email text not null, " +
		"address text not null, " +
		"postcode text not null, " +
		"town text not null, " +
		"dateStart text not null, " +
		"dateEnd text not null, " +
		"status text not null, " +
		"lat double not null, " +
		"lon double not null" +
		");";

	private static final String WORKFLOW_CREATE =
		"create table workflows (_id integer primary key autoincrement, " +
		"userCode integer not null, " +
		"workflowId integer not null, " +
		"title text not null, " +
		"screenGroup text not null, " +
		"type integer not null, " +
		"list text not null, " +
		"text text not null, " +
		"nextStep integer not null, " +
		"appKeyOn integer not null, " +
		"appKeyOff integer not null, " +
		"ignitionOn integer not null, " +
		"ignitionOff integer not null, " +
		"icon text not null, " +
		"jobTypeId integer not null, " +
		"jobEventCode integer not null, " +
		"jobConfig integer not null" +
		");";

	private static final String WORKFLOWFUNCTION_CREATE =
		"create table workflowFunctions (_id integer primary key autoincrement, " +
		"userCode integer not null, " +
		"workflowId integer not null, " +
		"text text not null, " +
		"nextStep integer not null, " +
		"icon text not null, " +
		"eventCode integer not null" +
		");";

    /**
     * Package-private, so only classes in this package can build it. SQLiteOpenHelper does not
     * open the file until getWritableDatabase is called.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

		// None of these statements uses IF NOT EXISTS, so each table created here needs a matching
		// drop in onUpgrade. Without that drop, recreating an existing table would fail.
		db.execSQL(QUEUE_CREATE);
		db.execSQL(MENUITEM_CREATE);
		db.execSQL(STATUS_CREATE);
		db.execSQL(MESSAGE_CREATE);
		db.execSQL(JOB_CREATE);
		db.execSQL(WORKFLOW_CREATE);
		db.execSQL(WORKFLOWFUNCTION_CREATE);

    }


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// IF EXISTS keeps the drop from failing when an older schema never had this table.
		db.execSQL("DROP TABLE IF EXISTS queue");
		db.execSQL("DROP TABLE IF EXISTS menuItem");
		db.execSQL("DROP TABLE IF EXISTS status");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS jobs");
		db.execSQL("DROP TABLE IF EXISTS workflows");
		db.execSQL("DROP TABLE IF EXISTS workflowFunctions");
		onCreate(db);
	}

}
