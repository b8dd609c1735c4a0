package com.dalvavio.carfinder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import logserver.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test with the log server stand-in up and the app's process-wide state as new. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected LogServer server;

	@Before
	public void startServer() throws Exception {
		PinitAndNavigateActivity.lastClickReceived = 0;
		Constants.attemptCount = 0;
		Constants.isActivityRunningInForeground = false;
		Constants.isServiceRunningInBackground = false;
		BTDisconnect.notificationSentAlready = false;
		server = new LogServer();
		server.start();
	}

	@After
	public void stopServer() throws InterruptedException {
		// A post still under way when the server goes can hang, and with it the tasks queued behind it
		awaitBackgroundTasks();
		server.stop();
	}

	/** Waits for the background tasks that the app has queued so far, which run one at a time. */
	protected static void awaitBackgroundTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue("background tasks still running", done.await(60, TimeUnit.SECONDS));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return context().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
	}

	/** The preferences of a user past the first-use and rating dialogs, to add to and commit. */
	protected static SharedPreferences.Editor returningUser() {
		return prefs().edit().putString("DO_NOT_REMIND_BOX", "checked").putInt("LAUNCH_COUNT", 4);
	}

	/** Launches the main screen. */
	protected static PinitAndNavigateActivity launch() {
		return Robolectric.buildActivity(PinitAndNavigateActivity.class).setup().get();
	}

	/** The text of each row that the list shows. */
	protected static List<String> rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		}
		return Arrays.asList(rows);
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/** The first record posted with the given "act", waiting for it. */
	protected String posted(String act) throws InterruptedException {
		String[] found = new String[1];
		waitFor(() -> {
			for (String record : server.records()) {
				if (record.contains("\"act\":\"" + act + "\"")) {
					found[0] = record;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	protected static void enable(String provider) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(provider, true);
	}

	/** Enables the provider and makes the given fix its latest, taken now. */
	protected static void fix(String provider, double lat, double lng, float accuracy) {
		fix(provider, lat, lng, accuracy, System.currentTimeMillis());
	}

	protected static void fix(String provider, double lat, double lng, float accuracy, long time) {
		enable(provider);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(time);
		shadowOf(lm).simulateLocation(location);
	}
}
