// Stand-in for the phone's camera (a device), registered for every Robolectric run through
// robolectric.properties: Robolectric's camera hands the picture callback an empty array, this one
// hands it a real small JPEG picture, and like a device it refuses a preview size it does not
// support. The preview surface stays the host's part.
package com.lorvarix.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
	@RealObject
	private Camera mCamera;

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters parameters) {
		if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(parameters);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(0x30, 0x70, 0xB0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		if (shutter != null) shutter.onShutter();
		if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), mCamera);
	}
}
