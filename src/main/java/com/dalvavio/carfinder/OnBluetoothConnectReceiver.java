/*
 * Reacts to Bluetooth link broadcasts by comparing the device's address, ignoring case, with the
 * car address saved under "CAR_BT_ADDRESS" in the "myPrefs" preferences. When that car
 * disconnects, it clears BTDisconnect's notification flag and then starts the BTDisconnect
 * service. When it connects, it starts BTConnect. Other devices and other actions are ignored.
 */
package com.dalvavio.carfinder;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class OnBluetoothConnectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		String connectedcarBTAddress = prefs.getString("CAR_BT_ADDRESS", "");
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
        	if(device.getAddress().equalsIgnoreCase(connectedcarBTAddress)) {
        		// Set this to false, when the bluetooth is disconnected so that we will notify once again
        		BTDisconnect.notificationSentAlready = false;
        		// The flag is cleared before the service starts, so the service sees it already
        		// reset.
        		Intent serviceIntent = new Intent(context, BTDisconnect.class); 
        		context.startService(serviceIntent);
        	}
        } else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
           	if(device.getAddress().equalsIgnoreCase(connectedcarBTAddress)) {
        		Intent serviceIntent = new Intent(context, BTConnect.class); 
        		context.startService(serviceIntent);
           	} else {
           		System.out.println("Not our bluetooth device. Ignoring..");
           	}
        }
	}
}
