/*
 * Extends the map view so that each pushpin lives in its own overlay tagged with a group name and
 * an integer tag, which lets a whole group be zoomed to fit or removed at once. Tapping a pushpin
 * stores its group and tag in the public selection fields, animates the map onto the pin and only
 * then shows a popup bubble just above the map's centre. Tapping the bubble hides it and runs the
 * action given to SetPushpinBubbleAction, which can read the selection fields. Any new touch on
 * the map hides an open bubble.
 */
package com.lorvarix.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lorvarix.android.mcc.R;

import java.util.ArrayList;
import java.util.List;

public class CustomMap extends MapView {

	/**
	 * Bounds are in plain degrees, converted from the microdegree values the map uses.
	 */
	public class mapBoundary
	{
		public double minLatitude;
		public double maxLatitude;
		public double minLongitude;
		public double maxLongitude;
	}
	
	/**
	 * Written by the overlay's tap handler just before the bubble shows, so the bubble action can
	 * tell which pushpin was chosen.
	 */
	public int SelectedPushpinTag;
	public String SelectedPushpinGroup; 
	
	private PopupPanel mBubble;
	private Runnable mActionOnBubbleTap;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true routes every touch to this view rather than its children, and each new
		// touch first removes the bubble.
		if (mBubble != null) mBubble.hide();
		return true;
	}
	
	public boolean mapTouch(MotionEvent ev)
	{
		return super.onTouchEvent(ev);
	}
	
	public CustomMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomMap(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	public void SetPushpinBubbleAction(Runnable action)
	{
		this.mActionOnBubbleTap = action;
	}
	
	public void ZoomTo(double lat, double lon)
	{
		// Degrees become microdegrees, so 45.5 becomes 45500000, and the zoom level is fixed at
		// 16.
		getController().setCenter(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)));
		getController().setZoom(16);
	}
	
	public void AddPushpin(String overlayGroupType, String title, String subTitle, String imageUrl, double latitude, 
			double longitude, int tag, boolean showArrow)
	{
		// The pushpin image is a drawable resource looked up by the cleaned name, so a name with
		// no matching resource fails here.
		Drawable pushpinImage = getResources().getDrawable(getResources().getIdentifier(
				cleanIcon(imageUrl), "drawable", getContext().getPackageName()));

		// Each call adds a new overlay holding one item, so the overlay list grows by one per
		// pushpin.
		CustomMapOverlay itemizedOverlay = new CustomMapOverlay(pushpinImage, this, overlayGroupType, tag, showArrow);
		GeoPoint point = new GeoPoint((int)(1000000 * latitude), (int)(1000000 * longitude));
		OverlayItem overlayitem = new OverlayItem(point, title, subTitle);
		itemizedOverlay.addOverlay(overlayitem);
		getOverlays().add(itemizedOverlay);
	}

	private String cleanIcon(String icon)
	{
		// For example, "Red-Pin Big.gif" becomes "red_pin_big".
		return icon.toLowerCase().replace(".gif", "").replace("-", "_").replace(" ", "_");
	}
	
	public void ZoomToFitGroupPushpin(String groupName)
	{
		// The starting bounds lie just past the valid range, so the first matching pushpin
		// replaces all four.
		int minLatitude = 81000000;
		int maxLatitude = -81000000;
		int minLongitude = 181000000;
		int maxLongitude = -181000000;
		
		List<Overlay> mapOverlays = getOverlays();
		for (int index = 0; index < mapOverlays.size(); index++)
		{
			// Every overlay on this map must be a CustomMapOverlay, because each one is cast
			// without a check.
			CustomMapOverlay pushpin = (CustomMapOverlay)mapOverlays.get(index); 
			if (TextUtils.equals(pushpin.GetOverlayType(), groupName))
			{
				GeoPoint center = pushpin.getCenter();
				minLatitude = Math.min(center.getLatitudeE6(), minLatitude);
				minLongitude = Math.min(center.getLongitudeE6(), minLongitude);
				maxLatitude = Math.max(center.getLatitudeE6(), maxLatitude);
				maxLongitude = Math.max(center.getLongitudeE6(), maxLongitude);
			}
		}
		// Pins at latitudes 10 and 20 degrees give a span of 10000000 and a centre latitude of
		// 15000000.
		getController().zoomToSpan(maxLatitude-minLatitude,maxLongitude-minLongitude);
		getController().setCenter(new GeoPoint((maxLatitude+minLatitude)/2, (maxLongitude+minLongitude)/2));	      
	}
	
	public void RemoveGroupPushpin(String groupName)
	{
		List<Overlay> mapOverlays = getOverlays();
		for (int index = 0; index < mapOverlays.size(); index++)
		{
			CustomMapOverlay pushpin = (CustomMapOverlay)mapOverlays.get(index); 
			if (TextUtils.equals(pushpin.GetOverlayType(), groupName))
			{
				mapOverlays.remove(index);
				// Stepping back after a removal makes the element that shifted into this slot get
				// checked next.
				index--;
			}
		} 
		// The map is redrawn so that the removed pushpins disappear.
		postInvalidate();
	}
	
	public mapBoundary getMapBoundary()
	{
		mapBoundary bound = new mapBoundary();
		
		// With a centre latitude of 45000000 and a span of 2000000, the bounds are 44.0 and 46.0
		// degrees.
		bound.minLatitude = (getMapCenter().getLatitudeE6() - getLatitudeSpan() / 2) / 1E6;
		bound.maxLatitude = (getMapCenter().getLatitudeE6() + getLatitudeSpan() / 2) / 1E6;

		bound.minLongitude = (getMapCenter().getLongitudeE6() - getLongitudeSpan() / 2) / 1E6;
		bound.maxLongitude = (getMapCenter().getLongitudeE6() + getLongitudeSpan() / 2) / 1E6;

		return bound;
	}
	
	private class CustomMapOverlay extends ItemizedOverlay<OverlayItem> 
	{
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private CustomMap mMapView;
		private String mOverlayType;
		private int mTag;
		private boolean mShowArrow;
		
		public CustomMapOverlay(Drawable defaultMarker, CustomMap mapView, String overlayType, int tag, boolean showArrow)
		{
			// boundCenter anchors the marker at its centre rather than its bottom edge.
			super(boundCenter(defaultMarker));
			mMapView = mapView;
			mOverlayType = overlayType;
			mTag = tag;
			mShowArrow = showArrow;
		}
		
		public void addOverlay(OverlayItem overlay) 
		{
		    mOverlays.add(overlay);
		    // populate must follow each add so that ItemizedOverlay re-reads items through size
		    // and createItem.
		    populate();
		}
		
		@Override
		protected OverlayItem createItem(int index)
		{
			return mOverlays.get(index);
		}
		
		@Override
		public int size() 
		{
			return mOverlays.size();
		}

		@Override
		protected boolean onTap(int index) 
		{
		    OverlayItem item = mOverlays.get(index);
		    // The selection is recorded before the bubble shows, so the bubble action sees this
		    // pushpin's group and tag.
		    mMapView.SelectedPushpinGroup = mOverlayType;
		    mMapView.SelectedPushpinTag = mTag;
		    mMapView.ShowBubble(item.getPoint(), item.getTitle(), item.getSnippet(), mShowArrow);
		    return true;
		}
		
		public String GetOverlayType() {
			return mOverlayType;
		}
	}
	
	private Runnable mShowBubble = new Runnable(){
		@Override
		public void run()
		{
			// This runs as the animateTo callback, so the bubble appears only after the pin is
			// centred.
			mBubble.show();
		}
	};
	
	/**
	 * Centers the map on the tapped pushpin and then shows its bubble
	 */
	private void ShowBubble(GeoPoint p,
			String title, String subtitle, boolean showArrow)
	{
		if (mBubble == null) mBubble = new PopupPanel(this, R.layout.map_popup);
		// Any open bubble is removed before its text is replaced, and show adds it back.
		mBubble.hide();
		mBubble.setTappedPushpinProperties(title, subtitle, showArrow);
		getController().animateTo(p, mShowBubble);
	}
	
	/**
	 * Bubble shown above the map for the tapped pushpin
	 */
	class PopupPanel {
		View popup;
		private String mTappedPushpinTitle;	
		private String mTappedPushpinSubTitle;
		private boolean mTappedPushpinShowArrow;
		boolean isVisible = false;
		private CustomMap mMapView;

		PopupPanel(CustomMap mapView, int layout) {
			mMapView = mapView;
			ViewGroup parent = (ViewGroup) mMapView.getParent();
			// The popup is inflated with the map's parent for layout parameters but left
			// unattached; show attaches it.
			popup =
					LayoutInflater.from(mMapView.getContext()).inflate(
							layout, parent, false);
			popup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					// SetPushpinBubbleAction must have been called before a bubble is tapped,
					// because the action is run without a check.
					mActionOnBubbleTap.run();
				}
			});
		}
		
		public void setTappedPushpinProperties(String title, String subTitle, boolean showArrow)
		{
			mTappedPushpinTitle = title;
			mTappedPushpinSubTitle = subTitle;
			mTappedPushpinShowArrow = showArrow;
		}

		void show() {
			((TextView)popup.findViewById(R.id.mapTitle)).setText(this.mTappedPushpinTitle);
			((TextView)popup.findViewById(R.id.mapSubtitle)).setText(this.mTappedPushpinSubTitle);
			popup.findViewById(R.id.mapBubbleArrow).setVisibility(this.mTappedPushpinShowArrow ? View.VISIBLE : View.GONE);

			RelativeLayout.LayoutParams lp =
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// This places the bubble's bottom edge at the map's vertical middle, just above the
			// centered pushpin. The popup is measured first, since it has no height before its
			// first layout.
			popup.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// With a map height of 600 and a measured popup height of 150, the top margin is 150,
			// so the bubble ends at 300.
			lp.topMargin = CustomMap.this.getHeight() / 2 - popup.getMeasuredHeight();
			// The popup is detached first so that it is never added to the parent twice.
			hide();

			((ViewGroup) mMapView.getParent()).addView(popup, lp);
			isVisible = true;
		}

		public void hide() {
			// The isVisible flag lets hide be called at any time without removing a view that
			// isn't attached.
			if (isVisible) {
				isVisible = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}
		}
	}
}
