package com.dalvavio.carfinder;

import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the log posts, with their offline cache. */
public class LogCacheTest extends AppTestBase {

	@Test
	public void failedPostsFillSlotOneThenTwoAndTheNextAcceptedPostResendsAndFreesThem() throws Exception {
		fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 20f);
		server.stop();
		Robolectric.buildService(BTConnect.class).create();
		assertEquals("48.1,11.5", prefs().getString("CACHE_LOCATION", ""));
		assertEquals("btconnected", prefs().getString("CACHE_ACTIVITY", ""));
		assertEquals("", prefs().getString("CACHE_LOCATION2", ""));
		Robolectric.buildService(BTConnect.class).create();
		assertEquals("48.1,11.5", prefs().getString("CACHE_LOCATION2", ""));

		server.start();
		Robolectric.buildService(BTConnect.class).create();
		assertEquals("", prefs().getString("CACHE_LOCATION", ""));
		assertEquals("", prefs().getString("CACHE_LOCATION2", ""));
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
		waitFor(() -> prefs().getString("CACHE_LOCATION", "?").isEmpty() && server.records().size() == 2);
	}
}
