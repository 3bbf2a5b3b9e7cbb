/*
 * Robolectric tests of the picture analysis. Each test writes a synthetic stamp into the camera
 * file through Driver, sets a reference size, starts MainActivity and waits for its result. The
 * tests then read the perforation and reference texts, the painted result bitmap and the latest
 * alert dialog, and they drive the adjustment buttons, sharing and dragging as a user would. A
 * null from ShadowAlertDialog.getLatestAlertDialog is how a test proves that no error appeared.
 */
package com.selvilia.selvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

	/**
	 * Shared setup for a picture that analyses cleanly: hole spacing 20 with the flag true, where
	 * the edge-error test passes false, and the standard reference size.
	 */
	private MainActivity analysed() throws Exception {
		Driver.writeStamp(Driver.cameraFile(), 20, true);
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		return Driver.start().get();
	}

	@Test
	public void measuresTheGaugeOfTheCameraPicture() throws Exception {
		MainActivity activity = analysed();

		// A hole every 20 pixels, at 10 pixels a millimetre, is 10 holes in 20 mm on every side.
		assertTrue(Driver.text(activity, R.id.stamp_perforation).startsWith("Perforation 10\n10.0"));
		// The prepared REFERENCE_WIDTH and REFERENCE_HEIGHT come back as this 26 × 30 mm text.
		assertEquals("Reference 26 × 30 mm.", Driver.text(activity, R.id.black_reference));
		assertTrue(Driver.text(activity, R.id.stamp_reference).startsWith("Stamp 1"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stamp_perforation).getVisibility());
		// The frame and the perforation strips are painted red over the picture.
		Bitmap result = Driver.result(activity);
		// Only exact Color.RED pixels are counted; more than 100 shows only that something was
		// painted, not where.
		int red = 0;
		for (int x = 0; x < result.getWidth(); x++)
			for (int y = 0; y < result.getHeight(); y++)
				if (result.getPixel(x, y) == Color.RED)
					red++;
		assertTrue(red > 100);
		// No dialog of any kind appeared, so the analysis raised no error.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Every analysis error checked here is a PICTURE error whose message starts with the given
	 * string, and after one the perforation text stays hidden.
	 */
	private static void assertError(MainActivity activity, int message) {
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(Subject.PICTURE.getTitle(), shadowOf(error).getTitle());
		// The hint follows the message after a space.
		assertTrue(shadowOf(error).getMessage().toString().startsWith(activity.getString(message) + " Lay the stamp"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.stamp_perforation).getVisibility());
	}

	@Test
	public void picturesWithoutWhiteEdgesOrAStampGiveTheirErrors() throws Exception {
		Driver.writeStamp(Driver.cameraFile(), 20, false);
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		ActivityController<MainActivity> controller = Driver.start();
		assertError(controller.get(), R.string.error_picture_edges_not_white);

		// A black card with nothing on it.
		Bitmap card = Bitmap.createBitmap(300, 340, Bitmap.Config.ARGB_8888);
		card.eraseColor(Color.WHITE);
		new Canvas(card).drawRect(20, 20, 280, 320, new Paint());
		try (FileOutputStream out = new FileOutputStream(Driver.cameraFile())) {
			card.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Pausing and resuming makes the activity analyse the rewritten camera file; await waits
		// for that result before the check.
		controller.pause().resume();
		Driver.await(controller.get());
		assertError(controller.get(), R.string.error_stamp_not_found);
	}

	@Test
	public void withoutAReferenceSizeTheAnalysisOffersThePreferences() throws Exception {
		Driver.writeStamp(Driver.cameraFile(), 20, true);
		// A zero reference size leaves the gauge unknown but still shows the text, and the
		// REFERENCE error offers the preferences on its negative button.
		Driver.prepare(0f, 0f);
		MainActivity activity = Driver.start().get();

		assertEquals("Perforation Unknown", Driver.text(activity, R.id.stamp_perforation));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stamp_perforation).getVisibility());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Subject.REFERENCE.getTitle(), shadowOf(error).getTitle());
		assertEquals("Open Preferences", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Pressing that button opens the fragment dialog tagged "preferences".
		Driver.press(error, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Driver.fragmentDialog(activity, "preferences").isShowing());
	}

	@Test
	public void eachAdjustmentAnalysesAgainAndSurvivesRecreation() throws Exception {
		ActivityController<MainActivity> controller;
		Driver.writeStamp(Driver.cameraFile(), 20, true);
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		controller = Driver.start();
		MainActivity activity = controller.get();
		Bitmap original = Driver.result(activity);

		// Opposite steps cancel, so each click changes the picture from the one before it.
		int[] adjustments = { R.id.rotate_left, R.id.rotate_right, R.id.tilt_top, R.id.tilt_bottom,
				R.id.tilt_left, R.id.tilt_right, R.id.tilt_upper_left, R.id.tilt_lower_right,
				R.id.tilt_upper_right, R.id.tilt_lower_left, R.id.grid, R.id.rotate_right, R.id.tilt_top };
		Bitmap previous = original;
		for (int adjustment : adjustments) {
			Driver.click(activity, adjustment);
			Bitmap adjusted = Driver.result(activity);
			// sameAs compares pixels, so every step must really change the painted picture.
			assertFalse(adjusted.sameAs(previous));
			// Each analysis again reads the gauge, with no error and the adjustments still offered.
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.stamp_perforation).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.rotate_left).getVisibility());
			assertTrue(Driver.text(activity, R.id.stamp_perforation).startsWith("Perforation 10"));
			previous = adjusted;
		}

		// Recreation rebuilds the activity; the result must still equal the last adjusted picture,
		// so the adjustments outlive it.
		controller.recreate();
		activity = controller.get();
		Driver.await(activity);
		assertTrue(Driver.result(activity).sameAs(previous));

		// Revert drops every adjustment at once and returns to the first analysis.
		Driver.click(activity, R.id.revert);
		assertTrue(Driver.result(activity).sameAs(original));
	}

	/**
	 * The qualifiers give a 411 × 731 dp screen at xhdpi, for this test only.
	 */
	@Test
	@Config(qualifiers = "w411dp-h731dp-xhdpi")
	public void aPictureLargerThanAPhoneScreenIsScaledAndGaugedOnEverySide() throws Exception {
		// A card of 560 x 720 pixels set as 28 x 36 mm: a hole every 40 pixels across and every
		// 32 pixels down is 10 x 12½. A side misread shows as a third value or as Unrealistic.
		Driver.writeStamp(Driver.cameraFile(), 640, 800, 40, 40, 32, true);
		Driver.prepare(28f, 36f);
		MainActivity activity = Driver.start().get();

		assertTrue(Driver.text(activity, R.id.stamp_perforation).startsWith("Perforation 10 × 12½\n"));
	}

	@Test
	public void shareWritesTheScreenAndOpensTheChooser() throws Exception {
		MainActivity activity = analysed();
		File shared = new File(Environment.getExternalStorageDirectory(), "Selvilia/SelviliaResult.jpg");

		Driver.click(activity, R.id.share);

		assertTrue(shared.length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals("file://" + shared.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void aTextIsDraggedWithinThePictureArea() throws Exception {
		MainActivity activity = analysed();
		View text = activity.findViewById(R.id.stamp_perforation);

		// Down at (10, 10) and then a move to (110, 60) shift the margins by the 100 and 50 pixels
		// travelled.
		touch(text, MotionEvent.ACTION_DOWN, 10, 10);
		touch(text, MotionEvent.ACTION_MOVE, 110, 60);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) text.getLayoutParams();
		assertEquals(100, layout.leftMargin);
		assertEquals(50, layout.topMargin);

		// A far move is clamped: left to the window width minus the text width, and top to the
		// tilt_top view's top margin minus the text height, so the text stays above that control.
		touch(text, MotionEvent.ACTION_MOVE, 5000, 5000);
		layout = (RelativeLayout.LayoutParams) text.getLayoutParams();
		View picture = activity.findViewById(R.id.tilt_top);
		assertEquals(activity.getWindow().getDecorView().getWidth() - text.getWidth(), layout.leftMargin);
		assertEquals(((RelativeLayout.LayoutParams) picture.getLayoutParams()).topMargin - text.getHeight(), layout.topMargin);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are the same and the meta state is 0; only the action and
		// the position matter.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		assertNotNull(event);
		view.dispatchTouchEvent(event);
		// recycle returns the event to Android's pool once it has been dispatched.
		event.recycle();
	}
}
