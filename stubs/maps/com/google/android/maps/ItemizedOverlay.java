// Stand-in for the Google Maps v1 add-on (no registry serves it): a layer of markers; a tap
// inside an item's marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** The middle of the items' extremes. */
	public GeoPoint getCenter() {
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (Item item : mItems) {
			minLat = Math.min(minLat, item.getPoint().getLatitudeE6());
			maxLat = Math.max(maxLat, item.getPoint().getLatitudeE6());
			minLon = Math.min(minLon, item.getPoint().getLongitudeE6());
			maxLon = Math.max(maxLon, item.getPoint().getLongitudeE6());
		}
		return mItems.isEmpty() ? new GeoPoint(0, 0)
				: new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			Point p = mapView.toPixels(item.getPoint());
			Rect bounds = mDefaultMarker.copyBounds();
			mDefaultMarker.setBounds(bounds.left + p.x, bounds.top + p.y, bounds.right + p.x, bounds.bottom + p.y);
			mDefaultMarker.draw(canvas);
			mDefaultMarker.setBounds(bounds);
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point tap = mapView.toPixels(tapped);
		for (int i = 0; i < mItems.size(); i++) {
			Point p = mapView.toPixels(mItems.get(i).getPoint());
			if (mDefaultMarker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
