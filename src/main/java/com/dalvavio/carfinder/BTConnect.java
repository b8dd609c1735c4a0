/*
 * Each start runs one cycle: it clears a parking record left by bluetooth mode, logs an analytics
 * page view, starts listening for GPS and network locations, then on a background thread posts one
 * location record to the log server and stops itself. syncWithServer gets a fresh fix from
 * findCurrentLocation and posts it. If the post fails, SaveCache stores the record in one of two
 * SharedPreferences slots. If it succeeds, syncCacheWithServer replays the stored slots and clears
 * each one the server accepts. LoadCache must run before any slot check, because the checks read
 * the cached fields it fills.
 */
package com.dalvavio.carfinder;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class BTConnect extends Service {
	/**
	 * Cache slot (1 or 2) that a failed record is written to; syncWithServer chooses it, then
	 * reuses it to walk both slots while replaying.
	 */
	private int position;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Set by the location listener and by findCurrentLocation; if no fix was ever seen they stay
	 * 0.0, and that is the position posted.
	 */
	protected double latitude = 0.0;
	protected double longitude = 0.0;
	protected String lastKnownAccuracy = "";
	protected String locSpec = "gps";
	protected long ts = System.currentTimeMillis();
	/**
	 * Time of the fix last used, taken from Location.getTime in findCurrentLocation; until a fix
	 * arrives it holds the service creation time.
	 */
	protected long lts = System.currentTimeMillis();
	LocationListener locationListener;
	LocationManager lm;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	private String cachedLocation = "";
	private String cachedAccuracy = "";
	private String cachedTimestamp = "";
	private String cachedActivity = "";
	private String cachedLocTs = "";
	private String cachedLocSpec = "";
	private String cachedLocSpeed = "0";
	/**
	 * The "lat,lon" text of the record being posted; both sync methods overwrite it.
	 */
	private String currLoc = "";
	/**
	 * The slot-2 fields start unset; LoadCache fills them (empty by default) before syncWithServer
	 * reads cachedLocation2.
	 */
	private String cachedLocation2;
	private String cachedAccuracy2;
	private String cachedTimestamp2;
	private String cachedActivity2;
	private String cachedLocTs2 = "";
	private String cachedLocSpec2 = "";
	private String cachedLocSpeed2 = "0";
	private float locSpeed = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// if the previous park mode was bluetooth - clear any values on park
		SharedPreferences pref = getSharedPreferences("myPrefs", MODE_PRIVATE);
		String parkMode = pref.getString("PARK_MODE", "");
		if (parkMode.equalsIgnoreCase("bluetooth")) {
			SavePreferences("LATILONGI", "");
			SavePreferences("PARKTIME", "");
			SavePreferences("CAR_PARK_IMAGE", "");
		}

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", this);

		registerListeners();
		updateLocationListeners();
		tracker.trackPageView("carfinder/btconnected");

		tracker.dispatch();
		// connect to server, off the main thread: the location lookup can sleep about 12 s and
		// the post is blocking network I/O
		Constants.attemptCount = 0;
		new Thread() {
			public void run() {
				syncWithServer("btconnected");
				// Stopping right after the single sync makes the system call onDestroy, which
				// removes the location updates.
				stopSelf();
			}
		}.start();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registerListeners() {
		// Acquire a reference to the system Location Manager
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			// Only coordinates are kept here; accuracy, provider, time and speed are read later
			// from getLastKnownLocation.
			public void onLocationChanged(final Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}

			public void onStatusChanged(final String provider,
					final int status, final Bundle extras) {
			}

			public void onProviderEnabled(final String provider) {
			}

			public void onProviderDisabled(final String provider) {
			}
		};

	}

	private void updateLocationListeners() {
		gps_enabled = false;
		network_enabled = false;

		// An exception from either check leaves that flag false, so the provider is not registered
		// below.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			System.out.println("GPS is not enabled");
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			System.out.println("Network is not enabled");
		}

		// Register the listener with the Location Manager to receive location
		// updates
		if (gps_enabled) {
			// Zero minimum time and distance ask the provider for every update it delivers.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListener);
		}
		if (network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListener);
		}
	}

	/**
	 * Posts the current location and the given activity to the log server.
	 * On success any cached entries are sent as well; otherwise this entry is
	 * saved to the cache.
	 */
	private void syncWithServer(final String activity) {

		String sId = Installation.id(this);
		String myUrl = "https://www.logserver.example/log";

		HttpClient httpclient = new MyHttpClient(getApplicationContext());

		HttpPost httppost = new HttpPost(myUrl);
		httppost.setHeader("Content-type", "application/json");

		// for JSON posting
		JSONObject json = new JSONObject();

		// Loaded here so the slot choice and the replay checks below see the stored values.
		LoadCache();
		// A failed post goes to slot 2 when slot 1 is occupied, else to slot 1; for example, if
		// slot 1 holds a record and this post fails, the new record lands in slot 2 and replaces
		// whatever slot 2 held.
		if (cachedLocation.length() > 0) {
			position = 2;
		} else {
			position = 1;
		}

		try {
			json.put("app", "DalvaVioCarFinder");
			json.put("dev", sId);
			json.put("ver", getString(R.string.app_version));
			// May block up to about 12 s, and always returns "lat,lon", so the split yields two
			// parts.
			currLoc = findCurrentLocation();

			String[] loc = new String[2];
			String delim = "[,]";
			if (currLoc.length() > 0) {
				loc = currLoc.split(delim);
			}
			final double lat = Double.parseDouble(loc[0]);
			final double lon = Double.parseDouble(loc[1]);

			json.put("lat", lat);
			json.put("lng", lon);
			// Turns an empty accuracy into "0.0" so parseFloat does not throw.
			if (lastKnownAccuracy.equalsIgnoreCase(""))
				lastKnownAccuracy = "0.0";
			final float acc = Float.parseFloat(lastKnownAccuracy);
			json.put("acc", acc);
			json.put("act", activity);
			json.put("locSpec", locSpec);
			json.put("spd", locSpeed);

			// This local send time shadows the field; lts is the time of the fix itself.
			final long ts = System.currentTimeMillis();

			json.put("ts", ts);
			json.put("lts", lts);
			// Post the data:

			final StringEntity se = new StringEntity("data=" + json.toString());

			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			httppost.setEntity(se);

			final HttpResponse response = httpclient.execute(httppost);
			final StatusLine status = response.getStatusLine();
			// On success, slot 1 and then slot 2 are replayed if they are non-empty, and each
			// replay clears its slot only when accepted. Any other status caches the current
			// record in the slot chosen above.
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				// transmission over the cache has to be performed here

				if (cachedLocation.length() > 0) {
					position = 1;
					syncCacheWithServer(position);
				}
				if (cachedLocation2.length() > 0) {
					position = 2;
					syncCacheWithServer(position);
				}
			} else {
				// save parameters to cache
				SaveCache(position, currLoc, lastKnownAccuracy, ts, activity,
						lts, locSpec, locSpeed + "");
			}

		} catch (final ClientProtocolException e) {
			// Every failure path caches the record the same way as a non-OK reply; the last catch
			// also covers runtime errors such as NumberFormatException.
			System.out.println("Clientprotocol Exception");
			SaveCache(position, currLoc, lastKnownAccuracy, ts, activity, lts,
					locSpec, locSpeed + "");
		} catch (final IOException e) {
			e.printStackTrace();
			System.out.println("IO Exception in connect");
			SaveCache(position, currLoc, lastKnownAccuracy, ts, activity, lts,
					locSpec, locSpeed + "");
		} catch (final JSONException e) {
			System.out.println("Json Exception");
			SaveCache(position, currLoc, lastKnownAccuracy, ts, activity, lts,
					locSpec, locSpeed + "");
		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println("Exception caught");
			SaveCache(position, currLoc, lastKnownAccuracy, ts, activity, lts,
					locSpec, locSpeed + "");
		}
	}

	protected String findCurrentLocation() {
		Location location = null;
		
		// set up the location manager if it is not there yet
		if (lm == null)
		{
			// lm is null again after onDestroy, so this rebuilds the listener and its
			// registrations before querying.
			registerListeners();
			updateLocationListeners();
		}
		// The network fix is preferred; GPS is asked only when the network is disabled or has no
		// last fix.
		if (network_enabled)
			location = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null)
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			// wait up to 30 tries for a fix no older than 5 seconds
			long timediff = (System.currentTimeMillis() - location.getTime()) / 1000;
			int count = 0;
			// For example, a fix 9 s old gives timediff 9, so the code polls every 400 ms, up to
			// 30 times (about 12 s), until a fix no older than 5 s appears; after 30 tries the
			// newest one seen is used however old.
			while (timediff > 5 && count < 30) {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (network_enabled == true) {
					location = lm
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location == null)
					location = lm
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null)
					timediff = (System.currentTimeMillis() - location.getTime()) / 1000;
				count++;
			}
		}
		// Without any fix the fields keep the listener's or earlier values, including accuracy,
		// provider, lts and speed.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// update the last know accuracy of the desired location
			final float accuracy = location.getAccuracy();
			lastKnownAccuracy = accuracy + "";
			locSpec = location.getProvider();
			// update the transmitted timestamp with the last time location was
			// fetched
			lts = location.getTime();
			locSpeed = location.getSpeed();
		}

		final String latLon = latitude + "," + longitude;

		// These preferences are written on every call; without a fix the time is "0" and the
		// accuracy is empty, and with a fix the time gets a leading "0", so 1500 is stored as
		// "01500".
		SavePreferences("LAST_GPS_LOCATION", latLon);
		if (location != null) {
			SavePreferences("LAST_GPS_TIME", "0" + location.getTime()
					+ "");
			SavePreferences("LAST_GPS_ACCURACY", location.getAccuracy()
					+ "");
		} else {
			SavePreferences("LAST_GPS_TIME", "0");
			SavePreferences("LAST_GPS_ACCURACY", "");
		}
		return latLon;
	}

	/**
	 * Each call opens an editor and commits one key, so SaveCache performs seven separate commits.
	 */
	private void SavePreferences(final String key, final String value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"myPrefs", MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * An empty location marks a slot as free; SaveCache writes all seven keys together, so an
	 * occupied slot also holds numeric timestamps for syncCacheWithServer to parse.
	 */
	private void LoadCache() {
		final SharedPreferences settings = getSharedPreferences("myPrefs",
				MODE_PRIVATE);
		cachedLocation = settings.getString("CACHE_LOCATION", "");
		cachedAccuracy = settings.getString("CACHE_ACCURACY", "0.0");
		cachedTimestamp = settings.getString("CACHE_TIMESTAMP", "");
		cachedActivity = settings.getString("CACHE_ACTIVITY", "");
		cachedLocTs = settings.getString("CACHE_LOCTS", "0");
		cachedLocSpec = settings.getString("CACHE_LOCSPEC", "gps");
		cachedLocSpeed = settings.getString("CACHE_LOCSPEED", "0");

		cachedLocation2 = settings.getString("CACHE_LOCATION2", "");
		cachedAccuracy2 = settings.getString("CACHE_ACCURACY2", "0.0");
		cachedTimestamp2 = settings.getString("CACHE_TIMESTAMP2", "");
		cachedActivity2 = settings.getString("CACHE_ACTIVITY2", "");
		cachedLocTs2 = settings.getString("CACHE_LOCTS2", "0");
		cachedLocSpec2 = settings.getString("CACHE_LOCSPEC2", "gps");
		cachedLocSpeed2 = settings.getString("CACHE_LOCSPEED2", "0");
	}

	// stores an entry in cache slot 1 or 2
	private void SaveCache(final int position, final String location,
			final String accuracy, final long timestamp, final String act,
			final long lts, final String locSpec, final String locSpeed) {
		// Any position other than 1 writes slot 2.
		if (position == 1) {
			SavePreferences("CACHE_LOCATION", location);
			SavePreferences("CACHE_ACCURACY", accuracy);
			SavePreferences("CACHE_TIMESTAMP", timestamp + "");
			SavePreferences("CACHE_ACTIVITY", act);
			SavePreferences("CACHE_LOCTS", lts + "");
			SavePreferences("CACHE_LOCSPEC", locSpec);
			SavePreferences("CACHE_LOCSPEED", locSpeed);
		} else {
			SavePreferences("CACHE_LOCATION2", location);
			SavePreferences("CACHE_ACCURACY2", accuracy);
			SavePreferences("CACHE_TIMESTAMP2", timestamp + "");
			SavePreferences("CACHE_ACTIVITY2", act);
			SavePreferences("CACHE_LOCTS2", lts + "");
			SavePreferences("CACHE_LOCSPEC2", locSpec);
			SavePreferences("CACHE_LOCSPEED2", locSpeed);
		}
	}

	/**
	 * Reads the cached fields filled by the latest LoadCache in syncWithServer, so it reposts the
	 * values as they were at the start of that sync.
	 */
	private void syncCacheWithServer(final int position) {
		String sId = Installation.id(this);
		String myUrl = "https://www.logserver.example/log";

		HttpClient httpclient = new MyHttpClient(getApplicationContext());

		HttpPost httppost = new HttpPost(myUrl);
		httppost.setHeader("Content-type", "application/json");

		// for JSON posting
		JSONObject json = new JSONObject();

		String positionedloc;
		String positionedAccuracy;
		String positionedActivity;
		long positionedTimestamp;
		long positionedLocTs;
		String positionedLocSpec;
		String positionedLocSpeed;

		// These timestamp parses run before the try block, so they depend on the slot holding
		// numbers as SaveCache writes them.
		if (position == 1) {
			positionedloc = cachedLocation;
			positionedAccuracy = cachedAccuracy;
			positionedTimestamp = Long.parseLong(cachedTimestamp);
			positionedActivity = cachedActivity;
			positionedLocTs = Long.parseLong(cachedLocTs);
			positionedLocSpec = cachedLocSpec;
			positionedLocSpeed = cachedLocSpeed;
		} else {
			positionedloc = cachedLocation2;
			positionedAccuracy = cachedAccuracy2;
			positionedTimestamp = Long.parseLong(cachedTimestamp2);
			positionedActivity = cachedActivity2;
			positionedLocTs = Long.parseLong(cachedLocTs2);
			positionedLocSpec = cachedLocSpec2;
			positionedLocSpeed = cachedLocSpeed2;
		}

		try {
			json.put("app", "DalvaVioCarFinder");
			json.put("dev", sId);
			json.put("ver", getString(R.string.app_version));
			// Replaces the current-location text with the cached record's "lat,lon".
			currLoc = positionedloc;

			String[] loc = new String[2];
			String delim = "[,]";
			if (currLoc.length() > 0) {
				loc = currLoc.split(delim);
			}
			final double lat = Double.parseDouble(loc[0]);
			final double lon = Double.parseDouble(loc[1]);

			json.put("lat", lat);
			json.put("lng", lon);
			if (positionedAccuracy.equalsIgnoreCase(""))
				positionedAccuracy = "0.0";
			final float acc = Float.parseFloat(positionedAccuracy);
			json.put("acc", acc);
			json.put("act", positionedActivity);
			json.put("locSpec", positionedLocSpec);
			// Here speed is sent as the stored string, while syncWithServer sends the float value.
			json.put("spd", positionedLocSpeed);

			final long ts = positionedTimestamp;

			json.put("ts", ts);
			json.put("lts", positionedLocTs);

			// Post the data:

			final StringEntity se = new StringEntity("data=" + json.toString());

			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			httppost.setEntity(se);

			final HttpResponse response = httpclient.execute(httppost);
			final StatusLine status = response.getStatusLine();
			// On acceptance the slot is cleared: an empty location frees it, times become 0 and
			// speed "0". Otherwise the slot is rewritten unchanged, so the next successful sync
			// retries it.
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				// reset the cache
				SaveCache(position, "", "", 0, "", 0, "", "0");
			} else {
				// save parameters to cache
				SaveCache(position, positionedloc, positionedAccuracy,
						positionedTimestamp, positionedActivity,
						positionedLocTs, positionedLocSpec, positionedLocSpeed);
			}

		} catch (final ClientProtocolException e) {
			System.out.println("Clientprotocol Exception");
			SaveCache(position, positionedloc, positionedAccuracy,
					positionedTimestamp, positionedActivity, positionedLocTs,
					positionedLocSpec, positionedLocSpeed);
		} catch (final IOException e) {
			e.printStackTrace();
			System.out.println("IO Exception");
			SaveCache(position, positionedloc, positionedAccuracy,
					positionedTimestamp, positionedActivity, positionedLocTs,
					positionedLocSpec, positionedLocSpeed);
		} catch (final JSONException e) {
			System.out.println("JSON Exception");
			SaveCache(position, positionedloc, positionedAccuracy,
					positionedTimestamp, positionedActivity, positionedLocTs,
					positionedLocSpec, positionedLocSpeed);
		} catch (final Exception e) {
			System.out.println("Exception Caught");
			e.printStackTrace();
			SaveCache(position, positionedloc, positionedAccuracy,
					positionedTimestamp, positionedActivity, positionedLocTs,
					positionedLocSpec, positionedLocSpeed);
		}
	}
	public void onDestroy()
	{
		// Unregisters the listener and nulls lm, so a later findCurrentLocation call would
		// register it again.
		if (lm != null)
		{
			lm.removeUpdates(locationListener);
			lm = null;
		}
	}
}
