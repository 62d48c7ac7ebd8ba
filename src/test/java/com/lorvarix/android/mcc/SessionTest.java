/*
 * Checks the session loop and login: the call queue sent on a loop turn, the retry after a server
 * outage, sign-out, automatic sign-in from saved parameters, and the position attached to calls.
 * Loop turns are forced by stopping and restarting the loading timer, and results are read from
 * the server's recorded calls.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.lorvarix.database.MessagesAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SessionTest extends ServerTest {
	@Test
	public void nextLoopTurnSendsTheQueueByPriorityThenBringsOnlyNewItems() throws Exception {
		signIn();
		// The fourth message exists only on the server. The next turn must fetch it, which moves
		// the app's last received message id to 4.
		server.add(1234, "messages", new JSONObject(
				"{Id:4,Sender:'Office',DateSent:'16/12/2026 11:00',DateRead:'',Subject:'New rota',Message:'See the board.',"
				+ "Reference:'M-4',Answer1:'',Answer2:'',Answer3:'',Answer4:'',Answer5:'',Telephone:'',Lat:0,Lon:0}"));
		int before = server.calls().size();

		app().StopTimerLoadingData();
		app().StartTimerLoadingData(Robolectric.buildActivity(MainMenu.class).setup().get());
		waitFor(() -> app().getIdLastReceived(MCCApplication.PARAM_MESSAGE) == 4);

		List<String> modes = new ArrayList<String>();
		for (Map<String, String> call : server.calls().subList(before, server.calls().size())) {
			modes.add(call.get("mode") + (call.containsKey("eventCode") ? call.get("eventCode") : ""));
		}
		// Each entry is the mode with any event code appended. The expected order is three
		// messageReceived calls, then four job events with code 15, and loadAllData last.
		assertEquals("[messageReceived, messageReceived, messageReceived, insertJobEvent15, insertJobEvent15, "
				+ "insertJobEvent15, insertJobEvent15, loadAllData]", modes.toString());
		assertEquals(app().getString(R.string.mess_new), latestMessage());
		MessagesAdapter messages = new MessagesAdapter(app()).open();
		assertEquals(4, messages.fetchAllForUser(1234).getCount());
		assertEquals("0", lastCall("loadAllData").get("loadScreenRights"));
	}

	@Test
	public void anImageCallWaitsOutADownServerThenReadsTheServersAnswer() throws Exception {
		MainMenu menu = signIn();
		List<String> events = new ArrayList<String>();
		// Collects the eventType of each app event broadcast, which is how this test sees a failed
		// call.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getStringExtra("eventType"));
			}
		}, new IntentFilter("com.lorvarix.android.mcc.intent.event"));
		nextLoopTurn(menu);
		waitFor(() -> events.contains("allDataLoaded"));

		server.stop();
		// With the server stopped, the queued image call makes the turn broadcast FailedCall.
		// After a restart on a new port and a property update, the next turn's first event is
		// RecordedLoaded and the server records the call's title.
		app().addtoCallQueueWithImage("mode=insertWorkFlowImage&title=Receipt", 1, new byte[] {1, 2, 3});
		events.clear();
		app().StopTimerLoadingData();
		app().StartTimerLoadingData(menu);
		waitFor(() -> events.contains("FailedCall"));

		events.clear();
		server.start(0);
		System.setProperty("mcc.server.url", server.url());
		nextLoopTurn(menu);
		waitFor(() -> !events.isEmpty());
		assertEquals("RecordedLoaded", events.get(0));
		assertEquals("Receipt", lastCall("insertWorkFlowImage").get("title"));
	}

	@Test
	public void signOutStopsTheLoopAndShowsSignInAlone() {
		MainMenu menu = signIn();
		// Once signed in, btnMenu_0_0 signs out, and the menu goes back to showing sign-in alone.
		tag(menu, "btnMenu_0_0").performClick();

		assertFalse(app().isLoggedIn);
		assertEquals("Sign in", ((TextView) tag(menu, "txtMenuA_0_0")).getText().toString());
		assertEquals(View.GONE, tag(menu, "btnMenu_1_0").getVisibility());
	}

	@Test
	public void savedCodeSignsInAgainOnStart() {
		// Saved login, password and code let a newly built MainMenu sign in without the form.
		app().saveParameters(MCCApplication.PARAM_LOGIN, "driver");
		app().saveParameters(MCCApplication.PARAM_PWD, "secret");
		app().saveParameters(MCCApplication.PARAM_CODE, "1234");

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		waitFor(() -> app().isLoggedIn);
		assertEquals("Sign out", ((TextView) tag(menu, "txtMenuA_0_0")).getText().toString());
	}

	@Test
	public void positionGoesWithEveryCall() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The fix must be in place before sign-in, because the check reads the loadAllData sent
		// during it. lat and lon arrive as plain decimals, and date as year-month-day with a time.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		signIn();
		assertEquals("51.5", lastCall("loadAllData").get("lat"));
		assertEquals("-0.12", lastCall("loadAllData").get("lon"));
		assertTrue(lastCall("loadAllData").get("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
