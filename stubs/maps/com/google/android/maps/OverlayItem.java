// Stand-in for the Google Maps v1 add-on (no registry serves it): one titled point.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
