/*
 * Base for the tests that need a server. Before each test a FleetServer starts on a free port from
 * the seed data file and its URL goes into mcc.server.url. After each test the app's loading timer
 * is stopped before the server. The helpers sign in, move between activities through the intents
 * Robolectric records, force a loop turn, and read what the server recorded and what the local
 * tables hold. Background calls run on other threads, so waitFor polls instead of asserting at
 * once.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.lorvarix.database.JobsAdapter;
import com.lorvarix.stubs.FleetServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app against the fleet server replacement on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * Replaced in each test by startServer.
	 */
	protected FleetServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and images go under target/test-images.
		server = new FleetServer(new File(FleetServer.DATA_FILE), new File("target/test-images")).start(0);
		System.setProperty("mcc.server.url", server.url());
	}

	@After
	public void stopServer() {
		app().StopTimerLoadingData();
		server.stop();
	}

	protected MCCApplication app() {
		return (MCCApplication) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, the background calls going on meanwhile. */
	protected void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds. Each round idles the main looper so posted callbacks run,
		// then sleeps 20 ms so background threads can progress. The final assert reports a timeout
		// instead of returning silently.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Finds a view anywhere in the window by tag. Menu buttons are tagged btnMenu_row_col and
	 * their labels txtMenuA_ or txtMenuB_ with the same row and column.
	 */
	protected static View tag(Activity activity, String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Opens the login view from the launcher's first button and submits it. */
	protected MainMenu submitLogin(String login, String password, String code) {
		return submitLogin(Robolectric.buildActivity(MainMenu.class).setup().get(), login, password, code);
	}

	protected static MainMenu submitLogin(MainMenu menu, String login, String password, String code) {
		// The same button signs in or out, so this assumes a signed-out menu where the click opens
		// the login form.
		tag(menu, "btnMenu_0_0").performClick();
		((EditText) menu.findViewById(R.id.txt_loginUsrName)).setText(login);
		((EditText) menu.findViewById(R.id.txt_loginUsrPwd)).setText(password);
		((EditText) menu.findViewById(R.id.txt_loginUsrCode)).setText(code);
		menu.findViewById(R.id.btnLogin).performClick();
		return menu;
	}

	protected MainMenu signIn() {
		MainMenu menu = submitLogin("driver", "secret", "1234");
		// Waits for workflows as well as the login flag, because tests that start workflows need
		// them loaded first.
		waitFor(() -> app().isLoggedIn && app().userHasWorkflows());
		return menu;
	}

	/** Builds and starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		// Each call consumes the next intent in Robolectric's queue. If nothing was started, the
		// intent is null and the call throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Hands the finished activity's result back to the one that started it. */
	protected static void returnResult(Activity from, Activity finished) {
		// Hands back the finished activity's own starting intent as the request, together with its
		// result code and result data.
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Sends the queued calls now, as the loop's next turn does. */
	protected void nextLoopTurn(Activity context) {
		// Counting the calls first means only a loadAllData sent after the restart counts.
		// Stopping and restarting the timer makes the loop run a turn now.
		int before = server.calls().size();
		app().StopTimerLoadingData();
		app().StartTimerLoadingData(context);
		waitFor(() -> {
			for (Map<String, String> call : server.calls().subList(before, server.calls().size())) {
				if ("loadAllData".equals(call.get("mode"))) return true;
			}
			return false;
		});
	}

	protected static void clickYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The job's events that the server recorded, but the automatic "received" one. */
	protected List<String> events(int jobId) {
		List<String> events = new ArrayList<String>();
		for (Map<String, String> call : server.calls()) {
			// Matches calls by idJob as a string, skips event code 15, and keeps the server's
			// order.
			if (String.valueOf(jobId).equals(call.get("idJob")) && !"15".equals(call.get("eventCode"))) events.add(call.get("eventCode"));
		}
		return events;
	}

	protected String jobStatus(int jobId) {
		Cursor c = new JobsAdapter(app()).open().fetchForUser(1234, jobId);
		// The cursor is read without being moved, so it must arrive on the row. User 1234 is the
		// code used by signIn.
		return c.getString(c.getColumnIndex("status"));
	}

	protected static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown since the last reset, otherwise the
		// AlertDialog's message as text.
		return dialog == null ? null : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
	}

	protected Map<String, String> lastCall(String mode) {
		Map<String, String> found = null;
		for (Map<String, String> call : server.calls()) {
			// Each match overwrites the last, so the latest call of that mode wins, or null if
			// there is none.
			if (mode.equals(call.get("mode"))) found = call;
		}
		return found;
	}
}
