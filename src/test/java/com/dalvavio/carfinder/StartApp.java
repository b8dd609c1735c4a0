/*
 * Launches the app under Robolectric while a local log server runs, then draws the resulting
 * window into a PNG and prints the records the server took in. The server is started before launch
 * and stopped in the finally block, so the port is released even when launching or drawing throws.
 */
package com.dalvavio.carfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, in its host here (Robolectric): the manifest's launcher
 * activity, with the log server stand-in running. Writes the first screen to target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LogServer server = new LogServer();
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The manifest's launcher entry supplies the intent; a package without one yields null
			// here and the next line fails.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() runs create, start and resume, so the views are laid out and sized before
			// drawing.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Gives work on other threads time to finish; idling the main looper then runs
			// whatever they posted.
			Thread.sleep(2000);
			shadowOf(Looper.getMainLooper()).idle();

			View screen = activity.getWindow().getDecorView();
			// Takes its size from the laid-out decor view; a zero width or height makes
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("First screen: target/start.png; log records: " + server.records());
		} finally {
			server.stop();
		}
	}
}
