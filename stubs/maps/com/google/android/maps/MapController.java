// Stand-in for the Google Maps v1 add-on (no registry serves it): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	/** Takes the closest zoom at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (mMapView.spanE6(mMapView.getHeight(), zoom) < latSpanE6
				|| mMapView.spanE6(mMapView.getWidth(), zoom) < lonSpanE6)) {
			zoom--;
		}
		setZoom(zoom);
	}

	/** The move is immediate; the runnable follows once the current event has been handled. */
	public void animateTo(GeoPoint point, Runnable runnable) {
		setCenter(point);
		mMapView.post(runnable);
	}
}
