/*
 * Shows a camera screen with a live preview on a SurfaceView, a button that toggles between
 * capturing and restarting the preview, and an ImageView that shows the last capture. The camera
 * is opened, configured and released through the SurfaceHolder callbacks, so it exists only while
 * the surface does. Each capture is scaled to 640 pixels wide, encoded as PNG and kept in mImage
 * for getBytes.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PhotoView extends MCCView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private boolean mPreviewRunning;
	private ImageView mImagePreview;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;

	public PhotoView(Context context)
	{
		super(context);
	}

	public PhotoView Draw(String caption)
	{
		mView = LayoutInflater.from(mContext).inflate(R.layout.photo, null, false);

		mImagePreview = (ImageView) mView.findViewById(R.id.img_cameraResult);

		TextView lblHeader = (TextView) mView.findViewById(R.id.lbl_photoHeader);
		if(caption != null && caption.length()>0)
		{
			lblHeader.setVisibility(View.VISIBLE);
			lblHeader.setText(caption);
		}

		mSurfaceView	 = (SurfaceView) mView.findViewById(R.id.surface_camera);
		mSurfaceHolder = mSurfaceView.getHolder();
		// Registering this object lets surfaceCreated, surfaceChanged and surfaceDestroyed drive
		// the camera's lifetime.
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	    Button takePhoto = (Button) mView.findViewById(R.id.btn_takePhoto);
		takePhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button's current label holds the capture state: the flow_photo label means
				// the preview is live and a tap captures, and any other label means a capture is
				// shown and a tap restarts the preview.
				if(((Button)v).getText().toString().compareTo(mContext.getString(R.string.flow_photo)) == 0)
				{
					mCamera.takePicture(null, null, mPictureCallback);
					((Button)v).setText(mContext.getString(R.string.flow_photoRestart));
				}
				else
				{
					mImagePreview.setVisibility(View.INVISIBLE);
					((Button)v).setText(mContext.getString(R.string.flow_photo));
					mPreviewRunning = true;
					mCamera.startPreview();
				}
			}
		});

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

        ((Activity)mContext).addContentView(mView,lp);



        return this;
	}

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] imageData, Camera c)
		{
			Bitmap img = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			mPreviewRunning=false;
            mImagePreview.setImageBitmap(img);

            mImagePreview.setVisibility(View.VISIBLE);
            
            int width = img.getWidth();
            int height = img.getHeight();
            float scaleWidth = 640f / width;
            // Height is scaled by (height*640/width)/height, about the same factor as the width,
            // so the aspect ratio is kept; a 2048x1536 capture gives 480/1536 = 0.3125 = 640/2048
            // and becomes 640x480.
            float scaleHeight = ((float) (height*640/width)) / height;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);
         
            // "RECREATE" THE NEW BITMAP
            Bitmap resizedImg = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
            
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            resizedImg.compress(Bitmap.CompressFormat.PNG, 0, bos);
            mImage = bos.toByteArray();
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
	{
		// A running preview is stopped before the size and display are reset and the preview is
		// restarted.
		if(mPreviewRunning)
			mCamera.stopPreview();
		Camera.Parameters p = mCamera.getParameters();
		// The camera takes only one of its supported preview sizes: the one closest to the surface.
		Camera.Size best = null;
		for (Camera.Size s : p.getSupportedPreviewSizes())
			if (best == null || Math.abs(s.width - width) + Math.abs(s.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height))
				best = s;
		p.setPreviewSize(best.width, best.height);
		mCamera.setParameters(p);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mCamera.stopPreview();
		mPreviewRunning = false;
		// Releasing here pairs with Camera.open in surfaceCreated; a new surface opens the camera
		// again.
		mCamera.release();
	}
}
