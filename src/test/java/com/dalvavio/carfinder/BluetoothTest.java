/*
 * Exercises the car-Bluetooth features. It covers choosing the car from paired and newly found
 * devices, and the BTDisconnect and BTConnect services that run when the chosen car's link drops
 * or returns. Broadcasts go through the manifest's receiver via acl, which hands back the service
 * the receiver started, so each test can build that service itself with the same intent. Outcomes
 * are read from the shared preferences, from the log records posted to the server, and from
 * notifications and alarms.
 */
package com.dalvavio.carfinder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import static android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO;
import static android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;
import static android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
import static android.bluetooth.BluetoothClass.Device.PHONE_SMART;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose your car, and its Bluetooth dropping and coming back. */
public class BluetoothTest extends AppTestBase {
	/**
	 * Written in upper case here while several tests store the car's address in lower case, and
	 * the tests still expect the two to match.
	 */
	private static final String CAR = "00:11:22:AA:BB:CC";

	/**
	 * Builds a shadow device whose name and Bluetooth class decide how the chooser treats it. A
	 * null name is passed through unchanged.
	 */
	private static BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		return device;
	}

	/** Delivers the broadcast to the manifest's receiver and returns the service it starts. */
	private static Intent acl(String action, String address) throws InterruptedException {
		// Every broadcast device is named "Car" and has the car-audio class, so the only thing
		// that varies between calls is the address.
		Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, "Car", AUDIO_VIDEO_CAR_AUDIO));
		context().sendBroadcast(intent);
		// An always-true condition makes waitFor idle the main looper once, and that is when the
		// receiver handles the broadcast.
		waitFor(() -> true);
		// Null when the receiver started no service, which otherDevicesStartNothing relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void chosenPairedCarIsStoredAndLogged() throws Exception {
		returningUser().putString("CAR_BT_ADDRESS", "00:11:22:aa:bb:cc").commit();
		PinitAndNavigateActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.select_car);
		// Choosing a car first asks for Bluetooth to be turned on, and only an OK result leads on
		// to the chooser.
		ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectYourCarActivity.class.getName(), select.intent.getComponent().getClassName());

		// A LinkedHashSet keeps the bonded devices in this order, so the row order is known. The
		// test expects the phone to be left out and the stored car to appear as the connected
		// device instead of as a row.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
				device("01:02:03:04:05:06", "Head Unit", AUDIO_VIDEO_CAR_AUDIO),
				device("01:02:03:04:05:07", "Phone", PHONE_SMART), device(CAR, "My Car", AUDIO_VIDEO_HANDSFREE),
				device("01:02:03:04:05:08", "Headset", AUDIO_VIDEO_WEARABLE_HEADSET))));
		SelectYourCarActivity chooser = Robolectric.buildActivity(SelectYourCarActivity.class, select.intent).setup().get();
		assertEquals(Arrays.asList("Head Unit", "Headset"), rows(chooser, R.id.paired_devices));
		assertEquals("My Car", ((TextView) chooser.findViewById(R.id.connected_device)).getText().toString());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.title_paired_devices).getVisibility());

		// Row 0 is Head Unit. The chooser's result intent is then passed back to the main screen
		// by hand.
		shadowOf((ListView) chooser.findViewById(R.id.paired_devices)).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals("01:02:03:04:05:06", prefs().getString("CAR_BT_ADDRESS", ""));
		String settings = posted("Settings");
		// The logged name drops the space from "Head Unit", while the MAC is logged exactly as
		// chosen.
		assertTrue(settings, settings.contains("\"btName\":\"HeadUnit\"") && settings.contains("\"btMAC\":\"01:02:03:04:05:06\""));
	}

	@Test
	public void refusedBluetoothOrBackingOutChangesNothing() {
		returningUser().putString("CAR_BT_ADDRESS", CAR).commit();
		PinitAndNavigateActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.select_car);
		ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
		// A refused request shows a toast and starts no chooser. The second round then goes on to
		// reach the chooser.
		shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.bt_not_enabled), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		shadowOf(main).clickMenuItem(R.id.select_car);
		enable = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
		SelectYourCarActivity chooser = Robolectric.buildActivity(SelectYourCarActivity.class, select.intent).setup().get();
		// No devices are bonded in this test, so the chooser shows its empty notice. Finishing it
		// without a pick hands back its default result, and the stored car must stay.
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.no_devices).getVisibility());
		chooser.finish();
		shadowOf(main).receiveResult(select.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(CAR, prefs().getString("CAR_BT_ADDRESS", ""));
	}

	@Test
	public void discoveredHandsFreeUnitsAreListedAndOpenTheBluetoothSettingsAndBuyOpensTheShop() throws Exception {
		// Back from the Bluetooth settings, it listens for the scan once again, not twice.
		SelectYourCarActivity chooser = Robolectric.buildActivity(SelectYourCarActivity.class).setup().pause().resume().get();
		// Three found devices: a named hands-free unit, a headset, and a hands-free unit with no
		// name. The expected rows keep only the hands-free class and show the address where the
		// name is missing.
		for (BluetoothDevice found : new BluetoothDevice[] { device("01:02:03:04:05:09", "New Unit", AUDIO_VIDEO_HANDSFREE),
				device("01:02:03:04:05:0A", "New Headset", AUDIO_VIDEO_WEARABLE_HEADSET),
				device("01:02:03:04:05:0B", null, AUDIO_VIDEO_HANDSFREE) }) {
			chooser.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		waitFor(() -> true);
		assertEquals(Arrays.asList("New Unit", "01:02:03:04:05:0B"), rows(chooser, R.id.new_devices));
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.title_new_devices).getVisibility());
		assertEquals(View.GONE, chooser.findViewById(R.id.no_devices).getVisibility());
		shadowOf((ListView) chooser.findViewById(R.id.new_devices)).performItemClick(0);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(chooser).getNextStartedActivity().getAction());

		// The buy button reuses BrowserActivity and passes the shop page in the same "link" extra
		// that it reads.
		chooser.findViewById(R.id.button_buyheadunit).performClick();
		Intent buy = shadowOf(chooser).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("http://store.example/carfinder/buy", buy.getStringExtra("link"));
	}

	@Test
	public void carDisconnectSavesTheFixInBluetoothMode() throws Exception {
		prefs().edit().putString("CAR_BT_ADDRESS", "00:11:22:aa:bb:cc").commit();
		// A fresh GPS reading with 10 m accuracy is in place before the disconnect, so the service
		// has a usable location to save.
		fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 10f);
		Intent started = acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
		assertEquals(BTDisconnect.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BTDisconnect.class, started).create();
		assertTrue(posted("btloss").contains("\"lat\":48.1"));
		assertEquals("48.1,11.5", prefs().getString("LATILONGI", ""));
		assertEquals("bluetooth", prefs().getString("PARK_MODE", ""));
		assertTrue(prefs().getString("PARKTIME", "").length() > 0);
	}

	@Test
	public void aLookupStillPollingWhenTheServiceIsDestroyedSavesTheFixItThenFinds() throws Exception {
		// A reading a minute old is not used. The service is destroyed while it is still waiting,
		// and the fresh reading that follows must still be posted and saved.
		fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 10f, System.currentTimeMillis() - 60000);
		Robolectric.buildService(BTDisconnect.class).create().destroy();
		fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 10f);
		assertTrue(posted("btloss").contains("\"lat\":48.1"));
		assertEquals("48.1,11.5", prefs().getString("LATILONGI", ""));
	}

	@Test
	public void withNoFixItNotifiesAndRetriesAMinuteLaterThenAsksToSaveByHand() throws Exception {
		enable(LocationManager.GPS_PROVIDER);
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		Robolectric.buildService(BTDisconnect.class).create();
		// With GPS on but no reading, the first attempt is expected to record bluetooth mode,
		// notify the user and set a wake-up alarm for a retry.
		waitFor(() -> "bluetooth".equals(prefs().getString("PARK_MODE", "")));
		Notification first = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(context().getString(R.string.gps_tryagain), first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, retry.type);
		// The retry falls due 60000 ms after the service started, give or take 5 s for the time
		// the test itself takes.
		assertTrue(Math.abs(retry.triggerAtTime - now - 60000) < 5000);
		Intent restart = shadowOf(retry.operation).getSavedIntent();
		assertEquals(BTDisconnect.class.getName(), restart.getComponent().getClassName());
		// After a second with nothing new there is still one attempt and one notification, so the
		// first attempt does not repeat on its own.
		Thread.sleep(1000);
		assertEquals(1, Constants.attemptCount);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Replaying the alarm's saved intent is the second attempt. It caches the retry as btRetry
		// and changes the notice to ask the user to save the spot by hand.
		Robolectric.buildService(BTDisconnect.class, restart).create();
		waitFor(() -> Constants.attemptCount == 2 && "btRetry".equals(prefs().getString("CACHE_ACTIVITY", "")));
		Notification second = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(context().getString(R.string.save_manually), second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		PendingIntent open = second.contentIntent;
		assertEquals(PinitAndNavigateActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(open).isActivityIntent());
	}

	@Test
	public void carConnectStartsBTConnectWhichClearsOnlyASpotSavedInBluetoothMode() throws Exception {
		// PARK_MODE Manual marks a spot saved by hand, and the first connect must leave it alone.
		// Only after the mode is switched to bluetooth does the next connect clear the spot.
		prefs().edit().putString("CAR_BT_ADDRESS", "00:11:22:aa:bb:cc").putString("LATILONGI", "48.1,11.5")
				.putString("PARKTIME", "09:15 AM Dec 16").putString("PARK_MODE", "Manual").commit();
		Intent started = acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
		assertEquals(BTConnect.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BTConnect.class, started).create();
		assertEquals("48.1,11.5", prefs().getString("LATILONGI", ""));

		prefs().edit().putString("PARK_MODE", "bluetooth").commit();
		Robolectric.buildService(BTConnect.class, acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR)).create();
		// The "?" defaults show that the keys are kept but emptied, not removed.
		assertEquals("", prefs().getString("LATILONGI", "?"));
		assertEquals("", prefs().getString("PARKTIME", "?"));
		posted("btconnected");
	}

	@Test
	public void btConnectWaitsForAFreshFixOffTheMainThread() throws Exception {
		fix(LocationManager.NETWORK_PROVIDER, 48.2, 11.5, 20f, System.currentTimeMillis() - 60000);
		// With only a minute-old network reading, the service is still running right after create.
		// The wait for a fresh reading therefore does not end inside onCreate. The record then
		// carries the new latitude 48.1, not the stale 48.2.
		BTConnect service = Robolectric.buildService(BTConnect.class).create().get();
		assertFalse(shadowOf(service).isStoppedBySelf());
		fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 20f);
		assertTrue(posted("btconnected").contains("\"lat\":48.1"));
	}

	@Test
	public void otherDevicesStartNothing() throws Exception {
		prefs().edit().putString("CAR_BT_ADDRESS", CAR).commit();
		// An address other than the stored car starts no service, on either connect or disconnect.
		assertNull(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "01:02:03:04:05:06"));
		assertNull(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "01:02:03:04:05:06"));
	}
}
