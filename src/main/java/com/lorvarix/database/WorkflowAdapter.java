/*
 * Stores workflow screen definitions that arrive as JSON in two SQLite tables and reads them back
 * as cursors. One table holds one row per workflow and the other one row per menu function, and
 * both carry the user code. open() must run before any other method, because it sets mDb. close()
 * releases the helper afterwards. The read helpers return null when nothing matches; otherwise
 * they return a cursor already on its first row, which the caller must close. getFirstScreens
 * finds entry screens by leaving out every workflow id that some step names as its next step.
 */
package com.lorvarix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_USERCODE = "userCode";
    public static final String KEY_WORKFLOWID = "workflowId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_GROUP = "screenGroup";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LIST = "list";
    public static final String KEY_TEXT = "text";
    public static final String KEY_NEXTSTEP = "nextStep";
    public static final String KEY_APPARITION_KEYON = "appKeyOn";
    public static final String KEY_APPARITION_KEYOFF = "appKeyOff";
    public static final String KEY_APPARITION_IGNITIONON = "ignitionOn";
    public static final String KEY_APPARITION_IGNITIONOFF = "ignitionOff";
    public static final String KEY_ICON = "icon";
    public static final String KEY_JOB_TYPEID = "jobTypeId";
    public static final String KEY_JOB_EVENTCODE = "jobEventCode";
    public static final String KEY_JOB_CONFIG = "jobConfig";
    /**
     * Column names for the workflowFunctions table. Several use the same strings as the
     * workflow-table keys, which is why insertFunctions can write this table with KEY_USERCODE,
     * KEY_TEXT and the other workflow keys.
     */
    public static final String KEY_FUNCTION_USERCODE = "userCode";
    public static final String KEY_FUNCTION_WORKFLOWID = "workflowId";
    public static final String KEY_FUNCTION_TEXT = "text";
    public static final String KEY_FUNCTION_NEXTSTEP = "nextStep";
    public static final String KEY_FUNCTION_ICON = "icon";
    public static final String KEY_FUNCTION_EVENTCODE = "eventCode";
    public static final String KEY_FUNCTION_ROWID = "_id";
    private static final String TABLE_WORKFLOW = "workflows";
    private static final String TABLE_WORKFLOWFUNCTION = "workflowFunctions";
    /**
     * Kept so that open() can build the helper later; the constructor does no database work.
     */
    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    /**
     * Null until open() runs; every query and insert goes through this handle.
     */
    private SQLiteDatabase mDb;

    public WorkflowAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Builds a new helper on each call and keeps its writable database. Returns this, so
     * construction and opening can be chained.
     */
    public WorkflowAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Requires open() to have run first, because mDbHelper is only set there.
     */
    public void close() {
        mDbHelper.close();
    }

    public long insertForUser(
            int userCode,
            JSONObject oWorkflow) throws JSONException
    {
        insertFunctions(
                userCode,
                oWorkflow.getInt("Id"),
                oWorkflow.getJSONArray("MenuFunctions"));

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USERCODE, userCode);
        initialValues.put(KEY_WORKFLOWID, oWorkflow.getInt("Id"));
        initialValues.put(KEY_TITLE, oWorkflow.getString("Title"));
        initialValues.put(KEY_GROUP, oWorkflow.getString("Group"));
        initialValues.put(KEY_TYPE, oWorkflow.getInt("Type"));
        // Flattens the Items array into one text column, separated by U+FFFD. org.json's join
        // quotes string values, so ["A","B"] is stored as "A"<U+FFFD>"B" with the quotes kept.
        initialValues.put(KEY_LIST, oWorkflow.getJSONObject("ItemList").getJSONArray("Items").join("\uFFFD"));
        initialValues.put(KEY_TEXT, oWorkflow.getString("Text"));
        initialValues.put(KEY_NEXTSTEP, oWorkflow.getInt("NextStep"));
        // The four Apparition flags are stored as 1 or 0; getFirstScreens tests them with =0.
        initialValues.put(KEY_APPARITION_KEYON, oWorkflow.getJSONObject("Apparition").getBoolean("KeyOn") ? 1 : 0);
        initialValues.put(KEY_APPARITION_KEYOFF, oWorkflow.getJSONObject("Apparition").getBoolean("KeyOff") ? 1 : 0);
        initialValues.put(KEY_APPARITION_IGNITIONON, oWorkflow.getJSONObject("Apparition").getBoolean("IgnitionOn") ? 1 : 0);
        initialValues.put(KEY_APPARITION_IGNITIONOFF, oWorkflow.getJSONObject("Apparition").getBoolean("IgnitionOff") ? 1 : 0);
        initialValues.put(KEY_ICON, oWorkflow.getString("IconId"));
        initialValues.put(KEY_JOB_TYPEID, oWorkflow.getInt("JobTypeId"));
        initialValues.put(KEY_JOB_EVENTCODE, oWorkflow.getInt("JobEventCode"));
        initialValues.put(KEY_JOB_CONFIG, oWorkflow.getInt("JobConfig"));
        return mDb.insert(TABLE_WORKFLOW, null, initialValues);
    }

    /**
     * Inserts one row per array element, each tagged with the user code and its parent workflow
     * id. An empty array inserts nothing. The row ids returned by insert are discarded.
     */
    private void insertFunctions(
            int userCode,
            long wfId,
            JSONArray oaFunctions) throws JSONException
    {
        JSONObject oFunction = null;

        for (int i = 0; i < oaFunctions.length(); i++)
        {
            oFunction = oaFunctions.getJSONObject(i);

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_USERCODE, userCode);
            initialValues.put(KEY_WORKFLOWID, wfId);
            initialValues.put(KEY_TEXT, oFunction.getString("Text"));
            initialValues.put(KEY_NEXTSTEP, oFunction.getInt("NextStep"));
            initialValues.put(KEY_ICON, oFunction.getString("IconId"));
            initialValues.put(KEY_FUNCTION_EVENTCODE, oFunction.getInt("EventCode"));
            mDb.insert(TABLE_WORKFLOWFUNCTION, null, initialValues);
        }
    }

    /**
     * The non-short-circuit | makes both deletes always run. The result is true when either table
     * lost at least one row.
     */
    public boolean deleteAllForUser(int userCode) {
        return mDb.delete(TABLE_WORKFLOW, KEY_USERCODE + "=" + userCode, null) > 0
                | mDb.delete(TABLE_WORKFLOWFUNCTION, KEY_USERCODE + "=" + userCode, null) > 0;
    }

    public Cursor fetchAllWorkflowsForUser(int userCode) {
        return fetchAllWorkflowsForUser(userCode, null);
    }

    /**
     * Narrows the user's rows to one workflow id, giving a WHERE clause such as userCode=5 AND
     * workflowId=12.
     */
    public Cursor fetchWorkflowScreenForUser(int userCode, int workflowId) {
        String selectCriteria = KEY_WORKFLOWID + "=" + workflowId;
        return fetchAllWorkflowsForUser(userCode, selectCriteria);
    }

    /**
     * Builds the WHERE clause from the user code and appends any extra criteria with AND. Extra
     * criteria that contain OR must carry their own parentheses, as getFirstScreens does. On zero
     * rows the cursor is closed and null is returned; otherwise the cursor is moved to its first
     * row.
     */
    private Cursor fetchAllWorkflowsForUser(int userCode, String selectCriteria) {
        Cursor cursor =
                mDb.query(TABLE_WORKFLOW,
                        new String[] {
                                KEY_ROWID,
                                KEY_USERCODE,
                                KEY_WORKFLOWID,
                                KEY_TITLE,
                                KEY_GROUP,
                                KEY_TYPE,
                                KEY_LIST,
                                KEY_TEXT,
                                KEY_NEXTSTEP,
                                KEY_APPARITION_KEYON,
                                KEY_APPARITION_KEYOFF,
                                KEY_APPARITION_IGNITIONON,
                                KEY_APPARITION_IGNITIONOFF,
                                KEY_ICON,
                                KEY_JOB_TYPEID,
                                KEY_JOB_EVENTCODE,
                                KEY_JOB_CONFIG
                        },
                        KEY_USERCODE + "=" + userCode + (selectCriteria != null ? (" AND " + selectCriteria) : ""),
                        null,
                        null,
                        null,
                        null);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            } else {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Filters on workflow id only, so function rows stored under any user code with that id are
     * returned. The _id column is not selected.
     */
    public Cursor fetchWorkflowFunctions(int workflowId) {
        return fetchWorkflowFunctions(KEY_FUNCTION_WORKFLOWID + "=" + workflowId);
    }

    private Cursor fetchWorkflowFunctions(String selectCriteria) {
        Cursor cursor =
                mDb.query(TABLE_WORKFLOWFUNCTION,
                        new String[] {
                                KEY_FUNCTION_USERCODE,
                                KEY_FUNCTION_WORKFLOWID,
                                KEY_FUNCTION_TEXT,
                                KEY_FUNCTION_NEXTSTEP,
                                KEY_FUNCTION_ICON,
                                KEY_FUNCTION_EVENTCODE
                        },
                        selectCriteria,
                        null,
                        null,
                        null,
                        null);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            } else {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Closes the cursor it opened; only whether one came back matters.
     */
    public boolean userHasWorkflows(int userCode) {
        Cursor cursor = fetchAllWorkflowsForUser(userCode);
        if (cursor == null) {
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * First gathers every nonzero nextStep from both tables, across all users; UNION removes
     * duplicates. Those ids are excluded, so only workflows that no step leads to remain. The
     * result is then limited to rows whose four Apparition flags are all 0, whose job type
     * matches, and whose jobConfig equals either the hardware or the software value, before the
     * user filter is applied. For next steps 3 and 7 the list becomes "3,7," and is trimmed to NOT
     * IN (3,7).
     */
    public Cursor getFirstScreens(
            int userCode,
            int jobTypeId,
            int jobConfigHw,
            int jobConfigSw)
    {
        String selectCriteria = "";
        String nextSteps = "";
        Cursor cursor;

        cursor = mDb.rawQuery(
                "SELECT DISTINCT " + KEY_NEXTSTEP + " FROM " + TABLE_WORKFLOW + " WHERE " + KEY_NEXTSTEP + "!=0" +
                        " UNION " +
                        "SELECT DISTINCT " + KEY_FUNCTION_NEXTSTEP + " FROM " + TABLE_WORKFLOWFUNCTION + " WHERE " + KEY_FUNCTION_NEXTSTEP + "!=0",
                null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                nextSteps += cursor.getInt(0) + ",";
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        selectCriteria += nextSteps.length() == 0 ? "" : KEY_WORKFLOWID + " NOT IN (" + nextSteps.substring(0, nextSteps.length() - 1) + ") AND ";
        selectCriteria += KEY_APPARITION_KEYON + "=0 AND " +
                KEY_APPARITION_KEYOFF + "=0 AND " +
                KEY_APPARITION_IGNITIONON + "=0 AND " +
                KEY_APPARITION_IGNITIONOFF + "=0 AND ";
        selectCriteria += KEY_JOB_TYPEID + "=" + jobTypeId +
                " AND " +
                "(" + KEY_JOB_CONFIG + "=" + jobConfigHw + " OR " + KEY_JOB_CONFIG + "=" + jobConfigSw + ")";

        return fetchAllWorkflowsForUser(userCode, selectCriteria);
    }
}
