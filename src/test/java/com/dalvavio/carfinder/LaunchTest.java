/*
 * Launches the main screen with different stored launch counts and dialog choices. It checks what
 * the first-use and rating dialogs, the log records and the screen's views show. The dialog
 * shadows keep the latest dialog across launches, so they are reset before any launch whose
 * dialogs are checked.
 */
package com.dalvavio.carfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launching the app: its first-use and rating dialogs, and the screen it shows. */
public class LaunchTest extends AppTestBase {

	@Test
	public void firstLaunchShowsRestingPinAndFirstUseDialogUntilItsBoxIsChecked() throws Exception {
		// As on a platform that refuses world-readable preferences to apps that target it
		context().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// A first launch is expected to post both Installed, which carries the OS build, and
		// Launched. It should also leave the pin at rest with only the hint shown.
		PinitAndNavigateActivity activity = launch();
		assertTrue(posted("Installed").contains("\"osBuild\""));
		posted("Launched");
		assertEquals(1, prefs().getInt("LAUNCH_COUNT", 0));
		assertEquals(View.VISIBLE, activity.hintText.getVisibility());
		assertEquals(View.GONE, activity.whereButton.getVisibility());
		assertEquals(View.GONE, activity.distanceText.getVisibility());
		assertEquals(activity.drawView.PIN_Y_REST, activity.drawView.elements[1].getY());

		AlertDialog firstUse = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.first_time_use), shadowOf(firstUse).getMessage());
		// Confirming without ticking the skip box leaves the reminder on, so the next launch shows
		// the dialog again.
		firstUse.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("notchecked", prefs().getString("DO_NOT_REMIND_BOX", "notchecked"));

		ShadowAlertDialog.reset();
		launch();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) again.findViewById(R.id.skip)).setChecked(true);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("checked", prefs().getString("DO_NOT_REMIND_BOX", ""));

		ShadowDialog.reset();
		launch();
		// Every dialog shown on this launch is checked, and none may carry the first-use message.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertNotEquals(activity.getString(R.string.first_time_use), shadowOf((AlertDialog) shown).getMessage());
		}
	}

	@Test
	public void thirdLaunchAsksForARatingOnceAndTheCountStopsAtFour() throws Exception {
		// Starting from 2, this launch is the third. The count goes from 2 to 3 with the rating
		// prompt, then to 4, then stays at 4 on the following launch.
		prefs().edit().putString("DO_NOT_REMIND_BOX", "checked").putInt("LAUNCH_COUNT", 2).commit();
		PinitAndNavigateActivity activity = launch();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.rateme), shadowOf(rate).getMessage());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		Intent market = shadowOf(activity).getNextStartedActivity();
		// OK on the rating prompt opens the app's store listing, found by its package name.
		assertEquals("market://details?id=com.dalvavio.carfinder", market.getDataString());

		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		assertEquals(4, prefs().getInt("LAUNCH_COUNT", 0));
	}

	@Test
	public void savedSpotShowsItsTimeTheWhereButtonAndThePinOnTheBase() throws Exception {
		// With a spot and a time saved, the time line reads "Saved at " followed by PARKTIME
		// exactly as stored.
		returningUser().putString("LATILONGI", "48.1,11.5").putString("PARKTIME", "09:15 AM Dec 16").commit();
		PinitAndNavigateActivity activity = launch();
		assertEquals("Saved at 09:15 AM Dec 16", activity.distanceText.getText().toString());
		assertEquals(View.VISIBLE, activity.whereButton.getVisibility());
		assertEquals(View.GONE, activity.hintText.getVisibility());
		assertEquals(activity.drawView.PIN_Y_PARKED, activity.drawView.elements[1].getY());
	}
}
