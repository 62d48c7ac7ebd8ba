/*
 * Checks the main menu without a server. While signed out only the sign-in button shows. Once
 * destroyed, the activity leaves no receiver for the app's login, refresh or registration
 * broadcasts.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void showsOnlySignInWhileSignedOut() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		View root = menu.getWindow().getDecorView();

		assertEquals("Sign in", ((TextView) root.findViewWithTag("txtMenuA_0_0")).getText().toString());
		assertEquals(View.VISIBLE, root.findViewWithTag("btnMenu_0_0").getVisibility());
		// Each of the other five cells of the button grid must be GONE, not merely invisible.
		for (String tag : new String[] {"btnMenu_1_0", "btnMenu_2_0", "btnMenu_0_1", "btnMenu_1_1", "btnMenu_2_1"}) {
			assertEquals(tag, View.GONE, root.findViewWithTag(tag).getVisibility());
		}
	}

	@Test
	public void aDestroyedMenuNoLongerReceivesTheAppsBroadcasts() {
		Robolectric.buildActivity(MainMenu.class).setup().destroy();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (String event : new String[] {"loginOk", "dataRefreshed", "C2DM.register"}) {
			// Each action name is the app's intent prefix plus the event. hasReceiverForIntent
			// stays true if destroy leaves a receiver registered.
			assertFalse(event, app.hasReceiverForIntent(new Intent("com.lorvarix.android.mcc.intent." + event)));
		}
	}
}
