package com.lorvarix.android.mcc;

import android.os.Bundle;
import android.view.View;

import com.google.android.maps.MapActivity;
import com.lorvarix.common.CustomMap;
import com.lorvarix.mcc.screen.BarView;

public class Map extends MapActivity {
	
	/** Called when the activity is first created and the UI needs to be built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String name;
		double lat, lon;
		
		// Place name and location retrieved from selected item in bundle
		Bundle extras = getIntent().getExtras();
		name = extras.getString("Name");
		lat = extras.getDouble("Lat");
		lon = extras.getDouble("Lon");
		
		// build the ui
		setContentView(R.layout.map);
		
		// initialize the map
		CustomMap mapView = (CustomMap) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		// Add at centered of target
		mapView.AddPushpin("", name, "", "map_startflag", lat, lon, 0, false);
		mapView.ZoomTo(lat, lon);
		
		// draw menu bar
		drawBar();
	}
	
	/**
	 * Draw the bar
	 */
	private void drawBar() {
		// initialize the menu bar object
		BarView barView = new BarView(this);
		
		// define the event for 'Back' button
		View.OnClickListener backTap = new View.OnClickListener() {
            public void onClick(View v) {
            	Map.this.finish();
            }
		};
		
		// draw the buttons
		barView.Draw(backTap, null, null, null, "", null);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
}
