/*
 * Provides a signature screen: a white drawing area added into the inflated layout, a clear button
 * and an optional header. Finger movement is drawn as black line segments straight into an
 * off-screen bitmap, which onDraw copies to the screen and getBytes encodes as PNG. The bitmap
 * exists only after layout has sized the view, so touches before then draw nothing.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SignatureView extends MCCView
{
	private DrawingView mSignatureView;

	public SignatureView(Context context)
	{
		super(context);
	}

	public SignatureView Draw(String caption)
	{
		mView = LayoutInflater.from(mContext).inflate(R.layout.signature, null, false);

		TextView lblHeader = (TextView) mView.findViewById(R.id.lbl_signatureHeader);
		if(caption != null && caption.length()>0)
		{
			lblHeader.setVisibility(View.VISIBLE);
			lblHeader.setText(caption);
		}
		mSignatureView = new DrawingView(mContext);
		((LinearLayout)mView.findViewById(R.id.div_signature)).addView(mSignatureView);
		
		Button clearButton = (Button) mView.findViewById(R.id.btn_clearSignature);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSignatureView.clear();
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        ((Activity)mContext).addContentView(mView,lp);

        return this;
	}

	@Override
	public byte[] getBytes()
	{
		// mImage is refreshed from the current bitmap on each call, so the result includes strokes
		// made since the last call.
		mImage = mSignatureView.getBytes();
		return super.getBytes();
	}


	private class DrawingView extends View
	{
        private final Paint				mPaint;
        private Canvas					mCanvas;
        private Bitmap					mBitmap;
        /**
         * One point list per stroke; only the last list is appended to, and it supplies the
         * previous point for each new segment.
         */
        private List<polyline>			mPolyline;

        public byte[] getBytes()
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		mBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
    		return bos.toByteArray();
        }

		public DrawingView(Context c)
        {
			super(c);
            setFocusable(true);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setARGB(255, 0, 0, 0);
            mPolyline = new ArrayList<polyline>();
            mPolyline.add(new polyline());
		}

		public void clear()
        {
			// Before the first onSizeChanged there is no canvas, and clearing is skipped, the
			// stroke list included.
			if (mCanvas != null)
            {
                mCanvas.drawColor(Color.WHITE);
                invalidate();
                mPolyline = new ArrayList<polyline>();
                mPolyline.add(new polyline());
            }
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
            // The bitmap only grows: a 300x200 bitmap for a 400x150 view becomes 400x200 with the
            // old drawing copied at the top-left, so a shrink keeps strokes outside the view.
            int curW = mBitmap != null ? mBitmap.getWidth() : 0;
            int curH = mBitmap != null ? mBitmap.getHeight() : 0;
            if (curW >= w && curH >= h)
            {
                return;
            }

            if (curW < w) curW = w;
            if (curH < h) curH = h;

            // RGB_565 has no alpha, so the background is filled with white.
            Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.RGB_565);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            newCanvas.drawColor(Color.WHITE);
            if (mBitmap != null)
            {
                newCanvas.drawBitmap(mBitmap, 0, 0, null);
            }
            mBitmap = newBitmap;
            mCanvas = newCanvas;
		}

		@Override
        protected void onDraw(Canvas canvas)
        {
            if (mBitmap != null)
            {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }

		@Override
        public boolean onTouchEvent(MotionEvent event)
        {
			int action = event.getAction();
			// Only ACTION_UP opens a new stroke; after ACTION_CANCEL the next touch continues the
			// same list and is joined to its last point by a line.
			if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				// A lifted finger starts a new stroke
				if(action == MotionEvent.ACTION_UP)
					mPolyline.add(new polyline());
			}
			else
			{
				// Down and move events add a point to the current stroke; the first point of a
				// stroke has no predecessor, so nothing is drawn until the finger moves.
				point previousPoint = mPolyline.get(mPolyline.size()-1).addAndReturnPrevious(event.getX(), event.getY());
				if(previousPoint != null && mBitmap != null)
				{
                    mCanvas.drawLine(previousPoint.x, previousPoint.y, event.getX(), event.getY(), mPaint);
					invalidate();
				}
			}
                
			// Returning true keeps the gesture's move and up events coming to this view.
			return true;
		}

	    
	    private class polyline
	    {
	    	public List<point> points;
	    	public polyline()
	    	{
	    		points = new ArrayList<point>();
	    	}
	    	public point addAndReturnPrevious(float x, float y)
	    	{
	    		points.add(new point(x,y));
	    		// Returns the point before the one just added, or null when the stroke had no
	    		// points yet.
	    		return (points.size()>=2)?points.get(points.size()-2):null;
	    	}
	    }
	    
	    private class point
	    {
	    	public float x, y;
	    	public point(float x, float y)
	    	{
	    		this.x = x;
	    		this.y = y;
	    	}
	    }

	}
}
