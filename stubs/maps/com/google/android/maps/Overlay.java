// Stand-in for the Google Maps v1 add-on (no registry serves it): a layer drawn on the map that
// may take a tap.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
