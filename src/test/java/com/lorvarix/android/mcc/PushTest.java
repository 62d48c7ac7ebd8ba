/*
 * Feeds the app C2DM broadcasts by hand, with the app's package as the category, and checks
 * registration, error boxes, the new-job notification and the restart of the last navigation.
 * Sign-in starts a REGISTER service request. The registration id that comes back reaches the
 * server as the device token on the next loop turn.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends ServerTest {
	/**
	 * Idling the main looper after each broadcast lets the receivers run before the test checks
	 * their effects.
	 */
	private void c2dm(String action, String extra, String value) {
		app().sendBroadcast(new Intent(action).addCategory("com.lorvarix.android.mcc").putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void registrationError(String error, String expected) {
		// Resetting the dialog record lets a case that shows no box read null instead of the
		// previous case's message.
		ShadowDialog.reset();
		c2dm("com.google.android.c2dm.intent.REGISTRATION", "error", error);
		assertEquals(error, expected, latestMessage());
	}

	@Test
	public void signInAsksForARegistrationWhoseIdIsSentAsTheDeviceToken() throws Exception {
		MainMenu menu = signIn();
		Intent register = shadowOf(app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertTrue(register.hasExtra("app") && register.hasExtra("sender"));

		c2dm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "token-42");
		nextLoopTurn(menu);
		assertEquals("token-42", lastCall("updateDeviceToken").get("deviceToken"));
		assertEquals("token-42", server.user(1234).getString("deviceToken"));
	}

	@Test
	public void registrationErrorsShowTheirBox() {
		signIn();
		registrationError("ACCOUNT_MISSING", app().getString(R.string.err_googleAccount));
		registrationError("AUTHENTICATION_FAILED", app().getString(R.string.err_googleAccount));
		registrationError("PHONE_REGISTRATION_ERROR", "phone registration error");
		// SERVICE_NOT_AVAILABLE must show no box at all.
		registrationError("SERVICE_NOT_AVAILABLE", null);
	}

	@Test
	public void aPushedMessageShowsOneNotificationThatOpensTheMainMenu() {
		// Two pushes must leave a single notification. Its ticker and text are the new-job string,
		// it cancels on tap, plays the default sound and opens MainMenu.
		c2dm("com.google.android.c2dm.intent.RECEIVE", "payload", "first");
		c2dm("com.google.android.c2dm.intent.RECEIVE", "payload", "second");

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app().getString(R.string.job_new), notification.tickerText.toString());
		assertEquals(app().getString(R.string.job_new), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals(MainMenu.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void navigationStartsTheLastPlaceAgainFromTheMainMenu() throws Exception {
		MainMenu menu = signIn();
		tag(menu, "btnMenu_2_1").performClick();
		// Before any navigation has been started, the button starts nothing.
		assertNull(shadowOf(menu).getNextStartedActivity());

		// startNav records the destination. The server then gets the first job's object with Id
		// 105 as a new job, and waiting for that id confirms a data reload happened. The button
		// afterwards restarts navigation to the same coordinates.
		app().startNav(menu, 53.7997, -1.5492);
		assertEquals("google.navigation:q=53.7997,-1.5492", shadowOf(menu).getNextStartedActivity().getData().toString());
		server.add(1234, "jobs", server.user(1234).getJSONArray("jobs").getJSONObject(0).put("Id", 105));
		nextLoopTurn(menu);
		waitFor(() -> app().getIdLastReceived(MCCApplication.PARAM_JOB) == 105);

		tag(menu, "btnMenu_2_1").performClick();
		Intent again = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, again.getAction());
		assertEquals("google.navigation:q=53.7997,-1.5492", again.getData().toString());
	}
}
