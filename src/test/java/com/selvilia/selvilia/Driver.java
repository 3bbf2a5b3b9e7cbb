/*
 * Helpers shared by the Robolectric tests, which call writeStamp and prepare first, then start.
 * writeStamp draws a synthetic photograph of a holed stamp on a black reference card and saves it
 * at cameraFile. prepare stores what a first run leaves in the preferences. start and click both
 * end in await, which runs the main looper until the progress view is gone; the other helpers read
 * views, the result bitmap and fragment dialogs for the checks.
 */
package com.selvilia.selvilia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: the picture the camera would leave, preferences, the app's start and waiting for
 * its analysis.
 */
class Driver {

	/** The reference size in mm that gives the picture below 10 pixels a millimetre. */
	static final float REFERENCE_WIDTH = 26f;
	/**
	 * With the default picture the card spans 300 pixels down, so 30 mm there also gives 10 pixels
	 * a millimetre.
	 */
	static final float REFERENCE_HEIGHT = 30f;

	/**
	 * The application's default preferences: the store that prepare writes and that the tests read
	 * back through PreferencesFragment.
	 */
	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Where MainActivity has the camera leave its picture. */
	static File cameraFile() {
		return new File(Environment.getExternalStorageDirectory(), "Selvilia/Selvilia.jpg");
	}

	/**
	 * White paper with a black reference card of 260 x 300 pixels, and on it a white stamp whose
	 * edges have a hole every pitch pixels.
	 */
	static void writeStamp(File file, int pitch, boolean whiteEdges) throws Exception {
		// Example: 300 x 340 pixels with frame 20 put the card from 20 to 280 across and 20 to 320
		// down, which is 260 x 300 pixels, and the stamp from 60 to 240 across and 60 to 280 down.
		writeStamp(file, 300, 340, 20, pitch, pitch, whiteEdges);
	}

	/**
	 * A picture of width x height pixels: white paper, a black reference card frame pixels in from
	 * its edges, and on the card, 2 x frame pixels in from its sides, a white stamp with a hole
	 * every pitchAcross pixels along its top and bottom and every pitchDown pixels down its sides.
	 */
	static void writeStamp(File file, int width, int height, int frame, int pitchAcross, int pitchDown,
			boolean whiteEdges) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// With whiteEdges false the paper is as black as the card, so the card's outline does not
		// show.
		canvas.drawColor(whiteEdges ? Color.WHITE : Color.BLACK);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(frame, frame, width - frame, height - frame, paint);
		paint.setColor(Color.WHITE);
		// Three frames from the picture's edges is two frames inside the card.
		int left = 3 * frame, top = 3 * frame, right = width - 3 * frame, bottom = height - 3 * frame;
		canvas.drawRect(left, top, right, bottom, paint);
		paint.setColor(Color.BLACK);
		// Without anti-aliasing the holes are pure black on white, with no grey edge pixels before
		// the JPEG compression.
		paint.setAntiAlias(false);
		// Each hole is centred on the stamp's edge line, half on the card, with a radius of a
		// quarter pitch. Example: pitch 20, left 60 and right 240 give x = 70, 90 … 230, nine
		// holes 10 pixels wide along the top and along the bottom.
		for (int x = left + pitchAcross / 2; x < right; x += pitchAcross) {
			canvas.drawCircle(x, top, pitchAcross / 4f, paint);
			canvas.drawCircle(x, bottom, pitchAcross / 4f, paint);
		}
		// Down the sides, top 60 and bottom 280 give y = 70 … 270, eleven holes on each side.
		for (int y = top + pitchDown / 2; y < bottom; y += pitchDown) {
			canvas.drawCircle(left, y, pitchDown / 4f, paint);
			canvas.drawCircle(right, y, pitchDown / 4f, paint);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** Accepts the disclaimer and sets the reference size, as a user would first do. */
	static void prepare(float width, float height) {
		// commit writes synchronously, so the values are stored before start creates the activity.
		preferences().edit().putBoolean("disclaimer_accepted", true)
				.putFloat("reference_width", width).putFloat("reference_height", height).commit();
	}

	static ActivityController<MainActivity> start() {
		// setup takes the activity through create, start and resume; await then waits for any
		// analysis that this began.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		await(controller.get());
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view and waits for the analysis that the click may start. */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		await(activity);
	}

	static String text(Activity activity, int id) {
		// No-break spaces become plain spaces, so expected texts can be written with ordinary
		// ones.
		return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
	}

	/** The picture that the result view shows. */
	static Bitmap result(Activity activity) {
		// The result view must hold a BitmapDrawable, or the cast fails.
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.result)).getDrawable()).getBitmap();
	}

	/** The dialog of a fragment that the activity shows under that tag, or null. */
	static AlertDialog fragmentDialog(Activity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the queued work, so the dialog's response to the click has happened before the
		// caller asserts.
		idle();
	}

	/** Runs the main looper until the analysis that is running, if any, has ended. */
	static void await(Activity activity) {
		View progress = activity.findViewById(R.id.progress);
		// Up to 30 seconds, for a slow machine.
		for (int i = 0; i < 6000; i++) {
			idle();
			// Each round runs the queued main-looper work first; if the progress view is already
			// gone, the first round returns.
			if (progress.getVisibility() == View.GONE) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt becomes an unchecked exception, so the helpers need no throws
				// clause.
				throw new RuntimeException(e);
			}
		}
		// Reached only when the progress view stayed visible through every round.
		throw new AssertionError("The analysis did not end");
	}
}
