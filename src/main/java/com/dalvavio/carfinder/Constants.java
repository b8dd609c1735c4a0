package com.dalvavio.carfinder;

public class Constants {
	
	/* Represents whether the parking activity is running in the foreground or not.
	 */
	public static boolean isActivityRunningInForeground = false;
	public static boolean isServiceRunningInBackground = false;
	/**
	 * Failed fix count. Above 1, BTDisconnect posts records as btRetry.
	 */
	public static int attemptCount=0;


}
