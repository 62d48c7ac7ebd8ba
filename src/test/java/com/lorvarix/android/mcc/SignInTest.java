/*
 * Robolectric tests of signing in from MainMenu against the test server run by the ServerTest
 * base. Each test submits a user name, password and code and waits on the application's state. It
 * then checks the menu captions read by view tag, the last message and job ids stored, or the
 * error message shown.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends ServerTest {
	/**
	 * Casts the tagged view to TextView, so a tag that names any other kind of view fails with
	 * ClassCastException.
	 */
	private static String caption(MainMenu menu, String tag) {
		return ((TextView) tag(menu, tag)).getText().toString();
	}

	@Test
	public void rightLoginShowsWaitThenLoadsDataAndTheRightsMenu() {
		MainMenu menu = submitLogin("driver", "secret", "1234");
		// This is checked right after submitting and before any wait, so the progress dialog has
		// to appear while sign-in is still under way.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> app().isLoggedIn && app().userHasWorkflows());

		assertEquals("Sign out", caption(menu, "txtMenuA_0_0"));
		assertEquals("Status", caption(menu, "txtMenuA_1_0"));
		assertEquals("Workflow", caption(menu, "txtMenuA_2_0"));
		assertEquals("Jobs", caption(menu, "txtMenuA_0_1"));
		assertEquals("Messages", caption(menu, "txtMenuA_1_1"));
		assertEquals("Navigate", caption(menu, "txtMenuA_2_1"));
		assertTrue(app().userHasStatuses() && app().userHasNewMessages() && app().userHasNewJobs());
		assertEquals(3, app().getIdLastReceived(MCCApplication.PARAM_MESSAGE));
		assertEquals(104, app().getIdLastReceived(MCCApplication.PARAM_JOB));
	}

	@Test
	public void credentialsWithAmpersandSpaceAndHashAreSentWhole() throws Exception {
		// The server's stored password now holds &, a space and #, so sign-in succeeds only if the
		// credentials reach the server unaltered.
		server.user(1234).put("password", "s&cret #1");
		submitLogin("driver", "s&cret #1", "1234");
		waitFor(() -> app().isLoggedIn);
	}

	@Test
	public void limitedRightsShowOnlyTheirItems() {
		MainMenu menu = submitLogin("fitter", "spanner", "5678");
		waitFor(() -> app().isLoggedIn && app().userHasWorkflows());

		assertEquals("Status", caption(menu, "txtMenuA_1_0"));
		assertEquals("Start of day", caption(menu, "txtMenuA_2_0"));
		assertEquals(View.GONE, tag(menu, "btnMenu_0_1").getVisibility());
		assertFalse(app().userHasMessages());
	}

	@Test
	public void emptyFieldShowsLoginBlank() {
		// There is no waitFor here, because the blank-field message is expected at once.
		submitLogin("driver", "", "1234");
		assertEquals(app().getString(R.string.login_blank), latestMessage());
	}

	@Test
	public void wrongPasswordOrCodeShowsTheServersError() {
		submitLogin("driver", "wrong", "1234");
		waitFor(() -> app().getString(R.string.err_login).equals(latestMessage()));
		assertFalse(app().isLoggedIn);

		submitLogin("driver", "secret", "999");
		waitFor(() -> app().getString(R.string.err_code).equals(latestMessage()));
	}

	@Test
	public void serverDownShowsErrConnectAndARetryLoadsOnce() throws Exception {
		server.stop();
		MainMenu menu = submitLogin("driver", "secret", "1234");
		waitFor(() -> app().getString(R.string.err_connect).equals(latestMessage()));
		assertFalse(app().isLoggedIn);

		server.start(0);
		// The restarted server may answer on a new url(), so the property is set again before the
		// retry.
		System.setProperty("mcc.server.url", server.url());
		menu.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> app().isLoggedIn && app().userHasWorkflows());
		// Exactly three messages for user 1234 shows that the retry stored them once and that the
		// failed attempt added none.
		android.database.Cursor messages = new com.lorvarix.database.MessagesAdapter(app()).open().fetchAllForUser(1234);
		assertEquals(3, messages.getCount());
	}
}
