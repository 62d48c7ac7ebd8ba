/*
 * Robolectric tests of the database adapters. Each test opens adapters on the application context
 * and inserts JSON rows built by message, job and screen under user ids 1 and 2. It then checks
 * that reads, flags and deletes stay within one user. The cursor helper ids turns the first-screen
 * query into a printable id list.
 */
package com.lorvarix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Every message has the same fields, and only Id varies.
	 */
	private static JSONObject message(int id) throws Exception {
		return new JSONObject("{Sender:'s',DateSent:'d',DateRead:'',Subject:'x',Message:'m',Reference:'r',Answer1:'',"
				+ "Answer2:'',Answer3:'',Answer4:'',Answer5:'',Telephone:'',Lat:0,Lon:0}").put("Id", id);
	}

	/**
	 * The caller sets Status and FormattedDateStart, the latter in dd/MM/yyyy HH:mm form.
	 */
	private static JSONObject job(int id, String status, String date) throws Exception {
		return new JSONObject("{TypeId:1,Type:'t',Description:'d',CustName:'c',ContactName:'n',ContactTel:'',ContactEmail:'',"
				+ "Address:'a',PostCode:'p',Town:'w',FormattedDateEnd:'',Latitude:0,Longitude:0}").put("Id", id).put("Status", status).put("FormattedDateStart", date);
	}

	/**
	 * config goes into JobConfig, nextStep into NextStep and keyOn into Apparition.KeyOn, which
	 * are the three inputs the first-screen test below varies.
	 */
	private static JSONObject screen(int id, int jobTypeId, int config, int nextStep, boolean keyOn) throws Exception {
		return new JSONObject("{Title:'t',Group:'',Type:4,ItemList:{Items:[]},Text:'',IconId:'',JobEventCode:0,MenuFunctions:[]}")
				.put("Id", id).put("JobTypeId", jobTypeId).put("JobConfig", config).put("NextStep", nextStep)
				.put("Apparition", new JSONObject().put("KeyOn", keyOn).put("KeyOff", false).put("IgnitionOn", false).put("IgnitionOff", false));
	}

	@Test
	public void messagesStatusesAndMenuRightsAreKeptPerUser() throws Exception {
		MessagesAdapter messages = new MessagesAdapter(mContext).open();
		messages.insertForUser(1, message(10));
		messages.insertForUser(1, message(11));
		messages.insertForUser(2, message(20));
		// Reading one of two messages still leaves user 1 with unread mail.
		messages.markAsRead(1, 10);
		assertTrue(messages.userHasUnreadMessages(1));
		messages.markAsRead(1, 11);
		assertFalse(messages.userHasUnreadMessages(1));
		assertTrue(messages.userHasUnreadMessages(2));
		// Message 10 belongs to user 1, so asking for it as user 2 gives null.
		assertNull(messages.fetchForUser(2, 10));
		messages.deleteAllForUser(1);
		assertFalse(messages.userHasMessages(1));
		// Deleting user 1's messages leaves user 2's single message in place.
		assertEquals(1, messages.fetchAllForUser(2).getCount());

		StatusAdapter statuses = new StatusAdapter(mContext).open();
		statuses.insertForUser(1, 5, "Driving");
		assertTrue(statuses.userHasStatuses(1));
		assertFalse(statuses.userHasStatuses(2));

		MenuItemAdapter menu = new MenuItemAdapter(mContext).open();
		menu.insertForUser(1, new JSONObject("{Login:true,Messaging:true,Navigation:false,Status:true,Workflow:false,Jobs:true}"));
		menu.insertForUser(1, new JSONObject("{Login:true,Messaging:false,Navigation:true,Status:true,Workflow:false,Jobs:true}"));
		// After two rights rows for the same user, the later row's values are the ones read:
		// messaging false, navigation true.
		assertFalse(menu.canSeeMenuItem(1, "messaging"));
		assertTrue(menu.canSeeMenuItem(1, "navigation"));
		// A user with no rights row sees no item.
		assertFalse(menu.canSeeMenuItem(2, "status"));
	}

	@Test
	public void jobsFilterTodayAndDeleteOnlyTheUsersFinishedOnes() throws Exception {
		// Uses the same dd/MM/yyyy form as FormattedDateStart so that job 1 falls on today by the
		// device clock and default time zone.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		JobsAdapter jobs = new JobsAdapter(mContext).open();
		jobs.insertForUser(1, job(1, "new", today + " 09:00"));
		jobs.insertForUser(1, job(2, "end", "01/01/2020 09:00"));
		jobs.insertForUser(1, job(3, "accepted", "01/01/2020 10:00"));
		jobs.insertForUser(2, job(4, "rejected", today + " 11:00"));

		assertEquals(3, jobs.fetchAllForUser(1, false).getCount());
		// User 1 has three jobs, and with the today flag only job 1 is left.
		assertEquals(1, jobs.fetchAllForUser(1, true).getCount());
		assertTrue(jobs.userHasNewJobs(1));
		// User 2's only job is rejected, which does not count as new.
		assertFalse(jobs.userHasNewJobs(2));
		// One of user 1's jobs goes, leaving two, and the test expects it to be the one with
		// status end. User 2's rejected job is untouched.
		assertTrue(jobs.deleteFinishedForUser(1));
		assertEquals(2, jobs.fetchAllForUser(1, false).getCount());
		assertTrue(jobs.userHasJobs(2));
	}

	@Test
	public void firstScreensAreTheUnreachedScreensOfTheJobTypeAndConfig() throws Exception {
		WorkflowAdapter workflows = new WorkflowAdapter(mContext).open();
		workflows.insertForUser(1, screen(1, 0, 0, 2, false));
		workflows.insertForUser(1, screen(2, 0, 0, 0, false));
		workflows.insertForUser(1, screen(3, 0, 4, 0, false));
		workflows.insertForUser(1, screen(4, 0, 0, 0, true));
		workflows.insertForUser(1, screen(5, 7, 1, 0, false));
		workflows.insertForUser(1, screen(6, 7, 3, 0, false));
		workflows.insertForUser(1, screen(7, 7, 2, 0, false));
		workflows.insertForUser(2, screen(8, 0, 0, 0, false));

		// For type 0 and configs 0, 0 only screen 1 is left, because 2 is reached from 1's
		// NextStep, 3 has config 4 and 4 appears on key-on.
		assertEquals("[1]", ids(workflows.getFirstScreens(1, 0, 0, 0)));
		assertEquals("[3]", ids(workflows.getFirstScreens(1, 0, 4, 4)));
		// Screens match if their JobConfig equals either config argument: (1, 3) gives 5 and 6 but
		// not 7, whose config is 2, and (2, 3) gives 6 and 7.
		assertEquals("[5, 6]", ids(workflows.getFirstScreens(1, 7, 1, 3)));
		assertEquals("[6, 7]", ids(workflows.getFirstScreens(1, 7, 2, 3)));
		// No match gives null rather than an empty cursor.
		assertNull(workflows.getFirstScreens(1, 7, 0, 0));
		assertEquals("[8]", ids(workflows.getFirstScreens(2, 0, 0, 0)));
		assertTrue(workflows.deleteAllForUser(1));
		assertNull(workflows.getFirstScreens(1, 0, 0, 0));
	}

	/**
	 * Reads the current row before moving, so it needs a cursor already on its first row. The
	 * do-while takes that row first and stops when moveToNext fails.
	 */
	private static String ids(Cursor c) {
		List<Integer> ids = new ArrayList<Integer>();
		do {
			ids.add(c.getInt(c.getColumnIndex("workflowId")));
		} while (c.moveToNext());
		return ids.toString();
	}
}
