/*
 * Records where a car was parked, either as a "lat,lng" string taken from the device's location
 * providers or as a camera photo, and later shows the distance to it or opens walking navigation
 * to it. One listener, registered on the GPS and network providers, and the lookup method
 * findCurrentLocation both write the latest fix into the "myPrefs" shared preferences. The
 * distance display reads the fix back from those preferences, so they are the state shared between
 * the UI thread, AsyncTasks and scheduled worker threads. Start and resume register location
 * updates; pause, stop and destroy remove them and set lm to null, which tells later code to
 * register again. Launches, searches, parking changes and car selection are also posted as JSON by
 * HttpTask, off the UI thread.
 */
package com.dalvavio.carfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class PinitAndNavigateActivity extends Activity {

	/**
	 * Request codes let onActivityResult tell the results apart; this one shares the
	 * device-selection branch with REQUEST_CONNECT_DEVICE.
	 */
	private static final int CHOOSE_DIFFERENT_CAR = 3;
	/**
	 * Coordinates of the latest fix, written both by the listener on the main thread and by
	 * findCurrentLocation on background threads.
	 */
	protected double latitude = 0.0;
	protected double longitude = 0.0;
	/**
	 * Accuracy in meters, kept as text; it is reloaded from LAST_GPS_ACCURACY, and an empty value
	 * is replaced by "0.0" before it is posted.
	 */
	protected String lastKnownAccuracy = "";
	protected Location global_location = null;
	protected double parklatitude = 0.0;
	protected double parklongitude = 0.0;
	protected double currentLatitude = 0.0;
	protected double currentLongitude = 0.0;
	/**
	 * "lat,lng" from the LATILONGI key; empty means no position-based parking, and "0.0,0.0" is
	 * treated as no position as well.
	 */
	protected String parkedLocation = "";
	protected String parkedTime = "";
	/**
	 * Last non-empty-or-empty result that differed from the one before, kept under PREV_LATILONGI
	 * by FindLocationTask.
	 */
	protected String myPrevParkedLocation = "";
	protected String navigateFromLocation = "";
	/**
	 * LAST_GPS_TIME is stored with a leading "0", which Long.parseLong ignores, so "0" alone is
	 * the only value that means no fix time is known.
	 */
	protected String lastGpsLocation = "0";
	protected String lastGpsTs = "0";
	/**
	 * Provider, fix time and speed of the last fix accepted by findCurrentLocation; they are only
	 * sent in the log JSON.
	 */
	protected String locSpec = "gps";
	protected long lts = System.currentTimeMillis();
	private float locSpeed = 0.0f;
	protected String navigateUrl = "http://maps.google.com/maps?saddr=";
	/**
	 * Photo URI from CAR_PARK_IMAGE; when it is set while parkedLocation is empty, the car was
	 * saved by photo instead of by position.
	 */
	protected String myCarParkImageStr = "";
	/**
	 * Loaded from CAR_BT_ADDRESS by LoadPreferences and static, so it holds one value shared by
	 * every instance of this class.
	 */
	public static String connectedcarBTAddress = "";

	/**
	 * lm being null means no updates are requested; several methods rebuild it through
	 * registerListeners and updateLocationListeners.
	 */
	LocationManager lm;
	LocationListener locationListener;

	public ProgressDialog progress;
	protected ImageButton whereButton = null;
	protected TextView distanceText = null;
	protected TextView distanceTimeText = null;
	protected TextView hintText = null;
	protected CheckBox dontRemindAgain;

	private int screenWidth;
	private int screenHeight;

	private String mDeviceAddress = null;
	protected boolean gps_enabled = false;
	protected boolean network_enabled = false;
	protected DrawView drawView = null;

	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int TAKE_PHOTO_CODE = 0;

	/**
	 * Time of the last accepted where-button press; being static, the debounce also spans
	 * recreated instances.
	 */
	protected static long lastClickReceived = 0l;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Number of launches counted so far, capped in onCreate once it goes past three.
	 */
	protected int launchCount = 0;
	/**
	 * Chosen Bluetooth device name with spaces removed, sent as btName with the "Settings" event.
	 */
	private String trimName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Get an Analytics tracker to report app starts & uncaught exceptions
		// etc.
		tracker = GoogleAnalyticsTracker.getInstance();
		// This session is ended in onStop with stopSession.
		tracker.startNewSession("UA-XXXXXXXX-X", this);

		Constants.isActivityRunningInForeground = true;

		SharedPreferences prefs = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		// Defaults to "notchecked", so the first-use dialog appears on every create until the user
		// ticks its box.
		String skip = prefs.getString("DO_NOT_REMIND_BOX", "notchecked");

		if (skip.equalsIgnoreCase("notchecked")) {
			showFirstTimeUseDialog();
		}

		// Start giving feedback to the user from below.
		launchCount = prefs.getInt("LAUNCH_COUNT", 0);
		// Launch counting stops at four: a stored 0 becomes 1 and reports "Installed", a stored 2
		// becomes 3 and shows the rating dialog, and once 4 is stored this block is skipped for
		// good.
		if (launchCount <= 3) {
			SaveLaunchCount("LAUNCH_COUNT", ++launchCount);
			if (launchCount == 1) {
				tracker.trackPageView("carfinder/Installed");
				tracker.dispatch();
				syncWithServer("Installed");
			}
			if (launchCount == 3) {
				rateTheApp();
			}
		}

		// Listeners are created before the preferences are read, so a fix can already be arriving
		// while the saved parking is loaded.
		registerListeners();
		updateLocationListeners();

		LoadPreferences();

		RelativeLayout currentLayout = (RelativeLayout) findViewById(R.id.mainLayout);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// Added at index 0 so the pin view is drawn beneath the layout's other children.
		drawView = new DrawView(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		drawView.setLayoutParams(params);

		currentLayout.addView(drawView, 0);

		whereButton = (ImageButton) findViewById(R.id.whereButton);
		whereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				long clickTime = System.currentTimeMillis();
				// Whole seconds by integer division, so a gap must reach 4000 ms to count: 3999 ms
				// gives 3 and is ignored, 4000 ms gives 4 and is accepted.
				long delta_click_time_seconds = (clickTime - lastClickReceived) / 1000;
				if (delta_click_time_seconds > 3) {
					lastClickReceived = clickTime;
				} else {
					System.out.println("Pressed where button more than once within 3 seconds.. Ignorning ..");
					return;
				}

				// Reloaded because parking may have changed since the screen was built, for
				// example through FindLocationTask or a photo.
				LoadPreferences();
				// Photo-only parking: the saved image is opened in a viewer instead of starting
				// navigation.
				if (myCarParkImageStr != null && myCarParkImageStr.length() > 0
						&& parkedLocation.length()==0) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri imguri = Uri.parse(myCarParkImageStr);
					intent.setDataAndType(imguri, "image/*");
					startActivity(intent);
				} else {
					updateLocationListeners();
					// The lookup can poll for about 9 s, twice, so it runs in the background,
					// and the result is handled back on the UI thread.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... voids) {
							// A result that exactly equals the parked string is taken as a repeat
							// of the same cached fix, so updates are removed, lm is cleared and
							// the second call registers again before polling.
							String currentLocSave = findCurrentLocation(false);
							if (currentLocSave.equalsIgnoreCase(parkedLocation)) {
								lm.removeUpdates(locationListener);
								lm = null;
								currentLocSave = findCurrentLocation(false);
							}
							return currentLocSave;
						}

						@Override
						protected void onPostExecute(String currentLocSave) {
							double curr_lat = 0.0;
							double curr_lng = 0.0;
							// With no fix the current position stays 0.0,0.0.
							if (currentLocSave.length() > 0) {
								int comma2 = currentLocSave.indexOf(',');
								curr_lat = Double.parseDouble(currentLocSave
										.substring(0, comma2));
								curr_lng = Double
										.parseDouble(currentLocSave.substring(
												comma2 + 1, currentLocSave.length()));
							}

							// Without a saved position the car is assumed at the current spot,
							// giving a distance of 0 and so navigation instead of the dialog.
							double newparklatitude = curr_lat;
							double newparklongitude = curr_lng;

							if (parkedLocation.length() > 0) {
								int comma = parkedLocation.indexOf(',');
								String lat = parkedLocation.substring(0, comma);
								newparklatitude = Double.parseDouble(lat);
								newparklongitude = Double.parseDouble(parkedLocation
										.substring(comma + 1, parkedLocation.length()));
							}

							float results[] = new float[4];
							Location.distanceBetween(curr_lat, curr_lng,
									newparklatitude, newparklongitude, results);
							double distanceInfeet = 3.2808399 * results[0]; // value is
																			// in meters
							tracker.trackEvent("Search", "Distance", "" + results[0],
									3);
							tracker.dispatch();
							syncWithServer("Search");

							// Only a fix strictly between 0 and 20 feet shows the close-by dialog;
							// for example 5 m is 16.4 ft and shows it, while exactly 0 or 20 ft
							// and more start walking navigation to parkedLocation.
							if ((distanceInfeet < 20) && (distanceInfeet > 0)
									&& currentLocSave.length() > 0) {

								// A device locale whose English display name contains the name of
								// Japanese gets the distance in whole meters; any other gets whole
								// feet, both truncated by the int cast.
								Locale locCurr = getResources().getConfiguration().locale;

								String japaneseName = Locale.JAPANESE.getDisplayName(Locale.US);
								String deviceLocaleName = locCurr.getDisplayName(Locale.US);
								if (deviceLocaleName.contains(japaneseName)) {
									showVeryClosetoCarDialog((int) results[0]);
								} else {
									showVeryClosetoCarDialog((int) distanceInfeet);
								}
							} else {
								// mode=w asks the navigation app for walking directions to the
								// saved "lat,lng".
								Intent navigation = new Intent(
										android.content.Intent.ACTION_VIEW,
										android.net.Uri.parse("google.navigation:ll="
												+ parkedLocation + "&mode=w"));

								navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(navigation);
							}
						}
					}.execute();
				}
			}
		});

		distanceText = (TextView) findViewById(R.id.distanceText);
		distanceTimeText = (TextView) findViewById(R.id.distanceTimeText);
		hintText = (TextView) findViewById(R.id.hintText);

		tracker.trackPageView("carfinder/Launched");
		tracker.dispatch();
		syncWithServer("Launched");
	}

	/**
	 * Shown from onCreate on the third launch only; the rate button opens the store page for this
	 * package, the other button just records the choice.
	 */
	private void rateTheApp() {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		String rateDlg = getString(R.string.rateme);

		alertDialog.setTitle(R.string.rateTitle);
		alertDialog.setMessage(rateDlg);

		String rateBtnStr = getString(R.string.rateBtn);
		String ignoreBtnStr = getString(R.string.ignoreBtn);

		alertDialog.setButton(rateBtnStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tracker.trackPageView("carfinder/Rated");
				tracker.dispatch();

				String appPackageName = "com.dalvavio.carfinder";

				Intent goToMarket = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName));
				// NO_HISTORY keeps the store activity out of the back stack once the user leaves
				// it.
				goToMarket
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(goToMarket);
			}
		});

		alertDialog.setButton2(ignoreBtnStr,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						tracker.trackPageView("carfinder/IgnoredRating");
						tracker.dispatch();
					}
				});

		alertDialog.show();
	}

	/**
	 * The checkbox view is kept in dontRemindAgain so the OK handler can read it; only a ticked
	 * box stores "checked", so dismissing without ticking brings the dialog back on the next
	 * create.
	 */
	private void showFirstTimeUseDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = LayoutInflater.from(this);
		View newView = inflater.inflate(R.layout.checkbox, null);
		dontRemindAgain = (CheckBox) newView.findViewById(R.id.skip);

		String firstdlg = getString(R.string.first_time_use);
		alertDialog.setMessage(firstdlg);
		alertDialog.setView(newView);

		String okStr = getString(R.string.ok);

		alertDialog.setButton(okStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				boolean checked = dontRemindAgain.isChecked();

				if (checked) {
					// don't show the dialog again.
					SavePreferences("DO_NOT_REMIND_BOX", "checked");
				}
			}
		});
		alertDialog.show();
	}

	// Sync the current status with the server shortly, then update the distance.
	private void syncStatusWithServer() {

		// A new single-thread scheduler runs the "Launched" report after 500 ms, then the distance
		// refresh is scheduled on its own scheduler.
		ScheduledExecutorService worker = Executors
				.newSingleThreadScheduledExecutor();

		Runnable backgroundServerTask = new Runnable() {
			@Override
			public void run() {
				// Sync current status with server.
				syncWithServer("Launched");
			}
		};
		worker.schedule(backgroundServerTask, 500, TimeUnit.MILLISECONDS);

		updateDistanceToDestination();
	}

	/**
	 * With neither a position nor a photo saved, the hint is shown at once; otherwise
	 * updatedistanceTimeText runs 1.5 s later on a worker thread and posts its text change through
	 * runOnUiThread.
	 */
	private void updateDistanceToDestination() {
		// Update the distance to destination.
		ScheduledExecutorService worker = Executors
				.newSingleThreadScheduledExecutor();

		Runnable updateDistanceTask = new Runnable() {
			@Override
			public void run() {
				// Update distance to destination.
				updatedistanceTimeText();
			}
		};

		if (parkedLocation.equalsIgnoreCase("")
				&& myCarParkImageStr.equalsIgnoreCase("")) {
			distanceTimeText.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
		} else {
			worker.schedule(updateDistanceTask, 1500, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Manual parking runs entirely in FindLocationTask: progress dialog, location lookup in the
	 * background, then saving and UI updates.
	 */
	protected void parkManually() {
		FindLocationTask location_task = new FindLocationTask();
		location_task.execute();
	}

	/**
	 * Each call starts a new HttpTask, so the network post never runs on the calling thread.
	 */
	private void syncWithServer(String app_state) {
		HttpTask httptask = new HttpTask();
		httptask.execute(app_state);
	}

	/**
	 * Only creates lm and the listener; no updates are requested until updateLocationListeners
	 * runs.
	 */
	protected void registerListeners() {

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// Each fix is stored under the same three keys that updatedistanceTimeText and the
				// log post read back.
				SavePreferences("LAST_GPS_LOCATION", "" + latitude + ","
						+ longitude);
				SavePreferences("LAST_GPS_TIME", "0" + location.getTime());
				SavePreferences("LAST_GPS_ACCURACY",
						"" + location.getAccuracy());

				// Update the distance text only when a parking location is saved.
				if (parkedLocation.equalsIgnoreCase("") == false) {
					updatedistanceTimeText();
				}
				return;
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	/**
	 * Returns "lat,lng" for a fix no older than 10 s with accuracy of 200 m or better, or ""
	 * otherwise. The GPS provider is used only for manual parking with GPS on; otherwise the
	 * network provider when it is on. With neither, no lookup happens and "" is returned at once.
	 */
	protected String findCurrentLocation(boolean is_manual_parking) {

		String lat_long = "";
		Location lastknownloc = null;
		// lm may be null here after a pause or stop, or after the where-button task cleared it.
		if (lm == null) {
			registerListeners();
			updateLocationListeners();
		}
		if (is_manual_parking == true && gps_enabled) {
			lastknownloc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (network_enabled) {
			lastknownloc = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		lat_long = "";
		if (lastknownloc != null) {
			long currenttime = System.currentTimeMillis();
			long lasttime = lastknownloc.getTime();
			// Whole seconds, so a fix 10.9 s old still counts as 10 and passes.
			long timediff = (currenttime - lasttime) / 1000; // In seconds
			int iteration = 0;
			// Polls every 300 ms for at most 30 rounds, about 9 s, while the listener's requested
			// updates refresh the provider's last known fix.
			while (((timediff > 10) || (lastknownloc == null)
					|| (lastknownloc.getAccuracy() > 200.0f))
					&& iteration < 30) {
				// Wait for normal time here to get a location update ...
				try {
					Thread.sleep(300l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The activity may have been paused during the wait, which clears lm, so it is
				// rebuilt before use.
				if (lm == null) {
					registerListeners();
					updateLocationListeners();
				}
				if (is_manual_parking == true && gps_enabled) {
					try {
						lastknownloc = lm
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					} catch (Exception e) {
						System.out
								.println("gps Some distraction from the user");
					}
				} else {
					try {
						lastknownloc = lm
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					} catch (Exception e) {
						System.out
								.println("network Some distraction from the user");
					}
				}
				// When the lookup returns null, timediff keeps its old value, but the null test
				// keeps the loop going.
				if (lastknownloc != null) {
					currenttime = System.currentTimeMillis();
					lasttime = lastknownloc.getTime();
					timediff = (currenttime - lasttime) / 1000; // In seconds
				}
				iteration++;
			}

			// The loop can also end on its round limit, so the fix is checked again before it is
			// accepted.
			if (lastknownloc != null && lastknownloc.getAccuracy() <= 200.0f
					&& timediff <= 10) {
				// These fields feed the log JSON (loc spec, lts, speed and accuracy).
				latitude = lastknownloc.getLatitude();
				longitude = lastknownloc.getLongitude();
				float accuracy = lastknownloc.getAccuracy();
				lastKnownAccuracy = "" + accuracy;
				locSpec = lastknownloc.getProvider();
				lts = lastknownloc.getTime();
				locSpeed = lastknownloc.getSpeed();
				lat_long += "" + latitude + "," + longitude;

				this.LoadPreferences();
				// Skip a manual parking at the previously parked location
				// with a stale fix.
				if (myPrevParkedLocation.equalsIgnoreCase(lat_long)
						&& is_manual_parking == true && timediff > 10) {
					return "";
				}

				// Stored like a listener fix, so updatedistanceTimeText can use it right away.
				SavePreferences("LAST_GPS_LOCATION", lat_long);
			    SavePreferences("LAST_GPS_TIME",
						"0" + lastknownloc.getTime());
				SavePreferences("LAST_GPS_ACCURACY", ""
						+ lastknownloc.getAccuracy());
				return lat_long;
			} else {
				System.out
						.println("Either location is null or timediff >10");
				return lat_long;
			}
		} else {
			System.out.println("GPS coordinates are null..");
			return lat_long;
		}
	}

	/**
	 * Both flags are reset first, so a provider whose check throws counts as disabled.
	 */
	protected void updateLocationListeners() {
		gps_enabled = false;
		network_enabled = false;

		if (lm == null) {
			registerListeners();
		}
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			System.out.println("GPS is not enabled");
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			System.out.println("Network is not enabled");
		}

		if (gps_enabled) {
			try {
				// Zero time and zero distance ask for every update the provider produces. Updates
				// come on the main thread, also when a background lookup registers again.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						locationListener, getMainLooper());
			} catch (Exception e) {
				System.out.println("Some distraction from the user..");
			}
		}
		if (network_enabled) {
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
						0, locationListener, getMainLooper());
			} catch (Exception e) {
				System.out.println("Some distraction from the user..");
			}
		}
	}

	/**
	 * onStart has already rebuilt lm after a stop, so this branch mainly handles a resume that
	 * follows a pause alone.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (lm == null) {
			registerListeners();
			updateLocationListeners();
			LoadPreferences();
		}
		Constants.isActivityRunningInForeground = true;
		positionThePinAtRightPlace();
	}

	/**
	 * Shows the saved state when there is a real position (not empty and not "0.0,0.0") or a
	 * photo; otherwise hides the distance views and resets the pin.
	 */
	private void positionThePinAtRightPlace() {
		if ((parkedLocation.equalsIgnoreCase("") == false && parkedLocation
				.equalsIgnoreCase("0.0,0.0") == false)
				|| myCarParkImageStr.equalsIgnoreCase("") == false) {
			String savedAtStr = getString(R.string.saved_at);
			distanceText.setText(savedAtStr+" "+ parkedTime);
			distanceText.setVisibility(View.VISIBLE);
			whereButton.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);
			drawView.parkThePin();
		} else {
			distanceText.setVisibility(View.GONE);
			distanceTimeText.setVisibility(View.GONE);
			whereButton.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			drawView.resetThePin();
		}
	}

	/**
	 * Runs before onResume, so providers, saved parking and pin are refreshed before the screen
	 * shows.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (lm == null) {
			registerListeners();
		}
		updateLocationListeners();
		LoadPreferences();
		positionThePinAtRightPlace();

		Constants.isActivityRunningInForeground = true;
	}

	/**
	 * Removing updates and clearing lm here, in onStop and in onPause stops location callbacks
	 * while the screen is not in use.
	 */
	@Override
	protected void onDestroy() {
		if (lm != null) {
			lm.removeUpdates(locationListener);
			lm = null;
		}
		Constants.isActivityRunningInForeground = false;
		super.onDestroy();
	}

	/**
	 * The number is in feet or meters depending on the caller, yet the unit text always comes from
	 * feet_location.
	 */
	private void showVeryClosetoCarDialog(int distance) {
		CharSequence feetLocation = getString(R.string.feet_location);
		distanceTimeText.setText("" + distance + " " + feetLocation);
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(this).create();
		String closedlg = getString(R.string.very_close_dialog1) + " "
				+ distance + " " + getString(R.string.very_close_dialog2);
		alertDialog.setMessage(closedlg);
		String okStr = getString(R.string.ok);

		alertDialog.setButton(okStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.show();
	}

	/**
	 * Shown when no usable fix was found. Yes clears the saved position and launches the camera
	 * into a fixed file, with the result handled under TAKE_PHOTO_CODE; No moves pin element 1
	 * back to its rest spot.
	 */
	private void captureParkedLocationImage() {

		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(this).create();
		String noGpsStr = getString(R.string.no_gps_location);
		alertDialog.setTitle(noGpsStr);
		String captureImgStr = getString(R.string.capture_image);
		alertDialog.setMessage(captureImgStr);

		String yesStr = getString(R.string.yes);

		alertDialog.setButton(yesStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SavePreferences("LATILONGI", "");
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
				startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
			}
		});

		String noStr = getString(R.string.no);

		alertDialog.setButton2(noStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				drawView.elements[1].setX(drawView.PIN_X_REST);
				drawView.elements[1].setY(drawView.PIN_Y_REST);
				drawView.invalidate();
			}
		});

		alertDialog.show();
	}

	/**
	 * The same fixed path as removeSavedImage, so each new photo replaces the previous one.
	 */
	protected Uri getImageUri() {
		File imageFile = new File("/mnt/sdcard/DCIM", "CarParkLocation.png");
		return Uri.fromFile(imageFile);
	}

	protected void removeSavedImage() {
		File imageFile = new File("/mnt/sdcard/DCIM", "CarParkLocation.png");
		imageFile.delete();
	}

	/**
	 * commit writes synchronously before returning; this method is also called from background
	 * threads.
	 */
	private void SavePreferences(String key, String value) {

		SharedPreferences settings = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void SaveLaunchCount(String key, int value) {

		SharedPreferences settings = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Missing keys read as "", which the rest of the code treats as nothing saved.
	 */
	private void LoadPreferences() {
		SharedPreferences settings = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		parkedLocation = settings.getString("LATILONGI", "");
		parkedTime = settings.getString("PARKTIME", "");
		myPrevParkedLocation = settings.getString("PREV_LATILONGI", "");
		myCarParkImageStr = settings.getString("CAR_PARK_IMAGE", "");
		connectedcarBTAddress = settings.getString("CAR_BT_ADDRESS", "");
	}

	/**
	 * LAST_GPS_TIME defaults to "0", the value that marks no known fix time.
	 */
	private void LoadLastSavedGpsPreferences() {
		SharedPreferences settings = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		lastGpsLocation = settings.getString("LAST_GPS_LOCATION", "");
		lastGpsTs = settings.getString("LAST_GPS_TIME", "0");
		lastKnownAccuracy = settings.getString("LAST_GPS_ACCURACY", "");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menuitems, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Car selection is a chain: the Bluetooth enable request returns under REQUEST_ENABLE_BT,
		// and on success findHeadSet opens the device picker under REQUEST_CONNECT_DEVICE.
		case R.id.select_car:
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return true;
		case R.id.about_app:
			Intent aboutIntent = new Intent(PinitAndNavigateActivity.this,
					AboutList.class);
			startActivity(aboutIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStop() {
		if (lm != null) {
			lm.removeUpdates(locationListener);
			lm = null;
		}
		Constants.isActivityRunningInForeground = false;

		tracker.stopSession();
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (lm != null) {
			lm.removeUpdates(locationListener);
			lm = null;
		}
		Constants.isActivityRunningInForeground = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case TAKE_PHOTO_CODE: {
			if (resultCode == RESULT_OK) {
				// parkedLocation was cleared before the camera started, so a stored image URI
				// alone marks this as photo-only parking.
				SavePreferences("CAR_PARK_IMAGE", getImageUri().toString());
				doPostParkingProcessing();
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled photo puts the pin back at rest, matching the No button of the
				// capture dialog.
				drawView.elements[1].setX(drawView.PIN_X_REST);
				drawView.elements[1].setY(drawView.PIN_Y_REST);
				drawView.invalidate();
			}
			break;
		}
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				findHeadSet();
			} else {
				String btNotEnabledStr = getString(R.string.bt_not_enabled);
				Toast.makeText(this, btNotEnabledStr, Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_CONNECT_DEVICE:
		case CHOOSE_DIFFERENT_CAR:
			// When SelectYourCarActivity returns, with the selected device
			// address
			if (resultCode == Activity.RESULT_OK) {
				// The address is stored under CAR_BT_ADDRESS and reaches connectedcarBTAddress on
				// the next LoadPreferences.
				String recdAddress = data.getExtras().getString(
						SelectYourCarActivity.EXTRA_DEVICE_ADDRESS);
				String recdName = "";
				recdName += data.getExtras().getString(
						SelectYourCarActivity.EXTRA_DEVICE_NAME);
				// Spaces are dropped, so "My Car Kit" becomes "MyCarKit".
				trimName = "" + recdName.replace(" ", "");
				mDeviceAddress = recdAddress;
				SavePreferences("CAR_BT_ADDRESS", mDeviceAddress);
				tracker.trackEvent("Settings", trimName, mDeviceAddress, 2);
				tracker.dispatch();
				syncWithServer("Settings");
			} else {
				System.out.println("No new selection.. ");
			}
			break;
		}
	}

	private void findHeadSet() {
		// Let the user pick the car's Bluetooth device.
		Intent serverIntent = new Intent(this, SelectYourCarActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Switches the base image to the parked one and stores the time as 12-hour time with an AM/PM
	 * marker, month abbreviation and day, with no year.
	 */
	protected void doPostParkingProcessing() {
		drawView.elements[0].setBitMap(getApplicationContext(),
				R.drawable.baseparked);
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a MMM dd");
		sdf.setTimeZone(TimeZone.getDefault());
		parkedTime = sdf.format(new Date());
		String savedAtStr = getString(R.string.saved_at);
		distanceText.setText(savedAtStr+" " + parkedTime);
		SavePreferences("PARKTIME", parkedTime);
		distanceText.setVisibility(View.VISIBLE);
		hintText.setVisibility(View.GONE);
		whereButton.setVisibility(View.VISIBLE);
	}

	// If we have a recent, accurate location, show the distance to the car.
	public void updatedistanceTimeText() {

		// If service is running in background stop it.
		// Case of background service check.
		if (Constants.isServiceRunningInBackground == true) {
			Intent intentGPSStop = new Intent(this, BTDisconnect.class);
			stopService(intentGPSStop);
			Constants.isServiceRunningInBackground = false;
		}
		int comma;
		// Reads the fix the listener or findCurrentLocation stored, rather than the fields,
		// because this also runs on worker threads.
		LoadLastSavedGpsPreferences();
		float lastAccur = Float.parseFloat(lastKnownAccuracy);
		// Distance is shown only for a fix with a known time, less than 10 whole seconds old and
		// accurate to 200 m or better; otherwise the text is left as it was.
		if (lastGpsTs.equalsIgnoreCase("0") == false
				&& ((System.currentTimeMillis() - Long.parseLong(lastGpsTs)) / 1000) < 10
				&& lastAccur <= 200.0f) {
			double curr_lat = 0.0;
			double curr_lng = 0.0;
			// With a shorter string the current position stays 0.0,0.0.
			if (lastGpsLocation.length() > 2) {
				comma = lastGpsLocation.indexOf(',');
				curr_lat = Double.parseDouble(lastGpsLocation.substring(0,
						comma));
				curr_lng = Double.parseDouble(lastGpsLocation.substring(
						comma + 1, lastGpsLocation.length()));
			}
			double newparklatitude = curr_lat;
			double newparklongitude = curr_lng;
			// Without a saved position the car is taken to be at the current spot, giving a
			// distance of 0.
			if (parkedLocation.length() > 0) {
				comma = parkedLocation.indexOf(',');
				String lat = parkedLocation.substring(0, comma);
				newparklatitude = Double.parseDouble(lat);
				newparklongitude = Double.parseDouble(parkedLocation.substring(
						comma + 1, parkedLocation.length()));
			}
			float results[] = new float[4];
			Location.distanceBetween(curr_lat, curr_lng, newparklatitude,
					newparklongitude, results);
			// Every unit comes from the same meters value: 100 m gives 328.08 ft, 0.06 mi, 100.0 m
			// and 0.1 km after rounding.
			final double distanceInFeet = roundTwoDecimals(3.2808399 * results[0]);
			final double distanceInMiles = roundTwoDecimals(0.000621371192 * results[0]);
			final double distanceInMeters = roundTwoDecimals(results[0]);
			final double distanceInKm = roundTwoDecimals(0.001 * results[0]);
			// UI changes are posted to the main thread because callers include a scheduled worker
			// and HttpTask's background thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int distance = 0;
					double scaledDistance = 0;
					Locale locCurr = getResources().getConfiguration().locale;

					String japaneseName = Locale.JAPANESE.getDisplayName(Locale.US);
					String deviceLocaleName = locCurr.getDisplayName(Locale.US);
					String countrycode = getResources().getConfiguration().locale
							.getISO3Country();

					// The 500 ft limit applies in every locale: 328.08 ft gives 32808 hundredths
					// and a shown 328, while 200 m (656 ft) goes to the miles/km branch.
					if (distanceInFeet <= 500.0) {
						if (deviceLocaleName.contains(japaneseName) == true) {
							scaledDistance = 100.0 * distanceInMeters;
							distance = (((int) (scaledDistance)) / 100);
						} else {
							scaledDistance = 100.0 * distanceInFeet;
							distance = (((int) (scaledDistance)) / 100);
						}

						// Under one whole unit the text is not changed.
						if (distance > 0) {
							CharSequence feetLocationFirst = getString(R.string.feet_location_first);
							CharSequence feetLocation = getString(R.string.feet_location);
							distanceTimeText.setText("" + feetLocationFirst
									+ distance + " " + feetLocation);
						}
					} else {
						CharSequence milesLocationFirst = getString(R.string.miles_location_first);
						CharSequence milesLocation = getString(R.string.miles_location);
						double distanceToShow = distanceInMiles;
						// Only an ISO3 country of "USA" keeps miles; any other country shows
						// kilometers.
						if (countrycode.equalsIgnoreCase("USA") == false) {
							milesLocation = getString(R.string.km_location);
							distanceToShow = distanceInKm;
						}
						distanceTimeText.setText("" + milesLocationFirst
								+ distanceToShow + " " + milesLocation);
					}
					// Visibility is only ever turned on here, never off.
					if (distanceInFeet >= 1.0) {
						distanceTimeText.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			System.out.println("lastgpsTs is" + lastGpsTs);
		}
	}

	private double roundTwoDecimals(double d) {
		// Formats with "#.##" and a decimal point in every locale, and parses back, e.g. 3.14159
		// gives 3.14. If the formatted text does not parse as a double, the unrounded value is
		// returned.
		DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		Double retVal = d;
		try {
			retVal = Double.valueOf(twoDForm.format(d));
		} catch (Exception e) {

		}
		return retVal;
	}

	/**
	 * Clears the saved position, time, photo and park mode; PREV_LATILONGI is kept. The photo file
	 * is deleted only when an image URI had been loaded.
	 */
	protected void removeParking() {
		SavePreferences("LATILONGI", "");
		parkedLocation = "";
		SavePreferences("PARKTIME", "");
		parkedTime = "";
		SavePreferences("CAR_PARK_IMAGE", "");
		SavePreferences("PARK_MODE", "");
		if (myCarParkImageStr.length() > 0) {
			removeSavedImage();
		}
		myCarParkImageStr = "";
		drawView.elements[0].setBitMap(getApplicationContext(), R.drawable.base);
		distanceText.setVisibility(View.GONE);
		distanceTimeText.setVisibility(View.GONE);
		hintText.setVisibility(View.VISIBLE);
		whereButton.setVisibility(View.GONE);

		tracker.trackPageView("carfinder/ParkingRemoved");
		tracker.dispatch();
		syncWithServer("ParkingRemoved");
	}

	private void showParkedLocationStatus() {
		// Marks manual parking; removeParking clears this key again.
		SavePreferences("PARK_MODE", "Manual");
		ScheduledExecutorService worker = Executors
				.newSingleThreadScheduledExecutor();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.savepin);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PinitAndNavigateActivity.this);
		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		String savedStr = getString(R.string.saved_location);
		alertDialog.setTitle(savedStr);
		alertDialog.show();

		Runnable DialogTask = new Runnable() {
			@Override
			public void run() {
				// Hide the saved status.
				alertDialog.dismiss();
				return;
			}
		};
		// The status dialog is dismissed from a worker thread one second after it is shown; the
		// worker's thread ends once that is done.
		worker.schedule(DialogTask, 1, TimeUnit.SECONDS);
		worker.shutdown();
	}

	/**
	 * Runs on HttpTask's thread. It builds one JSON log record, posts it, and for "Launched"
	 * refreshes the distance when a position is saved. Any failure is caught and printed, so a
	 * failed post has no other effect.
	 */
	private void syncWithServerinBackGround(String app_state) {

		String sId = Installation.id(this);
		String myUrl = "https://logs.example/log";
		HttpClient httpclient = new MyHttpClient(getApplicationContext());
		HttpPost httppost = new HttpPost(myUrl);

		// Send the log as JSON.
		httppost.setHeader("Content-type", "application/json");

		JSONObject json = new JSONObject();
		String loc = "";
		try {
			json.put("app", "DalvaVioCarFinder");
			json.put("dev", sId);
			json.put("ver", "" + getString(R.string.app_version));

			LoadLastSavedGpsPreferences();
			Long currentMillis = System.currentTimeMillis();
			// A missing fix time of "0" gives a very large difference, so the fresh-lookup branch
			// is taken.
			Long lastgpstimediff = ((currentMillis - Long.parseLong(lastGpsTs)) / 1000);
			try {
				if (lastGpsTs.equalsIgnoreCase("0") == false
						&& lastgpstimediff < 20) {
					json.put("loc", lastGpsLocation);
				} else {
					// This lookup may poll for about 9 s; an empty result is sent as "0.0,0.0".
					loc = findCurrentLocation(false);
					if (loc.length() == 0) {
						loc = "0.0,0.0";
					}
					json.put("loc", loc);
				}
			} catch (Exception e) {
				System.out.println("Number format exception");
			}

			// loc is split on the comma, so "12.5,-3.25" gives 12.5 and -3.25; with loc empty both
			// stay 0.0.
			String tokens[] = { "0.0", "0.0" };
			String delims = "[,]";
			if (loc.length() > 0) {
				tokens = loc.split(delims);
			}
			double lat_value = Double.parseDouble(tokens[0]);
			double long_value = Double.parseDouble(tokens[1]);
			json.put("lat", lat_value);
			json.put("lng", long_value);

			if (lastKnownAccuracy.equalsIgnoreCase("")) {
				lastKnownAccuracy = "0.0";
			}
			json.put("acc", Float.parseFloat(lastKnownAccuracy));
			json.put("act", app_state);
			json.put("locSpec", locSpec);
			json.put("spd", locSpeed);
			long ts = System.currentTimeMillis();
			json.put("ts", ts);
			json.put("lts", lts);

			// Only the install event carries carrier codes, OS release and device maker and model.
			if (app_state.equalsIgnoreCase("Installed") == true) {
				json.put("mcc", getResources().getConfiguration().mcc);
				json.put("mnc", getResources().getConfiguration().mnc);
				json.put("osBuild", android.os.Build.VERSION.RELEASE);
				json.put("phoneSpec", android.os.Build.MANUFACTURER + " "
						+ android.os.Build.MODEL);
			}

			// Only the car-selection event carries the Bluetooth name and address, with "" when
			// none was chosen.
			if (app_state.equalsIgnoreCase("Settings") == true) {
				json.put("btName", trimName);
				if (mDeviceAddress != null) {
					json.put("btMAC", mDeviceAddress);
				} else {
					json.put("btMAC", "");
				}
			}

			// The body is the text "data=" followed by the JSON, while both headers say JSON.
			StringEntity se = new StringEntity("data=" + json.toString());
			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			httppost.setEntity(se);
			httpclient.execute(httppost);
			if (app_state.equalsIgnoreCase("Launched")) {
				if (parkedLocation.equalsIgnoreCase("") == false) {
					updatedistanceTimeText();
				}
			}

		} catch (ClientProtocolException e) {
			System.out.println("Clientprotocol Exception");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("IO Exception in connect");
		} catch (JSONException e) {
			System.out.println("Json Exception");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception caught");
		}
	}

	/**
	 * Only a single argument is used as the event name; any other count leaves it "".
	 */
	private class HttpTask extends AsyncTask<String, Void, Void> {
		String activity = "";

		@Override
		protected Void doInBackground(String... urls) {
			if (urls.length == 1) {
				activity = urls[0];
			}
			syncWithServerinBackGround(activity);
			return null;
		}

	}

	/**
	 * onPreExecute runs on the UI thread first: it shows progress, clears the saved position and
	 * requests updates so the background lookup has a fresh fix to wait for.
	 */
	private class FindLocationTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			String acquireGpsStr = getString(R.string.acquiring_gps);
			String savingLocnStr = getString(R.string.saving_location);
			progress = ProgressDialog.show(PinitAndNavigateActivity.this,
					acquireGpsStr, savingLocnStr);

			SavePreferences("LATILONGI", "");
			updateLocationListeners();
			parkedLocation = "";
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Tries GPS first (manual mode), then falls back to the network provider when that
			// gives "".
			parkedLocation = findCurrentLocation(true);
			if (parkedLocation.equalsIgnoreCase("")) {
				parkedLocation = findCurrentLocation(false);
			}
			return parkedLocation;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progress.isShowing()) {
				progress.dismiss();
			}

			SavePreferences("LATILONGI", parkedLocation);
			// PREV_LATILONGI is rewritten only when the new result differs, including when the
			// result is "".
			if (parkedLocation.equalsIgnoreCase(myPrevParkedLocation) == false) {
				myPrevParkedLocation = parkedLocation;
				SavePreferences("PREV_LATILONGI", myPrevParkedLocation);
			}
			// Three outcomes: no fix prompts for a photo, a real position replaces any photo and
			// marks the car parked, and "0.0,0.0" is only logged; "ManuallyParked" is reported in
			// all three.
			if (parkedLocation.length() == 0) {
				captureParkedLocationImage();
			} else if (parkedLocation.equalsIgnoreCase("0.0,0.0") == false) {
				myCarParkImageStr = "";
				SavePreferences("CAR_PARK_IMAGE", "");
				doPostParkingProcessing();
				updatedistanceTimeText();
				showParkedLocationStatus();
			} else {
				System.out
						.println("Ignoring as the parked location is 0.0,0.0 ..");
			}
			tracker.trackPageView("carfinder/ManuallyParked");
			tracker.dispatch();
			syncWithServer("ManuallyParked");
		}
	}
}
