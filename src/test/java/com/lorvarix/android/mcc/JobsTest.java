/*
 * Exercises the job list, detail view and action menu against the fleet server replacement
 * inherited from ServerTest. Each test signs in user 1234 and drives the screens by view ids and
 * button tags. It then checks three places: the local job table through JobsAdapter, the event
 * codes the server recorded, and the intents the activities started. Server-side effects appear
 * only after nextLoopTurn restarts the loading loop and waits for its loadAllData call, so event
 * assertions come after it. The tests use jobs 101 to 104 and expect four rows in the list.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvarix.database.JobsAdapter;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class JobsTest extends ServerTest {
	/**
	 * Returns a newly opened JobsAdapter on the application, used to set job statuses directly
	 * before a screen is built.
	 */
	private JobsAdapter jobs() {
		return new JobsAdapter(app()).open();
	}

	/**
	 * Builds the activity with the jobId extra it reads, bypassing the list. setup runs create,
	 * start and resume, so the screen is ready for clicks.
	 */
	private <T extends Activity> T open(Class<T> activity, int jobId) {
		return Robolectric.buildActivity(activity, new Intent(app(), activity).putExtra("jobId", jobId)).setup().get();
	}

	/**
	 * populateItems makes the ListView create its child rows, so getChildAt returns real views
	 * rather than null.
	 */
	private static ListView rows(Jobs list) {
		ListView view = list.findViewById(R.id.lst_list);
		shadowOf(view).populateItems();
		return view;
	}

	/**
	 * btn_barTab opens a choice dialog, and option is the index clicked in the latest AlertDialog.
	 * In these tests index 0 deletes and index 1 toggles the today filter.
	 */
	private static void chooseOption(Jobs list, int option) {
		list.findViewById(R.id.btn_barTab).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void listShowsJobsWithStatusIconsAndTheTodayChoiceIsRemembered() {
		MainMenu menu = signIn();
		// btnMenu_0_1 on the main menu opens the job list, and next builds the activity that the
		// click started.
		tag(menu, "btnMenu_0_1").performClick();
		Jobs list = next(menu);
		ListView view = rows(list);
		assertEquals(4, view.getAdapter().getCount());
		assertEquals("Description: Collect empty crates", ((TextView) view.getChildAt(1).findViewById(R.id.lbl_jobDescription)).getText().toString());
		assertEquals("Address: 5 Mill Lane", ((TextView) view.getChildAt(1).findViewById(R.id.lbl_jobAddress)).getText().toString());
		assertEquals("Date: 01/12/2026 10:00", ((TextView) view.getChildAt(1).findViewById(R.id.lbl_jobDate)).getText().toString());
		// getCreatedFromResId tells which drawable the status icon was built from, here the icon
		// for a new job.
		assertEquals(R.drawable.job_new, shadowOf(((ImageView) view.getChildAt(1).findViewById(R.id.img_jobIcon)).getDrawable()).getCreatedFromResId());

		// Choosing option 1 cuts the list from four rows to two. A freshly built Jobs activity
		// still shows two, so the choice is stored outside the activity. Choosing it again
		// restores all four.
		chooseOption(list, 1);
		assertEquals(2, view.getAdapter().getCount());
		Jobs again = Robolectric.buildActivity(Jobs.class).setup().get();
		assertEquals(2, rows(again).getAdapter().getCount());
		chooseOption(again, 1);
		assertEquals(4, rows(again).getAdapter().getCount());
	}

	@Test
	public void deleteRemovesOnlyFinishedJobsAfterYes() {
		signIn();
		JobsAdapter db = jobs();
		// Statuses are written straight into the local table: three jobs end in different ways and
		// one stays accepted, so delete must keep only job 104.
		db.updateStatus(1234, 101, JobsAdapter.STATUS_ENDED);
		db.updateStatus(1234, 102, JobsAdapter.STATUS_REJECTED);
		db.updateStatus(1234, 103, JobsAdapter.STATUS_CANCELLED);
		db.updateStatus(1234, 104, JobsAdapter.STATUS_ACCEPTED);
		Jobs list = Robolectric.buildActivity(Jobs.class).setup().get();

		chooseOption(list, 0);
		// Nothing is deleted until the confirm dialog's positive button is clicked. The one
		// remaining row is job 104, still accepted.
		clickYes();
		assertEquals(1, rows(list).getAdapter().getCount());
		assertEquals("accepted", jobStatus(104));
	}

	@Test
	public void firstViewShowsDetailsMarksReadAndSendsEvent20() throws Exception {
		MainMenu menu = signIn();
		// JobView loads the job's details as HTML into a WebView, and getLastLoadData returns that
		// page text for the checks below.
		JobView view = open(JobView.class, 104);
		String page = shadowOf((WebView) view.findViewById(R.id.lbl_htmlContent)).getLastLoadData().data;
		for (String part : new String[] {"Yearly visit", "Dale Farm", "Dan Oak +441632960004", "Status: </b>New"}) {
			assertTrue(part, page.contains(part));
		}
		assertEquals("read", jobStatus(104));
		// The second open must not add an event. After one loop turn the server holds exactly one
		// event for job 104, code 20, because events() filters out the automatic code 15. The
		// server's fourth job also reads read.
		open(JobView.class, 104);
		nextLoopTurn(menu);
		assertEquals("[20]", events(104).toString());
		assertEquals("read", server.user(1234).getJSONArray("jobs").getJSONObject(3).getString("Status"));
	}

	@Test
	public void acceptWithoutWorkflowSendsAcceptedAndEndAfterYes() {
		MainMenu menu = signIn();
		JobAction action = open(JobAction.class, 104);
		// The top-left action is the map. Its intent carries the job's latitude and the
		// job-location string as its name.
		assertEquals(app().getString(R.string.mess_map), ((TextView) tag(action, "txtMenuA_0_0")).getText().toString());
		tag(action, "btnMenu_0_0").performClick();
		Intent map = shadowOf(action).getNextStartedActivity();
		assertEquals(53.9590, map.getDoubleExtra("Lat", 0), 1e-9);
		assertEquals(app().getString(R.string.job_location), map.getStringExtra("Name"));
		// btnMenu_1_1 dials the job's contact through a tel: URI.
		tag(action, "btnMenu_1_1").performClick();
		assertEquals("tel:+441632960004", shadowOf(action).getNextStartedActivity().getData().toString());

		// For this job btnMenu_2_0 asks for confirmation first. After Yes the action screen
		// finishes, the local status becomes end, and the server receives codes 30 then 60 in that
		// order.
		tag(action, "btnMenu_2_0").performClick();
		clickYes();
		assertTrue(action.isFinishing());
		assertEquals("end", jobStatus(104));
		nextLoopTurn(menu);
		assertEquals("[30, 60]", events(104).toString());
	}

	@Test
	public void acceptAndNavigateWithWorkflowSendsAcceptedThenRunsItAndNavigates() {
		signIn();
		JobAction action = open(JobAction.class, 101);
		// For job 101 the click sets the status to accepted at once and then starts two
		// activities, navigation first and Workflow second. Each getNextStartedActivity call takes
		// the next one in start order.
		tag(action, "btnMenu_1_0").performClick();

		assertEquals("accepted", jobStatus(101));
		assertEquals("google.navigation:q=53.7997,-1.5492", shadowOf(action).getNextStartedActivity().getData().toString());
		Intent workflow = shadowOf(action).getNextStartedActivity();
		assertEquals(Workflow.class.getName(), workflow.getComponent().getClassName());
		assertEquals(30, workflow.getIntExtra(Workflow.KEY_WORKFLOW_CURRENTID, 0));
		assertEquals(101, workflow.getIntExtra("jobId", 0));
	}

	@Test
	public void rejectRunsTheRejectWorkflowOrAsksWithoutOne() {
		MainMenu menu = signIn();
		JobAction withFlow = open(JobAction.class, 102);
		// Job 102 starts Workflow with id 40 directly, while job 103 asks first and finishes only
		// after Yes. Both send code 80. The reject button sits under a different tag for each job,
		// so the menu layout depends on the job.
		tag(withFlow, "btnMenu_0_1").performClick();
		assertEquals(40, shadowOf(withFlow).getNextStartedActivity().getIntExtra(Workflow.KEY_WORKFLOW_CURRENTID, 0));

		JobAction without = open(JobAction.class, 103);
		tag(without, "btnMenu_1_0").performClick();
		assertFalse(without.isFinishing());
		clickYes();
		assertTrue(without.isFinishing());
		nextLoopTurn(menu);
		assertEquals("[80]", events(102).toString());
		assertEquals("[80]", events(103).toString());
		assertEquals("rejected", jobStatus(103));
	}

	@Test
	public void workflowResultClosesJobActionJobViewAndJobsButAFalseStartKeepsTheJob() {
		MainMenu menu = signIn();
		tag(menu, "btnMenu_0_1").performClick();
		Jobs list = next(menu);
		// Walks list, view and action through the real start intents, so each activity has a
		// caller to hand its result back to.
		shadowOf(rows(list)).performItemClick(0);
		JobView view = next(list);
		view.findViewById(R.id.btn_barValid).performClick();
		JobAction action = next(view);
		tag(action, "btnMenu_2_0").performClick();
		Intent workflow = shadowOf(action).getNextStartedActivity();

		// RESULT_FALSESTART finishes JobAction, but once handed back it leaves JobView open.
		// btn_barValid on the view then starts workflow 30 directly.
		shadowOf(action).receiveResult(workflow, Workflow.RESULT_FALSESTART, null);
		assertTrue(action.isFinishing());
		returnResult(view, action);
		assertFalse(view.isFinishing());

		view.findViewById(R.id.btn_barValid).performClick();
		Intent reopen = shadowOf(view).getNextStartedActivity();
		assertEquals(30, reopen.getIntExtra(Workflow.KEY_WORKFLOW_CURRENTID, 0));
		// RESULT_INTERRUPTED finishes JobView, and passing that result back finishes the list too.
		shadowOf(view).receiveResult(reopen, Workflow.RESULT_INTERRUPTED, null);
		assertTrue(view.isFinishing());
		returnResult(list, view);
		assertTrue(list.isFinishing());
	}
}
