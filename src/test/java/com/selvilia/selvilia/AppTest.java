/*
 * Launches the app as the launcher would and checks the first-run path: the catalogue database
 * exists, and the disclaimer waits for an answer.
 */
package com.selvilia.selvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private ActivityController<MainActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent must name MainActivity, so the manifest's launcher entry is tested
		// too.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume, so everything that runs at
		// start has already run.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void startsWithTheDisclaimerUntilAcceptedAndCreatesTheCatalogue() {
		ActivityController<MainActivity> controller = launch();

		// Starting the app creates varieties.db, so the catalogue is built on first launch.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("varieties.db").exists());
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		assertEquals(controller.get().getString(R.string.disclaimer_title), shadowOf(disclaimer).getTitle());

		Driver.press(disclaimer, DialogInterface.BUTTON_POSITIVE);
		assertFalse(disclaimer.isShowing());
		// Cleared so the null check below sees only dialogs shown after resuming; the stored
		// acceptance keeps the disclaimer away.
		ShadowAlertDialog.reset();
		controller.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void rejectingTheDisclaimerClosesTheApp() {
		ActivityController<MainActivity> controller = launch();

		Driver.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		// Reject finishes the activity rather than just closing the dialog.
		assertTrue(controller.get().isFinishing());
	}
}
