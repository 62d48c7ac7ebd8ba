/*
 * Drives the Map activity and its CustomMap view directly. The activity is opened with Lat, Lon
 * and Name extras, synthetic taps are dispatched to the map, and the bubble the map inserts is
 * found by view id. getMapCenter returns integer microdegrees, so 51.5074 reads back as 51507400.
 * Overlay counts show that pushpin groups are added and removed separately.
 */
package com.lorvarix.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvarix.common.CustomMap;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private static Map open(double lat, double lon, String name) {
		Intent intent = new Intent().putExtra("Lat", lat).putExtra("Lon", lon).putExtra("Name", name);
		// visible() attaches and lays out the view, so getWidth and getHeight are non-zero when
		// the tap coordinates are computed.
		return Robolectric.buildActivity(Map.class, intent).setup().visible().get();
	}

	/**
	 * A down and an up at the same time and place make one tap. Idling the main looper then runs
	 * whatever the map posted in response.
	 */
	private static void tap(CustomMap map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsThePlacesPushpinZoomedAndItsBubbleOnATap() {
		Map activity = open(51.5074, -0.1278, "Message location");
		CustomMap map = activity.findViewById(R.id.mapview);
		assertEquals(51507400, map.getMapCenter().getLatitudeE6());
		assertEquals(-127800, map.getMapCenter().getLongitudeE6());
		assertEquals(1, map.getOverlays().size());
		// Until a pushpin is tapped the bubble is absent from the view hierarchy, not just hidden.
		assertNull(activity.findViewById(R.id.mapTitle));

		// A tap 200 pixels right of centre misses the pin and shows nothing. A tap at the centre
		// shows the bubble, titled with the place name.
		tap(map, map.getWidth() / 2f + 200, map.getHeight() / 2f);
		assertNull(activity.findViewById(R.id.mapTitle));
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		assertEquals("Message location", ((TextView) activity.findViewById(R.id.mapTitle)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.mapBubbleArrow).getVisibility());

		activity.findViewById(R.id.btn_barBack).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void groupsZoomToFitAreRemovedAloneAndTheBubbleRunsItsAction() {
		Map activity = open(51.5, -0.5, "Depot");
		CustomMap map = activity.findViewById(R.id.mapview);
		map.AddPushpin("jobs", "North", "Job 1", "job_new", 52.0, 0.0, 1, true);
		map.AddPushpin("jobs", "South", "Job 2", "job_new", 51.0, -1.0, 2, true);
		map.AddPushpin("messages", "Far", "", "mail_new", 40.0, 10.0, 3, false);

		// new String makes a distinct instance, so the group lookup has to match by equals.
		// Fitting pins at 52,0 and 51,-1 centres on their midpoint 51.5,-0.5, and the span stays
		// under four degrees of latitude while containing both.
		map.ZoomToFitGroupPushpin(new String("jobs"));
		assertEquals(51500000, map.getMapCenter().getLatitudeE6());
		assertEquals(-500000, map.getMapCenter().getLongitudeE6());
		CustomMap.mapBoundary bound = map.getMapBoundary();
		assertTrue(bound.minLatitude <= 51.0 && bound.maxLatitude >= 52.0);
		assertTrue(bound.minLongitude <= -1.0 && bound.maxLongitude >= 0.0);
		assertTrue(bound.maxLatitude - bound.minLatitude < 4.0);

		AtomicInteger runs = new AtomicInteger();
		// incrementAndGet is passed as the bubble action. The counter shows it ran once when the
		// bubble's outer view was clicked, after which the bubble is removed.
		map.SetPushpinBubbleAction(runs::incrementAndGet);
		map.ZoomTo(52.0, 0.0);
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		// Zooming to pin 1 and tapping the centre selects it, and its group and tag are readable
		// as public fields.
		assertEquals("jobs", map.SelectedPushpinGroup);
		assertEquals(1, map.SelectedPushpinTag);
		assertEquals("Job 1", ((TextView) activity.findViewById(R.id.mapSubtitle)).getText().toString());
		((View) activity.findViewById(R.id.mapTitle).getParent().getParent()).performClick();
		assertEquals(1, runs.get());
		assertNull(activity.findViewById(R.id.mapTitle));

		// Removing the jobs group leaves two overlays. The lone message pin at 40,10 can still be
		// fitted and becomes the centre latitude.
		map.RemoveGroupPushpin(new String("jobs"));
		assertEquals(2, map.getOverlays().size());
		map.ZoomToFitGroupPushpin("messages");
		assertEquals(40000000, map.getMapCenter().getLatitudeE6());
		assertNotNull(map.getOverlays().get(1));
	}
}
