/*
 * Stops and restarts the log server around BTConnect and BTDisconnect runs to check the offline
 * cache in the preferences. A failed post fills CACHE_LOCATION and CACHE_ACTIVITY, and a second
 * failure fills the slot ending in 2. The next post the server accepts also resends what is cached
 * and empties both slots.
 */
package com.dalvavio.carfinder;

import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log posts, with their offline cache. */
public class LogCacheTest extends AppTestBase {

	/** Runs BTConnect until it stops itself once its post is done. */
	private static void btConnect() throws InterruptedException {
		BTConnect service = Robolectric.buildService(BTConnect.class).create().get();
		// The service stops itself once its post has ended, whether it was accepted or not, so
		// this wait covers the failure path too.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void failedPostsFillSlotOneThenTwoAndTheNextAcceptedPostResendsAndFreesThem() throws Exception {
		fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 20f);
		server.stop();
		btConnect();
		assertEquals("48.1,11.5", prefs().getString("CACHE_LOCATION", ""));
		assertEquals("btconnected", prefs().getString("CACHE_ACTIVITY", ""));
		assertEquals("", prefs().getString("CACHE_LOCATION2", ""));
		btConnect();
		assertEquals("48.1,11.5", prefs().getString("CACHE_LOCATION2", ""));

		server.start();
		btConnect();
		assertEquals("", prefs().getString("CACHE_LOCATION", ""));
		assertEquals("", prefs().getString("CACHE_LOCATION2", ""));
		// Three records: the two cached posts resent plus the accepted one, all from the same
		// reading.
		assertEquals(3, server.records().size());
		for (String record : server.records()) {
			assertTrue(record, record.contains("\"act\":\"btconnected\"") && record.contains("\"lat\":48.1"));
		}
	}

	@Test
	public void btDisconnectCachesAFailedPostAndResendsItAfterTheNextAcceptedOne() throws Exception {
		fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 10f);
		server.stop();
		Robolectric.buildService(BTDisconnect.class).create();
		waitFor(() -> "btloss".equals(prefs().getString("CACHE_ACTIVITY", "")));
		assertEquals("48.1,11.5", prefs().getString("CACHE_LOCATION", ""));

		server.start();
		Robolectric.buildService(BTDisconnect.class).create();
		// Two records: the new post and the resent btloss.
		waitFor(() -> prefs().getString("CACHE_LOCATION", "?").isEmpty() && server.records().size() == 2);
	}
}
