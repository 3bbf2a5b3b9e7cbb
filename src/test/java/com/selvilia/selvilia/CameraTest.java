/*
 * Robolectric tests of CameraActivity as MainActivity's capture button starts it. Each test takes
 * the started intent, builds the camera activity from it, fires surfaceChanged by hand and hands
 * the result back to MainActivity. The tests cover the preview and picture sizes, zoom and torch
 * saved in preferences, capture to a file, cancelling, the one-time autofocus notice, and the
 * errors from a failed save, a busy camera and a missing one, including the email report.
 */
package com.selvilia.selvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * Set by camera() and used by returnToMain, so camera() must run first in each test.
	 */
	private MainActivity main;

	/**
	 * The intent MainActivity asked for, passed back with the result so that the result can be
	 * matched to the request.
	 */
	private Intent requested;

	/** The camera as MainActivity's camera button starts it, with its surface made. */
	private CameraActivity camera(String path) {
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		main = Driver.start().get();
		main.findViewById(R.id.capture).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		requested = started.intent;
		// A copy, so the jpgCamera extra does not change the requested intent that is handed back
		// later.
		Intent intent = new Intent(requested);
		if (path != null)
			intent.putExtra("jpgCamera", path);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// Robolectric makes no real surface, and the camera is configured when the surface reports
		// its size, so the helper fires that before returning.
		surfaceChanged(camera);
		return camera;
	}

	private static void surfaceChanged(CameraActivity activity) {
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surface_preview);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 0, 320, 470);
		// idle runs the tasks that the callbacks posted on the main looper.
		Driver.idle();
	}

	private static Camera device(CameraActivity activity) {
		// Reads the activity's private field named camera by reflection.
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** Hands the camera's result back to MainActivity, as Android does. */
	private void returnToMain(CameraActivity camera) {
		assertTrue(camera.isFinishing());
		// receiveResult delivers the code and the intent to MainActivity's onActivityResult, as
		// the system would; await waits for the new analysis.
		shadowOf(main).receiveResult(requested, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		Driver.await(main);
	}

	@Test
	public void previewsZoomsLightsAndCapturesToTheGivenPath() throws Exception {
		// Declaring flash support lets the flash button switch on the torch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraActivity activity = camera(null);
		Camera device = device(activity);
		Camera.Parameters parameters = device.getParameters();

		assertTrue(shadowOf(device).isPreviewing());
		// The screen is 320 x 470: the tallest preview that fits, and the tallest picture within twice that.
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(800, parameters.getPictureSize().width);

		// Zoom is turned on with a maximum of 3: in, in and out leave level 1, which is also saved
		// under "zoom".
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "3");
		activity.findViewById(R.id.zoom_in).performClick();
		activity.findViewById(R.id.zoom_in).performClick();
		activity.findViewById(R.id.zoom_out).performClick();
		assertEquals(1, device.getParameters().getZoom());
		assertEquals(1, Driver.preferences().getInt("zoom", 0));
		activity.findViewById(R.id.flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
		assertTrue(Driver.preferences().getBoolean("flash", false));
		// A camera opened anew gets the remembered zoom and torch.
		parameters.setZoom(0);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		surfaceChanged(activity);
		assertEquals(1, device.getParameters().getZoom());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());

		activity.findViewById(R.id.capture).performClick();
		// A successful autofocus callback lets the capture go on; idle then runs the save and the
		// finish.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		Driver.idle();
		File picture = Driver.cameraFile();
		assertTrue(picture.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Robolectric's camera hands over an empty picture; a real one hands over the stamp.
		Driver.writeStamp(picture, 20, true);
		returnToMain(activity);
		assertTrue(Driver.text(main, R.id.stamp_perforation).startsWith("Perforation 10\n"));
	}

	@Test
	public void closeAndBackReturnCancelled() {
		CameraActivity activity = camera(null);
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// A fresh activity built from the same intent, so back is tested separately from close.
		activity = Robolectric.buildActivity(CameraActivity.class, activity.getIntent()).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// A plain cancel carries a result intent but no error extra.
		assertNull(shadowOf(activity).getResultIntent().getSerializableExtra("error"));
	}

	@Test
	public void withoutAutofocusTheNoticeShowsOnce() {
		CameraActivity activity = camera(null);
		// With only FIXED focus the camera lacks autofocus, which triggers the notice on the next
		// surfaceChanged.
		shadowOf(device(activity).getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);

		surfaceChanged(activity);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(activity.getString(R.string.autofocus_title), shadowOf(notice).getTitle());

		ShadowAlertDialog.reset();
		// The autofocus_shown flag stored by the first notice keeps the second setup silent.
		surfaceChanged(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCameraErrorIsShownAndCanBeEmailed() {
		// A path in a folder that does not exist makes the save fail, so the result is cancelled
		// with a CAMERA error.
		CameraActivity activity = camera("/missing/folder/picture.jpg");
		Camera device = device(activity);
		activity.findViewById(R.id.capture).performClick();
		shadowOf(device).invokeAutoFocusCallback(true, device);
		Driver.idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		returnToMain(activity);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Subject.CAMERA.getTitle(), shadowOf(error).getTitle());
		assertTrue(shadowOf(error).getMessage().toString().startsWith("Cannot store the picture /missing/folder/picture.jpg."));

		Driver.press(error, DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(Subject.CAMERA.getTitle(), email.getStringExtra(Intent.EXTRA_SUBJECT));
		String report = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.startsWith("Cannot store the picture /missing/folder/picture.jpg.\n\n"));
		// The report carries the raw error text after the message, here in the file system's own
		// wording.
		assertTrue(report, report.contains("No such file or directory"));
	}

	/** Camera.open as on a device whose camera is busy in another app, or that has no back camera. */
	@Implements(Camera.class)
	public static class UnavailableCamera extends ShadowCamera {
		/**
		 * Static, so the test can switch the shadow between the two cases while it is in use.
		 */
		static boolean busy;

		@Implementation
		protected static Camera open() {
			if (busy)
				throw new RuntimeException("Fail to connect to camera service");
			// Camera.open returns null when the device has no back-facing camera, and this copies
			// that.
			return null;
		}
	}

	@Test
	@Config(shadows = UnavailableCamera.class)
	public void aBusyOrMissingCameraReturnsItsError() {
		UnavailableCamera.busy = true;
		// With the camera busy, the activity finishes with a CAMERA error whose message begins
		// with error_on_camera.
		CameraActivity activity = camera(null);
		returnToMain(activity);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Subject.CAMERA.getTitle(), shadowOf(error).getTitle());
		assertTrue(shadowOf(error).getMessage().toString().startsWith(activity.getString(R.string.error_on_camera)));

		UnavailableCamera.busy = false;
		activity = Robolectric.buildActivity(CameraActivity.class, activity.getIntent()).setup().get();
		surfaceChanged(activity);
		// A null camera finishes the activity too, and its result carries an Error whose message
		// says there is no camera.
		assertTrue(activity.isFinishing());
		Error missing = (Error) shadowOf(activity).getResultIntent().getSerializableExtra("error");
		assertEquals("There is no camera on the device.", missing.getMessage());
	}
}
