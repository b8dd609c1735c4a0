/*
 * Runs once per start to record where the phone was when the service was started, saved as a
 * bluetooth park. onCreate gets the location manager and requests updates from each enabled
 * provider, then a worker thread waits for a recent, accurate last-known fix. The thread saves
 * that fix and a parking time in the "myPrefs" preferences, sends an analytics page view and posts
 * a JSON record to a log server, then stops the service. When no usable fix is found a
 * notification is posted: the first one also sets an alarm that restarts this service 60 seconds
 * later, and later ones open PinitAndNavigateActivity. Records the server does not accept go into
 * one of two cache slots in the preferences and are sent again after a later post gets a 200
 * reply.
 */
package com.dalvavio.carfinder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class BTDisconnect extends Service {
		
	protected static final int TAKE_PHOTO_CODE = 0;
	// Intent request codes
    protected static final int REQUEST_ENABLE_BT = 1;
    protected static final int REQUEST_CONNECT_DEVICE = 2;
    protected static final int CHOOSE_DIFFERENT_CAR = 3;
    /**
     * Static, so it outlives each service instance within the process. sendNotification reads it
     * to choose between the retry notification and the manual-park one, and the shown code only
     * ever sets it to true.
     */
    protected static boolean notificationSentAlready = false;

	protected static AlarmManager alarmManager;
    /**
     * Written both by the listener on the main thread and by findCurrentLocation on the worker
     * thread. While no fix has been seen both stay 0, so "0.0,0.0" means no location.
     */
    protected double latitude = 0;
    protected double longitude = 0;
    protected String lastKnownAccuracy = "";
    protected String locSpec = "gps";
    protected long ts = System.currentTimeMillis();
    /**
     * Time of the fix last accepted by findCurrentLocation; it is sent as "lts".
     */
    protected long lts = System.currentTimeMillis();
    protected BluetoothAdapter mBluetoothAdapter;
	protected String mDeviceAddress=null;
	protected boolean NO_BT = false;
    LocationManager lm;
    LocationListener locationListener;
	boolean gps_enabled=false;
	boolean network_enabled=false;
	String needToSaveLocation = "no";
	
	private GoogleAnalyticsTracker tracker;
	/**
	 * Cache slot 1, filled by LoadCache from the unsuffixed CACHE_ keys. An empty cachedLocation
	 * marks the slot as free.
	 */
	private String cachedLocation="";
	private String cachedAccuracy="";
	private String cachedTimestamp="";
	private String cachedActivity="";
	private String cachedLocTs = "";
	private String cachedLocSpec = "";
	private String cachedLocSpeed="0";
	
	private String currLoc = "";
	private String tStamp = "";
	
	/**
	 * Cache slot 2, the same fields read from the keys ending in "2".
	 */
	private String cachedLocation2;
	private String cachedAccuracy2;
	private String cachedTimestamp2;
	private String cachedActivity2;
	private String cachedLocTs2 = "";
	private String cachedLocSpec2 = "";
	private String cachedLocSpeed2="0";
	
	private int position;		// cache slot to use, 1 or 2
	private float locSpeed = 0;
	/**
	 * Holds "lat,lon" from findCurrentLocation, or "" when it found nothing; syncWithServer treats
	 * a value of 7 or fewer characters as missing.
	 */
	public String theLocationFound = "0.0,0.0";

	
	
	/**
	 * Returns null, so the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	/**
	 * Runs on the main thread, so the update requests get a Looper. registerListeners must come
	 * before updateLocationListeners because the latter uses lm. LATILONGI is cleared first so an
	 * earlier spot is not left in place while the lookup runs. The lookup runs on its own thread
	 * because it can sleep for about 9 seconds.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		tracker = GoogleAnalyticsTracker.getInstance();
	    // Start the tracker in manual dispatch mode...
		tracker.startNewSession("UA-00000000-0", this);
		// Set here and cleared by FindLocationThread once it has finished.
		Constants.isServiceRunningInBackground=true;
		SavePreferences("LATILONGI","");
		registerListeners();
		updateLocationListeners();
		FindLocationThread flt = new FindLocationThread(true);
		flt.start();
	}
	
	/**
	 * Carries the whole save sequence off the main thread. run passes true to findCurrentLocation
	 * itself instead of reading isSaving.
	 */
	private class FindLocationThread extends Thread{

		private boolean isSaving;
		
		public FindLocationThread(boolean _isSaving) {
			isSaving = _isSaving;
		}
		
		/**
		 * The order matters. The location is saved before syncWithServer, which reads
		 * theLocationFound. stopSelf comes last, and it leads to onDestroy removing the location
		 * updates.
		 */
		public void run(){
			theLocationFound = findCurrentLocation(true);
			SavePreferences("LATILONGI",theLocationFound);
			SavePreferences("PARK_MODE","bluetooth");
			doPostParkingProcessing();
			tracker.trackPageView("carfinder/btloss");
			tracker.dispatch();
			syncWithServer("btloss");
			Constants.isServiceRunningInBackground=false;
			stopSelf();
		}
	}
	
	
	/**
	 * Takes the GPS last-known fix, or the network one when GPS has none or it is over 20 s old.
	 * It then polls up to 30 times until the fix is at most 10 s old and within 200 m. Example: a
	 * GPS fix 25 s old with network enabled is replaced by the network fix. A fix 5 s old at 150 m
	 * passes at once. A fix 5 s old at 300 m is polled for about 9 s. Returns "lat,lon" from the
	 * fields, or "" when both are zero.
	 */
	protected String findCurrentLocation(boolean isSaving) {
		Location location=null;
		if (lm==null){
			registerListeners();
		    updateLocationListeners();
		}
		if(gps_enabled)
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		// Integer division: an age of 20.9 s counts as 20 and still keeps the GPS fix.
		if((location==null || ((System.currentTimeMillis()-location.getTime())/1000)>20) && network_enabled)
			location=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if(location!=null)
		{
			// Age of the fix in whole seconds, the same measure the loop tests.
			long timediff = (System.currentTimeMillis()-location.getTime())/1000;
			int count = 0;
			// poll up to 30 times, 300 ms apart, for a fresh and accurate fix
			while((timediff>10||location.getAccuracy()>200)&&count<30)
			{
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(gps_enabled)
					location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
				if((location==null || ((System.currentTimeMillis()-location.getTime())/1000)>20) && network_enabled)
					location=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				// If both providers return null this time, timediff keeps its previous value and
				// the loop carries on.
				if(location!=null)
					timediff = (System.currentTimeMillis()-location.getTime())/1000;
				count++;
			}
			// Gives up only when saving. Dropping the fix leaves the fields untouched, so the
			// values from an earlier fix or a listener callback are still returned.
			if((timediff>10 || location.getAccuracy()>200)&&isSaving)
			{
				location=null;
				Constants.attemptCount++;
				// stopSelf does not end this thread, so the method still finishes and returns.
				if (Constants.isActivityRunningInForeground) stopSelf();
				// sendNotification reads notificationSentAlready, so it must run before the flag
				// is set. The first failure gets the retry alarm and every later one gets the
				// manual-park message.
				if (!notificationSentAlready)	{
					CharSequence gpsUnavailableStr = getString(R.string.gps_unavailable); 
					sendNotification(gpsUnavailableStr);
					notificationSentAlready = true;
				} else {
					CharSequence failGpsParkManual = getString(R.string.gps_failure_park_manually);
					sendNotification(failGpsParkManual);
				}
			}
			if(location!=null)
			{
				// Copies the accepted fix into the fields that syncWithServer sends.
				latitude=location.getLatitude();
				longitude=location.getLongitude();
				float accuracy = location.getAccuracy();
				lastKnownAccuracy = accuracy+"";
				locSpec = location.getProvider();
				lts = location.getTime();
				locSpeed = location.getSpeed();
			}
		}
		else
		{
			// Neither enabled provider had a last-known fix.
			System.out.println("GPS coordinates are either null or not new");
			if (isSaving){
				Constants.attemptCount++;
				if (!notificationSentAlready)	{
					CharSequence gpsUnavailableStr = getString(R.string.gps_unavailable); 
					sendNotification(gpsUnavailableStr);
					notificationSentAlready = true;
				} else {
					CharSequence failGpsParkManual = getString(R.string.gps_failure_park_manually);
					sendNotification(failGpsParkManual);
				}
			}
			if (Constants.isActivityRunningInForeground) stopSelf();
		}
			
		// Built from the fields, not from location, so a fix that came earlier from the listener
		// can still be returned even when location is null.
		String foundLoc = latitude+","+longitude;
		
		
		// A zero pair means no fix at all: nothing is stored and "" is returned.
		if(!foundLoc.equalsIgnoreCase("0.0,0.0"))
		{
			SavePreferences("LAST_GPS_LOCATION",foundLoc);
			if (location!=null)	{
				// The time is stored as text with a leading "0", so a time of 12345 is written as
				// "012345".
				SavePreferences("LAST_GPS_TIME","0"+location.getTime());
				SavePreferences("LAST_GPS_ACCURACY",""+location.getAccuracy());
			} else {
				// A location taken from the fields has no Location object, so the time is stored
				// as "0" and the accuracy as empty.
				SavePreferences("LAST_GPS_TIME","0");
				SavePreferences("LAST_GPS_ACCURACY","");
			}
		} else {
			foundLoc="";
		}
		

		return foundLoc;
	}


	
	protected void doPostParkingProcessing() {
		// Hour in 12-hour form, minutes, AM/PM marker, month abbreviation and day, in the device's
		// default time zone.
		SimpleDateFormat f = new SimpleDateFormat("hh:mm a MMM dd");
		f.setTimeZone(TimeZone.getDefault());
		SavePreferences("PARKTIME", f.format(new Date()));
		
	}
	


	/**
	 * Posts under the fixed id 1, so each new notification replaces the last one, and
	 * FLAG_AUTO_CANCEL removes it when it is tapped.
	 */
	public void sendNotification(CharSequence message) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        
        Context context = getApplicationContext();
        CharSequence contentTitle;
        CharSequence contentText;
        Intent notificationIntent;
        PendingIntent contentIntent;
             
        // Giving the driver one extra minute to manually park if he fails to save his location
        if(!notificationSentAlready){
        	contentTitle = getString(R.string.no_gps);
        	contentText = getString(R.string.gps_tryagain);
        	
            notificationIntent = new Intent(this, BTDisconnect.class);
            // One PendingIntent both restarts this service when tapped and drives the alarm below.
            // If the service has already stopped, that gives a new instance and a fresh onCreate
            // lookup.
            contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        	
        	//set alarm to retry parking after 1 min
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis()); 
            cal.add(Calendar.SECOND, 60);
            // RTC_WAKEUP uses wall-clock time and wakes the device, 60 s after now.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), contentIntent);
        
        }        	
	    //If this alarm is for 2nd time, we can assume that he knows how to park manually
        else{
            contentTitle = getString(R.string.no_gps);
            contentText = getString(R.string.save_manually);
        	// Once the retry has been offered, a tap opens the activity for parking by hand.
        	notificationIntent = new Intent(this, PinitAndNavigateActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        
	    notification.flags=notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        int notificationId = 1;
        mNotificationManager.notify(notificationId, notification);
    }
	
	/**
	 * Removing the updates stops the GPS and network callbacks that onCreate started.
	 */
	@Override
	public void onDestroy(){
		// lm stays set: a lookup thread may still be polling it, and one that found it null would
		// register the listeners again from a thread without a Looper.
		if (lm!=null){
			lm.removeUpdates(locationListener);
		}

	}

	/**
	 * Resets both flags and then reads them again. An exception from isProviderEnabled leaves that
	 * flag false, so findCurrentLocation skips that provider. Updates use a minimum time of 0 and
	 * a minimum distance of 0. lm and locationListener must already be set.
	 */
	private void updateLocationListeners() {
		gps_enabled=false; network_enabled=false;
		try{
			gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex){System.out.println("GPS is not enabled");}
		try{
			network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex){System.out.println("Network is not enabled");}
		// don't start listeners except network/gps which we know they are enabled:
		if(gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		if(network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		
	}
	

	/**
	 * The listener only copies the coordinates into the fields. findCurrentLocation reads
	 * last-known fixes rather than waiting on callbacks, and the requests here keep the providers
	 * producing fresh fixes.
	 */
	private void registerListeners() {
			lm = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
			  locationListener = new LocationListener() {
			  public void onLocationChanged(Location location) {
			    
			    	latitude = location.getLatitude();
			    	longitude = location.getLongitude();
		    	}
			  
			    public void onProviderDisabled(String provider) {
			    }

			    public void onProviderEnabled(String provider) {
			    }

			    public void onStatusChanged(String provider, int status, Bundle extras) {
			    }
			  };
		
	}

	
	/**
	 * Commits one key at a time, so a multi-key write such as SaveCache is not one single update.
	 */
	private void SavePreferences(String key, String value){
		SharedPreferences sharedPreferences = getSharedPreferences("myPrefs", MODE_PRIVATE); 
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value); 
		editor.commit(); 
	}
	
	/**
	 * Must run before the slot is chosen or flushed in syncWithServer. The defaults parse safely,
	 * apart from the empty timestamp of a slot that has never been written.
	 */
	private void LoadCache(){
		SharedPreferences sharedPreferences = getSharedPreferences("myPrefs", MODE_PRIVATE); 
		cachedLocation = sharedPreferences.getString("CACHE_LOCATION", "");
		cachedAccuracy = sharedPreferences.getString("CACHE_ACCURACY", "0.0");
		cachedTimestamp = sharedPreferences.getString("CACHE_TIMESTAMP", "");
		cachedActivity = sharedPreferences.getString("CACHE_ACTIVITY", "");
		cachedLocTs = sharedPreferences.getString("CACHE_LOCTS", "0");
		cachedLocSpec = sharedPreferences.getString("CACHE_LOCSPEC", "gps");
		cachedLocSpeed = sharedPreferences.getString("CACHE_LOCSPEED", "0");
		
		cachedLocation2 = sharedPreferences.getString("CACHE_LOCATION2", "");
		cachedAccuracy2 = sharedPreferences.getString("CACHE_ACCURACY2", "0.0");
		cachedTimestamp2 = sharedPreferences.getString("CACHE_TIMESTAMP2", "");
		cachedActivity2 = sharedPreferences.getString("CACHE_ACTIVITY2", "");
		cachedLocTs2 = sharedPreferences.getString("CACHE_LOCTS2", "0");
		cachedLocSpec2 = sharedPreferences.getString("CACHE_LOCSPEC2", "gps");
		cachedLocSpeed2 = sharedPreferences.getString("CACHE_LOCSPEED2", "0");

		
		
	}
	
	/**
	 * Position 1 writes the unsuffixed keys and any other value writes the "2" keys. Passing an
	 * empty location frees the slot.
	 */
	private void SaveCache(int position, String location, String accuracy, 
			long timestamp, String act, long lts, String locSpec, String locSpeed){
		if(position==1){
			SavePreferences("CACHE_LOCATION", location);
			SavePreferences("CACHE_ACCURACY", accuracy);
			SavePreferences("CACHE_TIMESTAMP", timestamp+"");
			SavePreferences("CACHE_ACTIVITY", act);
			SavePreferences("CACHE_LOCTS", ""+lts);
			SavePreferences("CACHE_LOCSPEC", locSpec);
			SavePreferences("CACHE_LOCSPEED", locSpeed);
		} else {
			SavePreferences("CACHE_LOCATION2", location);
			SavePreferences("CACHE_ACCURACY2", accuracy);
			SavePreferences("CACHE_TIMESTAMP2", timestamp+"");
			SavePreferences("CACHE_ACTIVITY2", act);
			SavePreferences("CACHE_LOCTS2", ""+lts);
			SavePreferences("CACHE_LOCSPEC2", locSpec);
			SavePreferences("CACHE_LOCSPEED2", locSpeed);
		}
	}
	
	/**
	 * Builds a client that handles https on port 443 with the default SSL socket factory and the
	 * browser-compatible hostname verifier. It also sets that verifier as the process-wide default
	 * for HttpsURLConnection.
	 */
	private HttpClient createHttpClient()
	{
	    final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		DefaultHttpClient client = new DefaultHttpClient();

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		return httpClient;
	}
	
	/**
	 * Sends this park as "btloss", or as "btRetry" after more than one attempt. Slot 1 is chosen
	 * when it is free, otherwise slot 2, so with both slots full a failed send overwrites slot 2.
	 * A 200 reply flushes every filled slot. Any other reply or an exception caches this record in
	 * the chosen slot.
	 */
	private void syncWithServer(String activity) {
		if (Constants.attemptCount>1){
			activity = "btRetry";
		}
		
		
		String sId = Installation.id(this);
		
		String myUrl = "https://www.logsink.example/log";
		HttpClient httpclient = new MyHttpClient(getApplicationContext()); 
		HttpPost httppost = new HttpPost(myUrl);
		
		// while posting http request set content-type
		httppost.setHeader("Content-type", "application/json");
		
		JSONObject json = new JSONObject();
		LoadCache();
		if (cachedLocation.length()>0){
			position = 2;
		} else {
			position = 1;
		}
		
		try{
			json.put("app", "DalvaVioCarFinder");
			json.put("dev",sId);
			json.put("ver",this.getString(R.string.app_version));
			
			//making sure the location is correct and not null
			if (theLocationFound.length()>7){
				currLoc = theLocationFound;
			}else {
				// A lookup only: this already runs on the saving thread
				theLocationFound = findCurrentLocation(false);
				currLoc = theLocationFound;
			}			

			String[] loc = new String[2];
			String delim = "[,]";
			// If currLoc is empty, loc holds two nulls. parseDouble then throws a
			// NullPointerException, and the general catch caches the record with an empty
			// location.
			if(currLoc.length()>0){
				loc = currLoc.split(delim);
			}

			double lat = Double.parseDouble(loc[0]);
			double lon = Double.parseDouble(loc[1]);
			json.put("lat",lat);
			json.put("lng",lon);
			// An accuracy that was never set is sent as 0.0.
			if (lastKnownAccuracy.equalsIgnoreCase("")) lastKnownAccuracy="0.0";
			float acc = Float.parseFloat(lastKnownAccuracy);
			json.put("acc", acc);
			json.put("act", activity);
			json.put("locSpec", locSpec);
			json.put("spd", locSpeed);
			long ts = System.currentTimeMillis();
			json.put("ts", ts);
			json.put("lts", lts);
			
			// The body is "data=" followed by the JSON text, even though the content type says
			// JSON.
			StringEntity se = new StringEntity("data="+json.toString());
			  
			// Set HTTP parameters 
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			  	
		    httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			
			
			// Relies on the slot fields that LoadCache read earlier. position is set again before
			// each slot is flushed.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				if (cachedLocation.length()>0){
					position = 1;
					syncCacheWithServer(position); 
				}
				if (cachedLocation2.length()>0){
					position = 2;
					syncCacheWithServer(position); 
				}
			}
			else{
				//If request is failed, we cache it  
				SaveCache(position,currLoc,lastKnownAccuracy,ts,activity, lts, locSpec, locSpeed+"");
			}
		}catch (ClientProtocolException e) {
			// Outside the try, ts is the field, which holds the service's creation time, not the
			// local send time.
			System.out.println("Clientprotocol Exception");
			SaveCache(position,currLoc,lastKnownAccuracy,ts,activity, lts, locSpec, locSpeed+"");
		} catch (IOException e) {
			System.out.println("IO Exception in connect");
			SaveCache(position,currLoc,lastKnownAccuracy,ts,activity, lts, locSpec, locSpeed+"");
		}
		catch(JSONException e){
			System.out.println("Json Exception");
			SaveCache(position,currLoc,lastKnownAccuracy,ts,activity, lts, locSpec, locSpeed+"");
		}
		
		catch(Exception e){
			System.out.println("Exception caught in disconnect");
			e.printStackTrace();
			SaveCache(position,currLoc,lastKnownAccuracy,ts,activity, lts, locSpec, locSpeed+"");
		}
		
	}
	/**
	 * Resends one cache slot with its stored timestamps. A 200 reply frees the slot by writing
	 * empty values. Any other reply or an exception writes the same values back. It is called
	 * inside syncWithServer's try, so an exception thrown before this method's own try reaches
	 * syncWithServer's general catch.
	 */
	private void syncCacheWithServer(int position) {

		String sId = Installation.id(this);
		
		String myUrl = "https://www.logsink.example/log";
		HttpClient httpclient = new MyHttpClient(getApplicationContext());  
		HttpPost httppost = new HttpPost(myUrl);

		// while posting http request set content-type
		httppost.setHeader("Content-type", "application/json");
		
		long positionedTimestamp;
		String positionedLocSpeed,positionedloc,positionedAccuracy,positionedActivity,positionedLocSpec;
		long positionedLocTs;
		
		
		JSONObject json = new JSONObject();
		
		// Position 1 reads slot 1 and any other value reads slot 2, matching SaveCache.
		if(position==1){
			positionedloc = cachedLocation;	
			positionedAccuracy = cachedAccuracy; 
			// Runs before the try, so an unparseable timestamp escapes this method.
			positionedTimestamp = Long.parseLong(cachedTimestamp);
			positionedActivity = cachedActivity; 
			positionedLocTs = Long.parseLong(cachedLocTs); 
			positionedLocSpec = cachedLocSpec; 
			positionedLocSpeed = cachedLocSpeed; 
			
		}
		else{
			positionedloc = cachedLocation2;	
			positionedAccuracy = cachedAccuracy2; 
			positionedTimestamp = Long.parseLong(cachedTimestamp2);
			positionedActivity = cachedActivity2; 
			positionedLocTs = Long.parseLong(cachedLocTs2); 
			positionedLocSpec = cachedLocSpec2; 
			positionedLocSpeed = cachedLocSpeed2; 
		}

		try{
			json.put("app", "DalvaVioCarFinder");
			json.put("dev",sId);
			json.put("ver",this.getString(R.string.app_version));
			
			// Reuses the currLoc field, so the value syncWithServer set there is overwritten.
			currLoc = positionedloc;

			String[] loc = new String[2];
			String delim = "[,]";
			if(currLoc.length()>0){
				loc = currLoc.split(delim);
			}

			double lat = Double.parseDouble(loc[0]);
			double lon = Double.parseDouble(loc[1]);
			json.put("lat",lat);
			json.put("lng",lon);
			if (positionedAccuracy.equalsIgnoreCase("")) positionedAccuracy="0.0";
			float acc = Float.parseFloat(positionedAccuracy);
			json.put("acc", acc);
			json.put("act", positionedActivity);
			json.put("locSpec", positionedLocSpec);
			json.put("spd", positionedLocSpeed);
			long ts = positionedTimestamp;
			json.put("ts", ts);
			json.put("lts", positionedLocTs);
			
			StringEntity se = new StringEntity("data="+json.toString());
			  
			// Set HTTP parameters 
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

			httppost.setEntity(se);
            HttpResponse response = httpclient.execute(httppost);
            
            //deleting cache if the server accepted the entry
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				//deleting same position cache-value
            	SaveCache(position,"","",0,"",0,"","0");
            }
            else{
            	// Writing the same values back leaves the slot filled for a later attempt.
            	SaveCache(position,positionedloc,positionedAccuracy,positionedTimestamp,positionedActivity,
    					positionedLocTs,positionedLocSpec,positionedLocSpeed+""); 
            }
		}catch (ClientProtocolException e) {
			System.out.println("Clientprotocol Exception");
			SaveCache(position,positionedloc,positionedAccuracy,positionedTimestamp,positionedActivity,
					positionedLocTs,positionedLocSpec,positionedLocSpeed+"");
		} catch (IOException e) {
			System.out.println("IO Exception");
			SaveCache(position,positionedloc,positionedAccuracy,positionedTimestamp,positionedActivity,
					positionedLocTs,positionedLocSpec,positionedLocSpeed+"");
		} catch(JSONException e){
			System.out.println("JSON Exception");
			SaveCache(position,positionedloc,positionedAccuracy,positionedTimestamp,positionedActivity,
					positionedLocTs,positionedLocSpec,positionedLocSpeed+"");
		}catch(Exception e){
			System.out.println("Exception Caught in disconnect cache");
			e.printStackTrace();
			SaveCache(position,positionedloc,positionedAccuracy,positionedTimestamp,positionedActivity,
					positionedLocTs,positionedLocSpec,positionedLocSpeed+"");
		}
		
	}
	
}
