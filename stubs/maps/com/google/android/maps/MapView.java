// Stand-in for the Google Maps v1 add-on (no registry serves it). It draws no tiles: it keeps a
// centre and a zoom level, where a pixel spans 360 / (256 * 2^zoom) degrees either way, draws
// the overlays on a plain background, and hands a tap to the overlays, top one first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The API key is ignored here, whereas the Maps add-on requires a valid key to show map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xD8));
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getLatitudeSpan() {
		return spanE6(getHeight(), mZoom);
	}

	public int getLongitudeSpan() {
		return spanE6(getWidth(), mZoom);
	}

	/**
	 * Does nothing here, whereas the Maps add-on shows on-screen zoom controls when this is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	int spanE6(int pixels, int zoom) {
		return (int) (pixels * microDegreesPerPixel(zoom));
	}

	private static double microDegreesPerPixel(int zoom) {
		return 360E6 / (256.0 * (1 << zoom));
	}

	Point toPixels(GeoPoint p) {
		double scale = microDegreesPerPixel(mZoom);
		return new Point(
				(int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - mCenter.getLongitudeE6()) / scale),
				(int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - mCenter.getLatitudeE6()) / scale));
	}

	private GeoPoint fromPixels(float x, float y) {
		double scale = microDegreesPerPixel(mZoom);
		return new GeoPoint(
				(int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2.0) * scale),
				(int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2.0) * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint tapped = fromPixels(event.getX(), event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(tapped, this)) {
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Child views are never laid out here, unlike the Maps add-on, which places them by their
	 * MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
