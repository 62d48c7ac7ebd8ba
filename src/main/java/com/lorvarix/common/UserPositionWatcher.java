package com.lorvarix.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * User GPS/network location watcher. Listens to GPS/network updates
 * and uses a simple location accuracy score to keep the most accurate location
 */
public class UserPositionWatcher {
	
	/** Used to check whether the current processed location is better or not */
	private Location mLastKnownLocation;

	/** Used to request location updates on. */
	private LocationManager mLocationManager;
		
	/** The app context */
	private Context mContext;

	/**
	 * Milliseconds. Used both as the minimum time between updates and as the window for judging a
	 * fix newer or older.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public UserPositionWatcher(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Start trying to get the user location
	 */
    public UserPositionWatcher start()
    {
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		// Use the best last known position from gps/network
		Location locationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		// The network fix is taken first, and GPS replaces it if better. With no network fix, the
		// GPS fix is taken as is, even when null.
		if(locationNetwork != null) mLastKnownLocation = locationNetwork;
		if(isBetterLocation(locationGPS)) mLastKnownLocation = locationGPS;
		
		// Start location update listeners 
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TWO_MINUTES, 100, mLocationListener);
		// Both providers feed the same listener, at most every two minutes and 100 m of movement.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TWO_MINUTES, 100, mLocationListener); 
		
		return this;
    }
	
	/**
	 * Stop trying to listen to user location update
	 */
	public void stop()
	{
		// Only valid after start, which is where mLocationManager is set.
		mLocationManager.removeUpdates(mLocationListener);
	}
	
	/**
	 * Get user current latitude from last known location
	 */
	public double getCurrentLatitude()
	{
		// Returns 0 until a fix exists, which looks the same as a real reading at 0.
		return mLastKnownLocation == null ? 0 : mLastKnownLocation.getLatitude();
	}
	
	/**
	 * Get user current longitude from last known location
	 */
	public double getCurrentLongitude()
	{
		return mLastKnownLocation == null ? 0 : mLastKnownLocation.getLongitude();
	}
	
	/**
	 * GPS/network location events listener
	 */
	private LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location) 
		{
			if(isBetterLocation(location)) mLastKnownLocation = location;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	};

	/**
	 * Returns whether newLocation is better than the last known location.
	 * Always true if there is no last known location yet.
	 */
	protected boolean isBetterLocation(Location newLocation)
	{
		boolean isBetter = false;
		// Sets if this is the first reading
		if (mLastKnownLocation == null) 		
			isBetter = true;
		// Nothing to compare against
		else if (newLocation == null)
			isBetter = false;
		else
		{
			// Checks whether the new location fix is newer or older
			long timeDelta = newLocation.getTime() - mLastKnownLocation.getTime();
			// A fix three minutes newer is accepted whatever its accuracy.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
	
			// If the new location update is more than two minutes newer, use it
			if (isSignificantlyNewer)
				isBetter = true;
			// If the new location update is significantly older, it must be worse
			else if (isSignificantlyOlder)
				isBetter = false;
			else
			{
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (newLocation.getAccuracy() - mLastKnownLocation.getAccuracy());
				// getAccuracy is a radius in metres, so a larger value is worse. The delta is
				// truncated to int: 12.0 against 20.5 gives -8, so the new fix counts as more
				// accurate.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// From the same provider, a newer fix that is up to 200 m less accurate is still
				// accepted.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), mLastKnownLocation.getProvider());
	
				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate)
					isBetter = true;
				else if (isNewer && !isLessAccurate)
					isBetter = true;
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
					isBetter = true;
			}
		}
		// A fix that is neither newer nor more accurate is rejected.
		return isBetter;
	}	

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2)
	{
		// A null provider only matches another null.
		if (provider1 == null)
			return provider2 == null;
		
		return provider1.equals(provider2);
	}
}
