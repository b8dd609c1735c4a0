package com.dalvavio.carfinder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Set;

/**
 * Lists car Bluetooth devices. Choosing a paired one returns its address and name with RESULT_OK.
 * Every other exit leaves RESULT_CANCELED.
 */
public class SelectYourCarActivity extends Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	// Member fields
	private BluetoothAdapter mBtAdapter;
	/**
	 * Each display adapter has a parallel adapter holding "name\naddress". Entries are added in
	 * the same order, so a clicked position indexes both. Keep additions paired.
	 */
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mPairedDevicesWithMacAddress;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesWithMacAddress;
	private String buy = "http://store.example/carfinder/buy";
	private boolean empty;
	private String connectedcarBTAddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The window feature has to be requested before setContentView.
		setContentView(R.layout.device_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set up the "Buy head unit" button
		Button buyButton = (Button) findViewById(R.id.button_buyheadunit);
		// Each click logs and dispatches a page view, then opens BrowserActivity with the buy link
		// under the "link" extra.
		buyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Open the buy page for a car head unit
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		        tracker.startNewSession("YOUR_ANALYTICS_ID", getApplicationContext());
		        tracker.trackPageView("carfinder/Buy");
		        tracker.dispatch();
				Intent browserIntent = new Intent(SelectYourCarActivity.this, BrowserActivity.class);
				browserIntent.putExtra("link", buy);
				startActivity(browserIntent);
			}
		});

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);
		mPairedDevicesWithMacAddress = new ArrayAdapter<String>(this,
				R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);
		mNewDevicesWithMacAddress = new ArrayAdapter<String>(this,
				R.layout.device_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);


		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both discovery actions are routed to the same mReceiver.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// Stays true unless some paired device passes the class filter, and the saved car counts
		// too.
		empty = true;
		
		SharedPreferences prefs;
		prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		// bluetooth address of the car saved earlier
		connectedcarBTAddress = prefs.getString("CAR_BT_ADDRESS", "");

		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			// A device whose lookup throws (one with no Bluetooth class) is skipped, and the
			// paired devices after it are still listed.
			for (BluetoothDevice device : pairedDevices) {
				try {
					// only car audio style device classes are listed
					int deviceClass = device.getBluetoothClass().getDeviceClass();
					// Only these three class values are accepted. Discovery below accepts only
					// hands-free devices.
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
							|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
							|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
						// The saved car goes into the connected_device text, not the list, so it
						// cannot be picked again.
						if(connectedcarBTAddress.equalsIgnoreCase(device.getAddress())) {
							// Add the connected car's bluetooth address to the top
							TextView tv = (TextView)findViewById(R.id.connected_device);
							tv.setText(device.getName());
						} else {
							// For other car bluetooth devices
							mPairedDevicesArrayAdapter.add(device.getName());
							mPairedDevicesWithMacAddress.add(device.getName() + "\n" + device.getAddress());
						}
						empty = false;
					}
				} catch (Exception e) {
					System.out.println("Exception caught while working on paired bluetooth devices");
				}
			}

		}

		if (!empty) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			findViewById(R.id.no_devices).setVisibility(View.GONE);
		}

		doDiscovery();

	}

	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();

			// Entries end in "\n" plus the 17-character address. For example,
			// "Car\n00:11:22:AA:BB:CC" has length 21, giving address "00:11:22:AA:BB:CC" and name
			// "Car", since the extra character dropped is "\n".
			String info = mPairedDevicesWithMacAddress.getItem(position);
			String address = info.substring(info.length() - 17);
			String name = info.substring(0, info.length() - 18);

			// Create the result Intent and include the MAC address
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			intent.putExtra(EXTRA_DEVICE_NAME, name);

			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mNewDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Open the phone's bluetooth settings window
			mBtAdapter.cancelDiscovery();
			String info = mNewDevicesWithMacAddress.getItem(position);
			String address = info.substring(info.length() - 17);
			String name = info.substring(0, info.length() - 18);
			// New devices are not returned. The user is sent to system Bluetooth settings to pair
			// instead.
			Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(i);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister broadcast listeners; onResume registers them again
		this.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		CharSequence refresh = getString(R.string.refreshing);
		setTitle(refresh);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// A running scan is cancelled before startDiscovery so that a fresh one begins.
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
		// Clears old results so a repeated discovery does not duplicate entries.
		mNewDevicesArrayAdapter.clear();
		mNewDevicesWithMacAddress.clear();
		findViewById(R.id.title_new_devices).setVisibility(View.GONE);
		if (empty) {
			findViewById(R.id.no_devices).setVisibility(View.VISIBLE);
		}
	}

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been listed
				// already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					int deviceClass = device.getBluetoothClass().getDeviceClass();
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
						// A device whose name is not known yet is listed by its address.
						mNewDevicesArrayAdapter.add(device.getName() != null ? device.getName()
								: device.getAddress());
						mNewDevicesWithMacAddress.add(device.getName() + "\n"
								+ device.getAddress());
						findViewById(R.id.title_new_devices).setVisibility(
									View.VISIBLE);
						// The first accepted new device hides the "no devices" text.
						findViewById(R.id.no_devices).setVisibility(
									View.GONE);
					}
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				try {
				setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				System.out.println("Exception while returning from I don't have vehicle bluetooth");
			}
				String selectCar = getString(R.string.select_your_car);
				setTitle(selectCar);

			}
		}
	};
}
