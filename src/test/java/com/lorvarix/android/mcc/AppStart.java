/*
 * Starts the fleet server replacement on the fixed port 8080 and puts its URL into the
 * mcc.server.url system property before the app is built, so the app started afterwards can read
 * it. Then it launches whatever activity the manifest's launcher intent names, as Android would,
 * draws the resulting screen into a bitmap and writes it as a PNG under target.
 */
package com.lorvarix.android.mcc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorvarix.stubs.FleetServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the fleet server replacement on port 8080, then the app as Android starts
 * it (the application and the launcher activity named by the manifest); saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		FleetServer server = new FleetServer(new File(FleetServer.DATA_FILE), new File("target/fleet-images")).start(8080);
		System.setProperty("mcc.server.url", server.url());
		System.out.println("Fleet server replacement at " + server.url());

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name is known only at run time, so asSubclass fails with ClassCastException if
		// the launcher component is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().visible().get();
		System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName() + " and " + main.getName());

		View screen = activity.getWindow().getDecorView();
		// The decor view has a real width and height only because visible() attached it and laid
		// it out. The NATIVE graphics mode makes draw produce real pixels in the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
		server.stop();
	}
}
