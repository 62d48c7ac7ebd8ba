/*
 * Robolectric test of which last known location UserPositionWatcher keeps. kept puts a network and
 * a GPS location into the shadow LocationManager, starts a watcher and returns its latitude. Each
 * location carries its own latitude (1 or 2), so the result names the winner.
 */
package com.lorvarix.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPositionWatcherTest {
	/**
	 * Times are offsets from this fixed base, so each case is set only by the gap between its two
	 * locations.
	 */
	private static final long NOW = 1_800_000_000_000L;
	private static final long MINUTE = 60_000L;

	private static Location fix(String provider, double latitude, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	/** Starts a watcher on these last known fixes and returns the latitude it keeps. */
	private static double kept(Location network, Location gps) {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		return new UserPositionWatcher(context).start().getCurrentLatitude();
	}

	@Test
	public void keepsTheFirstFixAndOnlyAFixThatIsBetter() {
		String net = LocationManager.NETWORK_PROVIDER, gps = LocationManager.GPS_PROVIDER;
		assertEquals(2, kept(null, fix(gps, 2, NOW, 10)), 0);
		assertEquals(1, kept(fix(net, 1, NOW, 50), null), 0);
		// A watcher that was never started reports latitude 0.
		assertEquals(0, new UserPositionWatcher(RuntimeEnvironment.getApplication()).getCurrentLatitude(), 0);

		// In these two cases a three-minute gap decides for the newer location, whichever of the
		// two is more accurate.
		assertEquals("three minutes newer, worse", 2, kept(fix(net, 1, NOW, 10), fix(gps, 2, NOW + 3 * MINUTE, 500)), 0);
		assertEquals("three minutes older, better", 1, kept(fix(net, 1, NOW, 500), fix(gps, 2, NOW - 3 * MINUTE, 5)), 0);
		assertEquals("as old, more accurate", 2, kept(fix(net, 1, NOW, 50), fix(gps, 2, NOW, 10)), 0);
		// An accuracy of 50.9 against 50 still counts as no worse, so the newer GPS location wins.
		assertEquals("newer, as accurate", 2, kept(fix(net, 1, NOW, 50), fix(gps, 2, NOW + MINUTE, 50.9f)), 0);
		assertEquals("older, less accurate", 1, kept(fix(net, 1, NOW, 50), fix(gps, 2, NOW - MINUTE, 80)), 0);
		// A newer but less accurate location replaces the older one only from the same provider,
		// and only if not too much worse: 150 against 50 is taken, 300 against 50 is not.
		assertEquals("newer, less accurate, other provider", 1, kept(fix(net, 1, NOW, 50), fix(gps, 2, NOW + MINUTE, 150)), 0);
		assertEquals("newer, less accurate, same provider", 2, kept(fix(gps, 1, NOW, 50), fix(gps, 2, NOW + MINUTE, 150)), 0);
		assertEquals("newer, far less accurate, same provider", 1, kept(fix(gps, 1, NOW, 50), fix(gps, 2, NOW + MINUTE, 300)), 0);
	}
}
