/*
 * Drives the main screen by touch and by button. Dragging the pin onto the base saves a location,
 * or offers a photo when no usable reading exists, and dragging it off deletes the spot. The where
 * button navigates, opens the photo or shows the distance. Each test stores its starting spot and
 * photo through launch(spot, photo) and feeds readings through the location shadows. It then
 * checks preferences, views, dialogs, started intents and log records, idling the main looper so
 * that posted work and background lookups can finish.
 */
package com.dalvavio.carfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: parking, the where button, the distance and deleting. */
public class MainScreenTest extends AppTestBase {
	/**
	 * The camera output URI the app is expected to request, and the value it then stores as
	 * CAR_PARK_IMAGE.
	 */
	private static final String PHOTO = "file:///mnt/sdcard/DCIM/CarParkLocation.png";

	private PinitAndNavigateActivity launch(String spot, String photo) {
		// Tests pass "" when no spot or photo is saved.
		returningUser().putString("LATILONGI", spot).putString("CAR_PARK_IMAGE", photo).commit();
		return launch();
	}

	private static void touch(View view, int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Presses on the pin, drags it by (dx, dy) and lets go. */
	private static void drag(DrawView drawView, int dx, int dy) {
		Pin pin = drawView.elements[1];
		// Pin coordinates are its bitmap's top-left corner, so the press lands 78 px right of it
		// and 78 px below it. The lift-off point is the press point moved by (dx, dy).
		int x = pin.getX() + 78, y = pin.getY() + 78;
		touch(drawView, MotionEvent.ACTION_DOWN, x, y);
		touch(drawView, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(drawView, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void dropOnBase(DrawView drawView) {
		// dy is measured from the pin's current y, so the touch always lifts 118 px below
		// PIN_Y_PARKED. For example, with y 100 and PIN_Y_PARKED 300, dy = 240, the press is at
		// 178 and the lift at 418.
		drag(drawView, 0, drawView.PIN_Y_PARKED + 40 - drawView.elements[1].getY());
	}

	private static void dragOffBase(DrawView drawView) {
		// 60 px straight up, which the tests expect to take a parked pin off the base.
		drag(drawView, 0, -60);
	}

	private static boolean baseIs(PinitAndNavigateActivity activity, int drawable) {
		// setBitMap decodes a new bitmap, so the base is matched by its pixels with sameAs and not
		// by reference.
		return activity.drawView.elements[0].getBitmap()
				.sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
	}

	/** Waits for the photo offer that follows a lookup with no usable fix. */
	private static AlertDialog photoOffer(Activity activity) throws InterruptedException {
		String title = activity.getString(R.string.no_gps_location);
		// Matching on the title skips other dialogs. An older photo offer would still match, so
		// tests reset the dialog shadow before the drop they check.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) throws InterruptedException {
		dialog.getButton(button).performClick();
		// Idles the main looper once so the work the click posted runs before the test goes on.
		waitFor(() -> true);
	}

	/** Waits for the lookup that the where button runs in the background to start an activity. */
	private static Intent started(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand back the intent. getNextStartedActivity
		// removes what it returns, so it is polled once per turn.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void pinDroppedOnTheBaseSavesAFreshGpsFix() throws Exception {
		PinitAndNavigateActivity activity = launch("", "");
		DrawView drawView = activity.drawView;
		// A drag that ends away from the base sends the pin back to its rest position.
		drag(drawView, 120, 200);
		assertEquals(drawView.PIN_X_REST, drawView.elements[1].getX());
		assertEquals(drawView.PIN_Y_REST, drawView.elements[1].getY());

		fix(LocationManager.NETWORK_PROVIDER, 50.0, 8.0, 30f);
		// Both providers have fresh readings. The value saved is the GPS one at 10 m, not the
		// network one at 30 m.
		fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 10f);
		dropOnBase(drawView);
		// The progress dialog is up while the lookup runs and gone once the spot is stored.
		assertTrue(activity.progress.isShowing());
		waitFor(() -> prefs().getString("LATILONGI", "").length() > 0);
		assertFalse(activity.progress.isShowing());
		assertEquals("48.1,11.5", prefs().getString("LATILONGI", ""));
		assertEquals("48.1,11.5", prefs().getString("PREV_LATILONGI", ""));
		assertEquals("Manual", prefs().getString("PARK_MODE", ""));
		assertEquals("Saved at " + prefs().getString("PARKTIME", "?"), activity.distanceText.getText().toString());
		assertEquals(View.VISIBLE, activity.whereButton.getVisibility());
		assertEquals(View.GONE, activity.hintText.getVisibility());
		assertEquals(drawView.PIN_Y_PARKED, drawView.elements[1].getY());
		assertTrue(baseIs(activity, R.drawable.baseparked));
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.saved_location), shadowOf(saved).getTitle());
		waitFor(() -> !saved.isShowing());
		assertTrue(posted("ManuallyParked").contains("\"loc\":\"48.1,11.5\""));
	}

	@Test
	public void withoutAGpsFixTheNetworkFixIsSaved() throws Exception {
		enable(LocationManager.GPS_PROVIDER);
		// GPS is on but has no reading, so the network reading is saved instead, written as
		// "50.0,8.0" from the doubles.
		fix(LocationManager.NETWORK_PROVIDER, 50.0, 8.0, 30f);
		PinitAndNavigateActivity activity = launch("", "");
		dropOnBase(activity.drawView);
		waitFor(() -> prefs().getString("LATILONGI", "").length() > 0);
		assertEquals("50.0,8.0", prefs().getString("LATILONGI", ""));
	}

	@Test
	public void aStaleOrCoarseFixIsNotSavedAndAPhotoIsOffered() throws Exception {
		float[] accuracies = { 15f, 500f };
		// Two rejected readings: one 15 m accurate but a minute old, and one fresh but 500 m
		// accurate.
		long[] ages = { 60000, 0 };
		for (int i = 0; i < 2; i++) {
			fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, accuracies[i], System.currentTimeMillis() - ages[i]);
			PinitAndNavigateActivity activity = launch("", "");
			// Reset after the launch so photoOffer sees only this drop's dialog and not the
			// previous round's offer.
			ShadowAlertDialog.reset();
			dropOnBase(activity.drawView);
			photoOffer(activity);
			assertEquals("", prefs().getString("LATILONGI", "?"));
		}
	}

	@Test
	public void withNoFixAPhotoTakenIsSavedAsTheParkingSpot() throws Exception {
		// No provider is enabled in this test, so the lookup finds nothing and a photo is offered.
		PinitAndNavigateActivity activity = launch("", "");
		dropOnBase(activity.drawView);
		click(photoOffer(activity), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(Uri.parse(PHOTO), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// The result carries no data. The photo is expected at the URI the request named, and that
		// URI is what gets stored, while LATILONGI stays empty.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(PHOTO, prefs().getString("CAR_PARK_IMAGE", ""));
		assertEquals("", prefs().getString("LATILONGI", "?"));
		assertTrue(prefs().getString("PARKTIME", "").length() > 0);
		assertEquals(View.VISIBLE, activity.whereButton.getVisibility());
		assertTrue(baseIs(activity, R.drawable.baseparked));
	}

	@Test
	public void declinedOrCancelledPhotoPutsThePinBackAtRest() throws Exception {
		PinitAndNavigateActivity activity = launch("", "");
		DrawView drawView = activity.drawView;
		dropOnBase(drawView);
		// Declining the offer starts no camera and returns the pin to rest. The second round
		// cancels inside the camera instead, with the same outcome and no image stored.
		click(photoOffer(activity), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(drawView.PIN_Y_REST, drawView.elements[1].getY());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		ShadowAlertDialog.reset();
		dropOnBase(drawView);
		click(photoOffer(activity), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals(drawView.PIN_Y_REST, drawView.elements[1].getY());
		assertEquals("", prefs().getString("CAR_PARK_IMAGE", ""));
	}

	@Test
	public void whereButtonNavigatesToTheSpotAndIgnoresASecondPressWithinThreeSeconds() throws Exception {
		// The current reading at 48.2 is only where the user stands; the navigation target must be
		// the saved spot at 48.1.
		fix(LocationManager.NETWORK_PROVIDER, 48.2, 11.5, 20f);
		PinitAndNavigateActivity activity = launch("48.1,11.5", "");
		activity.whereButton.performClick();
		Intent navigation = started(activity);
		assertEquals("google.navigation:ll=48.1,11.5&mode=w", navigation.getDataString());
		assertTrue(posted("Search").contains("\"act\":\"Search\""));

		// A second press within three seconds is dropped. The one-second sleep gives any lookup it
		// could have started time to run before the test checks that nothing started.
		activity.whereButton.performClick();
		Thread.sleep(1000);
		waitFor(() -> true);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void whereButtonWaitsForAFreshFixWithoutHoldingTheScreen() throws Exception {
		fix(LocationManager.NETWORK_PROVIDER, 48.2, 11.5, 20f, System.currentTimeMillis() - 60000);
		// The only reading is a minute old, so the press starts nothing at once and the click
		// returns without waiting. Navigation starts only once a fresh reading arrives.
		PinitAndNavigateActivity activity = launch("48.1,11.5", "");
		activity.whereButton.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		fix(LocationManager.NETWORK_PROVIDER, 48.2, 11.5, 20f);
		assertEquals("google.navigation:ll=48.1,11.5&mode=w", started(activity).getDataString());
	}

	@Test
	public void whereButtonOpensThePhotoWhenOnlyAPhotoIsSaved() {
		PinitAndNavigateActivity activity = launch("", PHOTO);
		activity.whereButton.performClick();
		// With a photo but no coordinates, the button opens the photo as an image instead of
		// navigating.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(PHOTO, view.getDataString());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void veryCloseToTheCarGivesTheDistanceInFeetOrInMetresForJapanese() throws Exception {
		String[] expected = { "Your car is only 10 feet away. Look around!", "車まであと 3 メートルです。周りを見てください。" };
		String[] qualifiers = { "en-rUS", "ja-rJP" };
		for (int i = 0; i < 2; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			// Cleared each round so the three-second guard does not drop the second round's press.
			PinitAndNavigateActivity.lastClickReceived = 0;
			ShadowAlertDialog.reset();
			// 0.00003° of latitude is about 3.3 m, at roughly 111 km per degree, or about 10.9 ft.
			// The texts show this as 10 feet and 3 metres. At this range a dialog appears instead
			// of navigation.
			fix(LocationManager.NETWORK_PROVIDER, 48.10003, 11.5, 5f);
			PinitAndNavigateActivity activity = launch("48.1,11.5", "");
			activity.whereButton.performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(expected[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void locationUpdatesShowFeetOrMetresUpTo500FeetThenMilesInTheUsaAndKilometresElsewhere()
			throws Exception {
		String[] qualifiers = { "en-rUS", "ja-rJP", "en-rUS", "en-rGB" };
		// 0.0003° is about 33 m or 109 ft, under 500 ft, so the text shows feet or metres. 0.01°
		// is about 1.11 km, shown as 0.69 miles for en-rUS and as kilometres for en-rGB.
		double[] latitudes = { 48.1003, 48.1003, 48.11, 48.11 };
		String[] expected = { "Your car is 109 feet away", "車まで 33 メートル", "Your car is 0.69 miles away",
				"Your car is 1.11 km away" };
		for (int i = 0; i < 4; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			enable(LocationManager.NETWORK_PROVIDER);
			PinitAndNavigateActivity activity = launch("48.1,11.5", "");
			// The launch's own sync shows a distance from the fix stored before; the new one comes after it
			awaitBackgroundTasks();
			fix(LocationManager.NETWORK_PROVIDER, latitudes[i], 11.5, 10f);
			String shown = expected[i];
			waitFor(() -> activity.distanceTimeText.getVisibility() == View.VISIBLE
					&& shown.equals(activity.distanceTimeText.getText().toString()));
		}
	}

	@Test
	public void parkedPinDraggedOffTheBaseAsksToDeleteTheLocation() throws Exception {
		// PARK_MODE and PARKTIME are set so the test can check that confirming the delete empties
		// them too.
		prefs().edit().putString("PARKTIME", "09:15 AM Dec 16").putString("PARK_MODE", "Manual").commit();
		PinitAndNavigateActivity activity = launch("48.1,11.5", "");
		DrawView drawView = activity.drawView;
		dragOffBase(drawView);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.delete_location), shadowOf(delete).getTitle());
		// Cancelling puts the pin back on the base and keeps the spot.
		click(delete, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(drawView.PIN_Y_PARKED, drawView.elements[1].getY());
		assertEquals("48.1,11.5", prefs().getString("LATILONGI", ""));

		dragOffBase(drawView);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming empties all four keys rather than removing them, as the "?" defaults show. It
		// also returns the pin, base and texts to the unparked state.
		for (String key : new String[] { "LATILONGI", "PARKTIME", "CAR_PARK_IMAGE", "PARK_MODE" }) {
			assertEquals(key, "", prefs().getString(key, "?"));
		}
		assertEquals(drawView.PIN_Y_REST, drawView.elements[1].getY());
		assertTrue(baseIs(activity, R.drawable.base));
		assertEquals(View.VISIBLE, activity.hintText.getVisibility());
		assertEquals(View.GONE, activity.whereButton.getVisibility());
		assertEquals(View.GONE, activity.distanceText.getVisibility());
		posted("ParkingRemoved");
	}

	@Test
	public void deletingASavedPhotoRemovesItsFile() throws Exception {
		File photo = new File("/mnt/sdcard/DCIM", "CarParkLocation.png");
		// The parent of DCIM, deleted at the end together with the folders this test makes. mkdirs
		// must return true, so DCIM did not exist before the test.
		File created = photo.getParentFile().getParentFile();
		assertTrue(photo.getParentFile().mkdirs());
		try {
			assertTrue(photo.createNewFile());
			PinitAndNavigateActivity activity = launch("", PHOTO);
			dragOffBase(activity.drawView);
			AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.delete_image), shadowOf(delete).getTitle());
			click(delete, DialogInterface.BUTTON_POSITIVE);
			// Deleting a spot that has only a photo removes the image file as well as the stored
			// URI.
			assertFalse(photo.exists());
			assertEquals("", prefs().getString("CAR_PARK_IMAGE", "?"));
		} finally {
			// Runs even when an assertion fails. File.delete removes a directory only when it is
			// empty, so the file goes first and the folders after it.
			photo.delete();
			photo.getParentFile().delete();
			created.delete();
		}
	}
}
