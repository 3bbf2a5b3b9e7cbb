/*
 * Measures a stamp's perforation and size from a photo of the stamp inside a black reference frame
 * on white paper, taken from the camera file or a bundled asset sample. PreAnalysisTask thresholds
 * a power-of-two downsampled thumbnail to black and white, finds the black reference, decodes just
 * that region at full resolution into originalBitmap, then starts AnalysisTask. AnalysisTask turns
 * and tilts originalBitmap by the button counters, thresholds again, narrows black, stamp and
 * perforation areas, reads teeth and holes on each edge, converts pixels to millimetres and paints
 * overlays. All pixel helpers share the array image and its row stride workingWidth, which each
 * task sets first.
 */
package com.selvilia.selvilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.selvilia.Area.Edge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks such as onPreferencesChanged, onSampleSelected and onStampSelected are invoked on this
 * activity by the dialog fragments it opens, and each one either updates state directly or re-runs
 * one of the two analysis tasks.
 */
public class MainActivity extends Activity implements
		PreferencesFragment.Listener, SamplesFragment.Listener,
		IssuesAdapter.Listener {
	// Member variables
	private Context context;
	/**
	 * Opened and closed around each variety query in updateMatches, and touched in every onResume.
	 */
	private DAOConnection daoConnection;
	/**
	 * Default shared preferences; reference size, light threshold, rotation and tilt step sizes,
	 * perforation limits, text size and the selected stamp are all read from here through
	 * PreferencesFragment's static helpers.
	 */
	private SharedPreferences preferences;

	// Main interface member variables
	private ImageView result;
	/**
	 * The menu and camera buttons are visible from start-up; every other button is created hidden
	 * by formatButton and only shown by showUserInterface once the error flags allow it.
	 */
	ImageButton buttonMenu;
	ImageButton buttonCamera;
	ImageButton buttonRevert;

	/**
	 * Result texts filled from HTML after a successful analysis; each can be dragged around the
	 * screen through setOnMoveListener.
	 */
	TextView textReferenceBlackArea;
	TextView textReferenceStampArea;
	TextView textPerforation;
	TextView textMatches;

	/**
	 * Shown while either task runs and hidden again in onPostExecute or onCancelled.
	 */
	ProgressBar progressBar;

	// Interface adjustment member variables
	ImageButton buttonRotateLeft;
	ImageButton buttonRotateRight;
	ImageButton buttonTiltTop;
	ImageButton buttonTiltBottom;
	ImageButton buttonTiltLeft;
	ImageButton buttonTiltRight;
	ImageButton buttonTiltUpperLeft;
	ImageButton buttonTiltUpperRight;
	ImageButton buttonTiltLowerLeft;
	ImageButton buttonTiltLowerRight;
	ImageButton buttonGrid;
	ImageButton buttonShare;
	ImageButton buttonVarieties;
	ImageButton buttonClose;

	/**
	 * Net rotation in button presses: rotateLeft only ever decreases and rotateRight only
	 * increases, so their sum is the signed number of rotation steps that getRotateMatrix turns
	 * into degrees.
	 */
	private int rotateLeft;
	private int rotateRight;

	/**
	 * Tilt presses per side and corner; getTiltMatrix cancels opposite pairs in place, and the
	 * counters survive recreation through the saved instance state.
	 */
	private int tiltTop;
	private int tiltBottom;
	private int tiltLeft;
	private int tiltRight;
	private int tiltUpperLeft;
	private int tiltUpperRight;
	private int tiltLowerLeft;
	private int tiltLowerRight;

	/**
	 * When set, the analysis greys the whole stamp and draws dashed lines through each hole and
	 * tooth; toggled by the grid button and reset by a clearing analysis.
	 */
	private boolean showGrid;

	// General analysis member variables
	private Dimension screenDimension;
	/**
	 * Upper bound for every bitmap that is analysed or shown: the screen width by the space above
	 * the button block, with the height capped at 1000 pixels in initialize.
	 */
	private Dimension maxDimension;
	/**
	 * Full-resolution crop around the black reference, downscaled to fit maxDimension; every
	 * AnalysisTask starts again from it, so repeated adjustments never compound resampling losses.
	 */
	private Bitmap originalBitmap;
	/**
	 * Size of originalBitmap, used as the rotation pivot and as the corner coordinates of the tilt
	 * mapping.
	 */
	private Dimension originalDimension;
	/**
	 * Rotated, tilted and scaled copy of originalBitmap that the current analysis works on;
	 * recycled when the next analysis starts.
	 */
	private Bitmap workingBitmap;
	private Dimension workingDimension;
	/**
	 * Row stride and height for all index arithmetic of the form workingWidth * y + x; they must
	 * describe the bitmap that image was read from, otherwise every helper addresses the wrong
	 * pixels.
	 */
	private int workingWidth;
	private int workingHeight;
	/**
	 * ARGB pixels of the current thumbnail or working bitmap, rewritten in place by thresholding,
	 * noise removal, greyscaling and the drawn overlays.
	 */
	private int[] image;

	// Picture path member variables
	private String jpg;
	/**
	 * Fixed file that the camera activity writes; jpg holds either this path or an asset path of a
	 * sample, and isSample tells them apart by whether the app name occurs in the path.
	 */
	private String jpgCamera;

	// Reference member variables
	private Variety referenceStamp;
	/**
	 * Size of the black reference frame; a value of zero in either dimension makes the analysis
	 * report a reference error instead of measurements.
	 */
	private float referenceWidthInMillimeters;
	private float referenceHeightInMillimeters;

	// Share and error display variables
	private String jpgResult;
	/**
	 * Set at the start of each pre-analysis and cleared after the non-fatal analysis error has
	 * been shown once, so analyses re-run by the adjustment buttons do not raise the same dialog
	 * again.
	 */
	private boolean showErrorOnPreferences;

	// Selected stamp variables
	private int selectedCountry = 0;
	/**
	 * Country, category and stamp chosen in the varieties dialog; a zero in any of the three means
	 * nothing is selected (see isSelected).
	 */
	private int selectedCategory = 0;
	private int selectedStamp = 0;

	// Threads / AsyncTasks
	private PreAnalysisTask preAnalysisTask = null;
	/**
	 * Kept so onPause can cancel a running task; each task sets its field back to null when it
	 * finishes or is cancelled.
	 */
	private AnalysisTask analysisTask = null;

	// Control variables
	private boolean analyse = true;

	// On-screen error variables
	private boolean errorInPreAnalysis = true;
	/**
	 * Read by showUserInterface: the revert button needs a successful pre-analysis and the
	 * adjustment buttons need a successful analysis; both start as true so only menu and camera
	 * show at first.
	 */
	private boolean errorInAnalysis = true;

	// Dialog variables
	private AlertDialog infoDialog = null;
	private AlertDialog whatsnewDialog = null;
	private AlertDialog closeDialog = null;
	private AlertDialog errorDialog = null;
	private AlertDialog disclaimerDialog = null;

	// Constants
	private final int THICKNESS = 3;

	/**
	 * Passed to paintArea as its stepping flag: dotted draws thickness pixels on, thickness pixels
	 * off, solid draws every pixel.
	 */
	private final boolean DOTTED_LINE = true;
	private final boolean SOLID_LINE = false;

	// Activity lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded before initialize because formatText reads the text size from
		// them.
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Create global path for jpgCamera images
		jpgCamera = Environment.getExternalStorageDirectory().toString() + "/"
				+ getResources().getString(R.string.app_name);
		// The folder named after the app holds both the camera picture and the shared result
		// image; the result of mkdirs is not checked.
		File folder = new File(jpgCamera);
		folder.mkdirs();
		// The result path is derived before jpgCamera gets its file name appended, so both files
		// end up in the same folder: appname/appnameResult.jpg and appname/appname.jpg.
		jpgResult = jpgCamera + "/" + getResources().getString(R.string.app_name)
				+ "Result.jpg";
		jpgCamera += "/" + getResources().getString(R.string.app_name) + ".jpg";

		daoConnection = new DAOConnection(this);

		// Lays out all views and fixes screenDimension and maxDimension, which the tasks need
		// later.
		initialize();

		// Kept for the task callbacks and the HTML image getter, which run inside inner classes.
		context = this;

		// Defaults come from the preferences and the camera file; a recreated activity then
		// overrides them with the saved values, including the adjustment counters that are
		// otherwise zero.
		jpg = jpgCamera;
		referenceWidthInMillimeters = PreferencesFragment
				.getReferenceWidth(preferences);
		referenceHeightInMillimeters = PreferencesFragment
				.getReferenceHeight(preferences);
		selectedCountry = PreferencesFragment.getSelectedCountry(preferences);
		selectedCategory = PreferencesFragment.getSelectedCategory(preferences);
		selectedStamp = PreferencesFragment.getSelectedStamp(preferences);

		if (savedInstanceState != null) {
			jpg = savedInstanceState.getString("jpg", jpg);
			referenceWidthInMillimeters = savedInstanceState.getFloat(
					"referenceWidthInMillimeters", referenceWidthInMillimeters);
			referenceHeightInMillimeters = savedInstanceState.getFloat(
					"referenceHeightInMillimeters",
					referenceHeightInMillimeters);
			selectedCountry = savedInstanceState.getInt("selectedCountry",
					selectedCountry);
			selectedCategory = savedInstanceState.getInt("selectedCategory",
					selectedCategory);
			selectedStamp = savedInstanceState.getInt("selectedStamp",
					selectedStamp);
			rotateLeft = savedInstanceState.getInt("rotateLeft", 0);
			rotateRight = savedInstanceState.getInt("rotateRight", 0);
			tiltTop = savedInstanceState.getInt("tiltTop", 0);
			tiltBottom = savedInstanceState.getInt("tiltBottom", 0);
			tiltLeft = savedInstanceState.getInt("tiltLeft", 0);
			tiltRight = savedInstanceState.getInt("tiltRight", 0);
			tiltUpperLeft = savedInstanceState.getInt("tiltUpperLeft", 0);
			tiltUpperRight = savedInstanceState.getInt("tiltUpperRight", 0);
			tiltLowerLeft = savedInstanceState.getInt("tiltLowerLeft", 0);
			tiltLowerRight = savedInstanceState.getInt("tiltLowerRight", 0);
			showGrid = savedInstanceState.getBoolean("showGrid", false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves exactly the fields restored in onCreate, so a rotation or process restart keeps
		// the picture, reference size, selection and adjustments.
		savedInstanceState.putString("jpg", jpg);
		savedInstanceState.putFloat("referenceWidthInMillimeters",
				referenceWidthInMillimeters);
		savedInstanceState.putFloat("referenceHeightInMillimeters",
				referenceHeightInMillimeters);
		savedInstanceState.putInt("selectedCountry", selectedCountry);
		savedInstanceState.putInt("selectedCategory", selectedCategory);
		savedInstanceState.putInt("selectedStamp", selectedStamp);
		savedInstanceState.putInt("rotateLeft", rotateLeft);
		savedInstanceState.putInt("rotateRight", rotateRight);
		savedInstanceState.putInt("tiltTop", tiltTop);
		savedInstanceState.putInt("tiltBottom", tiltBottom);
		savedInstanceState.putInt("tiltLeft", tiltLeft);
		savedInstanceState.putInt("tiltRight", tiltRight);
		savedInstanceState.putInt("tiltUpperLeft", tiltUpperLeft);
		savedInstanceState.putInt("tiltUpperRight", tiltUpperRight);
		savedInstanceState.putInt("tiltLowerLeft", tiltLowerLeft);
		savedInstanceState.putInt("tiltLowerRight", tiltLowerRight);
		savedInstanceState.putBoolean("showGrid", showGrid);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Open dialogs are dismissed so none stays attached to the paused window, and the tasks
		// are cancelled so no result is applied while the activity is in the background.
		super.onPause();

		dismissDialog(infoDialog);
		dismissDialog(whatsnewDialog);
		dismissDialog(closeDialog);
		dismissDialog(errorDialog);
		dismissDialog(disclaimerDialog);

		// cancel(true) may interrupt the background work; the task's onCancelled then clears this
		// field and hides the progress bar.
		if (preAnalysisTask != null)
			preAnalysisTask.cancel(true);
		if (analysisTask != null)
			analysisTask.cancel(true);
	}

	/**
	 * Null-safe, so it can be called for dialogs that were never opened.
	 */
	private void dismissDialog(AlertDialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	protected void onResume() {
		// The returned disclaimer dialog is kept so onPause can dismiss it.
		super.onResume();

		disclaimerDialog = Dialogs.showDisclaimer(this, preferences);

		daoConnection.touch();

		// analyse is false only when onActivityResult ran just before this resume; that result has
		// already started its own pre-analysis or shown an error, so the resume skips a second
		// run. Otherwise the picture is re-analysed with clear false, which keeps the restored
		// adjustments.
		if (analyse && exists()) {
			preAnalysisTask = new PreAnalysisTask(false);
			preAnalysisTask.execute();
		}

		// Re-armed so that the next ordinary resume analyses again.
		analyse = true;
	}

	// Camera
	private void capture() {
		// Request code 1 is the one onActivityResult checks; the camera activity receives the
		// target file path as an extra.
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("jpgCamera", jpgCamera);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Stops the following onResume from starting a second pre-analysis, whatever the result
		// was.
		analyse = false;

		if (requestCode == 1) {
			Error error = (Error) intent.getSerializableExtra("error");

			if (resultCode == RESULT_OK) {
				// A new camera picture replaces any sample, so the reference size comes back from
				// the preferences, and the pre-analysis runs with clear true so earlier
				// adjustments are dropped.
				jpg = jpgCamera;
				referenceWidthInMillimeters = PreferencesFragment
						.getReferenceWidth(preferences);
				referenceHeightInMillimeters = PreferencesFragment
						.getReferenceHeight(preferences);
				preAnalysisTask = new PreAnalysisTask(true);
				preAnalysisTask.execute();
			} else if (resultCode == RESULT_CANCELED && error != null) {
				// A cancelled capture only shows a dialog when the camera activity attached an
				// error.
				errorDialog = Dialogs.showError(this, error);
			}
		}
	}

	// Image manipulation
	private void showCorner(Corner corner, int color, int thickness) {
		// Draws a filled right triangle into the corner found by findCorner: anti-diagonal d holds
		// d + 1 pixels, and d runs to thickness * 3 - 1, so thickness 3 gives 9 diagonals and 45
		// pixels. The extra dx and dy step back over the offset that findCorner subtracted, so the
		// triangle starts on the first black pixel.
		if (corner != null) {
			int x = corner.getLeft();
			int y = corner.getTop();
			int dx = 0;
			int dy = 0;

			switch (corner.getCorner()) {
			case UPPER_LEFT:
				dx = 1;
				dy = 1;
				break;
			case UPPER_RIGHT:
				dx = -1;
				dy = 1;
				break;
			case LOWER_LEFT:
				dx = 1;
				dy = -1;
				break;
			case LOWER_RIGHT:
				dx = -1;
				dy = -1;
				break;
			default:
				return;
			}

			for (int d = 0; d < thickness * 3; ++d)
				for (int z = 0; z <= d; ++z)
					showPixel(x + z * dx + dx, y + (d - z) * dy + dy, color);
		}
	}

	/**
	 * Walks anti-diagonals inward from the chosen corner of the area: diagonal d visits every
	 * pixel whose x and y offsets from the corner add up to d. The first black pixel found gives
	 * the corner, returned one diagonal step outside it; null when none of the searchRange
	 * diagonals contains black. Pixels are read without a range check, so the searched diagonals
	 * must lie inside the picture.
	 */
	private Corner findCorner(Area area, Corner.Corners corner, int searchRange) {
		int x = 0;
		int y = 0;
		int dx = 0;
		int dy = 0;

		switch (corner) {
		case UPPER_LEFT:
			x = area.getLeft();
			y = area.getTop();
			dx = 1;
			dy = 1;
			break;
		case UPPER_RIGHT:
			x = area.getRight();
			y = area.getTop();
			dx = -1;
			dy = 1;
			break;
		case LOWER_LEFT:
			x = area.getLeft();
			y = area.getBottom();
			dx = 1;
			dy = -1;
			break;
		case LOWER_RIGHT:
			x = area.getRight();
			y = area.getBottom();
			dx = -1;
			dy = -1;
			break;
		default:
			return null;
		}

		// Search diagonally inwards for the first black pixel
		for (int d = 0; d < searchRange; ++d)
			for (int z = 0; z <= d; ++z)
				if (image[workingWidth * (y + (d - z) * dy) + (x + z * dx)] == Color.BLACK)
					return new Corner(new Location(x + z * dx - dx, y + (d - z)
							* dy - dy), corner);

		return null;
	}

	// Interface
	private void hideUserInterface() {
		// INVISIBLE rather than GONE, so the views keep their place while a task is running.
		buttonMenu.setVisibility(View.INVISIBLE);
		buttonCamera.setVisibility(View.INVISIBLE);
		buttonRotateLeft.setVisibility(View.INVISIBLE);
		buttonRotateRight.setVisibility(View.INVISIBLE);
		buttonTiltTop.setVisibility(View.INVISIBLE);
		buttonTiltBottom.setVisibility(View.INVISIBLE);
		buttonTiltLeft.setVisibility(View.INVISIBLE);
		buttonTiltRight.setVisibility(View.INVISIBLE);
		buttonTiltUpperLeft.setVisibility(View.INVISIBLE);
		buttonTiltUpperRight.setVisibility(View.INVISIBLE);
		buttonTiltLowerLeft.setVisibility(View.INVISIBLE);
		buttonTiltLowerRight.setVisibility(View.INVISIBLE);
		buttonGrid.setVisibility(View.INVISIBLE);
		buttonShare.setVisibility(View.INVISIBLE);
		buttonVarieties.setVisibility(View.INVISIBLE);
		buttonClose.setVisibility(View.INVISIBLE);
		buttonRevert.setVisibility(View.INVISIBLE);
		textReferenceBlackArea.setVisibility(View.INVISIBLE);
		textReferenceStampArea.setVisibility(View.INVISIBLE);
		textPerforation.setVisibility(View.INVISIBLE);
		textMatches.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only the menu and camera are unconditional; the stamp-size text and the matches text are
	 * never shown here, the matches text only by updateMatches.
	 */
	private void showUserInterface() {
		buttonMenu.setVisibility(View.VISIBLE);
		buttonCamera.setVisibility(View.VISIBLE);

		if (!errorInPreAnalysis)
			buttonRevert.setVisibility(View.VISIBLE);
		if (!errorInAnalysis) {
			buttonRotateLeft.setVisibility(View.VISIBLE);
			buttonRotateRight.setVisibility(View.VISIBLE);
			buttonTiltTop.setVisibility(View.VISIBLE);
			buttonTiltBottom.setVisibility(View.VISIBLE);
			buttonTiltLeft.setVisibility(View.VISIBLE);
			buttonTiltRight.setVisibility(View.VISIBLE);
			buttonTiltUpperLeft.setVisibility(View.VISIBLE);
			buttonTiltUpperRight.setVisibility(View.VISIBLE);
			buttonTiltLowerLeft.setVisibility(View.VISIBLE);
			buttonTiltLowerRight.setVisibility(View.VISIBLE);
			buttonGrid.setVisibility(View.VISIBLE);
			buttonShare.setVisibility(View.VISIBLE);
			buttonVarieties.setVisibility(View.VISIBLE);
			// The close button acts on a selection or a sample (see close), so it is only offered
			// when one of them exists.
			if (isSample() || isSelected())
				buttonClose.setVisibility(View.VISIBLE);
			textReferenceBlackArea.setVisibility(View.VISIBLE);
			textPerforation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Centres the bitmap inside screenDimension, the area above the button block. Example: a 1000
	 * pixel wide bitmap on a 1080 pixel wide screen gets a left margin of 40.
	 */
	private void showResult(Bitmap bitmap) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) result
				.getLayoutParams();
		layoutParams.leftMargin = (screenDimension.getWidth() - bitmap
				.getWidth()) / 2;
		layoutParams.topMargin = (screenDimension.getHeight() - bitmap
				.getHeight()) / 2;
		layoutParams.width = bitmap.getWidth();
		layoutParams.height = bitmap.getHeight();
		result.setLayoutParams(layoutParams);

		result.setImageBitmap(bitmap);
		result.setVisibility(View.VISIBLE);
	}

	// Reference
	private int getReferencePixels(Area blackOuterArea, Area stampExactArea,
			Edge edge) {
		// Find black reference pixels
		int reference = 0;

		// Measures the black reference in pixels along one line through the stamp's exact edge:
		// for the top or bottom edge it walks inward from the outer black area's left and right
		// bounds past white pixels and counts from the first non-white pixel to the last,
		// inclusive. Example: first black at x 12 and last at x 411 give 400. The walks stop only
		// at a non-white pixel, so the line must contain black.
		switch (edge) {
		case TOP:
		case BOTTOM:
			int y = edge == Edge.TOP ? stampExactArea.getTop() : stampExactArea
					.getBottom();

			int left = blackOuterArea.getLeft();
			while (image[workingWidth * y + left] == Color.WHITE)
				++left;

			int right = blackOuterArea.getRight();
			while (image[workingWidth * y + right] == Color.WHITE)
				--right;

			reference = right - left + 1;
			break;
		case LEFT:
		case RIGHT:
			int x = edge == Edge.LEFT ? stampExactArea.getLeft()
					: stampExactArea.getRight();

			int top = blackOuterArea.getTop();
			while (image[workingWidth * top + x] == Color.WHITE)
				++top;

			int bottom = blackOuterArea.getBottom();
			while (image[workingWidth * bottom + x] == Color.WHITE)
				--bottom;

			reference = bottom - top + 1;
			break;
		}

		return reference;
	}

	/**
	 * Returns null when the net rotation is zero so the analysis can copy originalBitmap without
	 * resampling.
	 */
	private Matrix getRotateMatrix() {
		Matrix rotateMatrix = null;

		// Cancels press pairs while keeping the sum: rotateLeft -3 and rotateRight 2 become -1 and
		// 0, still a net of -1 steps. This relies on rotateLeft never being positive and
		// rotateRight never negative.
		while (rotateLeft != 0 && rotateRight != 0) {
			++rotateLeft;
			--rotateRight;
		}

		float rotationSize = PreferencesFragment.getRotationSize(preferences);
		if (rotateLeft + rotateRight != 0) {
			rotateMatrix = new Matrix();
			// Angle is the rotation step from the preferences times the net presses, turned about
			// the centre of originalBitmap; a negative net turns the other way.
			rotateMatrix.postRotate(rotationSize * (rotateLeft + rotateRight),
					originalDimension.getWidth() / 2, originalDimension
							.getHeight() / 2);
		}

		return rotateMatrix;
	}

	/**
	 * Returns null when the tilt counters leave every corner in place, so the caller can skip the
	 * transformation.
	 */
	private Matrix getTiltMatrix() {
		Matrix tiltMatrix = null;

		// Opposite counters are reduced together until one reaches zero, so presses in opposite
		// directions cancel: tiltTop 3 and tiltBottom 1 become 2 and 0. Diagonal pairs cancel the
		// same way.
		while (tiltTop != 0 && tiltBottom != 0) {
			--tiltTop;
			--tiltBottom;
		}
		while (tiltLeft != 0 && tiltRight != 0) {
			--tiltLeft;
			--tiltRight;
		}
		while (tiltUpperLeft != 0 && tiltLowerRight != 0) {
			--tiltUpperLeft;
			--tiltLowerRight;
		}
		while (tiltUpperRight != 0 && tiltLowerLeft != 0) {
			--tiltUpperRight;
			--tiltLowerLeft;
		}

		int tiltSize = PreferencesFragment.getTiltSize(preferences);
		// Each side tilt pushes both corners of that side apart by counter * tiltSize pixels: with
		// tiltTop 2 and tiltSize 5 the upper-left corner moves to x -10 and the upper-right to
		// width + 10, widening the top edge by 20.
		int upperLeftXT = tiltTop != 0 ? 0 - tiltTop * tiltSize : 0;
		int upperLeftYT = tiltLeft != 0 ? 0 - tiltLeft * tiltSize : 0;
		int upperRightXT = tiltTop != 0 ? 0 + tiltTop * tiltSize : 0;
		int upperRightYT = tiltRight != 0 ? 0 - tiltRight * tiltSize : 0;
		int lowerRightXT = tiltBottom != 0 ? 0 + tiltBottom * tiltSize : 0;
		int lowerRightYT = tiltRight != 0 ? 0 + tiltRight * tiltSize : 0;
		int lowerLeftXT = tiltBottom != 0 ? 0 - tiltBottom * tiltSize : 0;
		int lowerLeftYT = tiltLeft != 0 ? 0 + tiltLeft * tiltSize : 0;

		// A corner tilt moves that one corner outward along both axes: tiltUpperLeft 1 with
		// tiltSize 5 moves the upper-left corner from (0, 0) to (-5, -5), on top of any side tilt
		// already applied to it.
		if (tiltUpperLeft != 0) {
			upperLeftXT += 0 - tiltUpperLeft * tiltSize;
			upperLeftYT += 0 - tiltUpperLeft * tiltSize;
		}

		if (tiltUpperRight != 0) {
			upperRightXT += 0 + tiltUpperRight * tiltSize;
			upperRightYT += 0 - tiltUpperRight * tiltSize;
		}

		if (tiltLowerLeft != 0) {
			lowerLeftXT += 0 - tiltLowerLeft * tiltSize;
			lowerLeftYT += 0 + tiltLowerLeft * tiltSize;
		}

		if (tiltLowerRight != 0) {
			lowerRightXT += 0 + tiltLowerRight * tiltSize;
			lowerRightYT += 0 + tiltLowerRight * tiltSize;
		}

		// The matrix maps the four corners of originalBitmap (upper-left, upper-right,
		// lower-right, lower-left in both arrays) to their displaced positions, which gives a
		// perspective transformation.
		if (upperLeftXT != 0 || upperLeftYT != 0 || upperRightXT != 0
				|| upperRightYT != 0 || lowerLeftXT != 0 || lowerLeftYT != 0
				|| lowerRightXT != 0 || lowerRightYT != 0) {
			float[] src = {
					// Source coordinates
					0,
					0,
					originalDimension.getWidth(),
					0,
					originalDimension.getWidth(),
					originalDimension.getHeight(),
					0,
					originalDimension.getHeight(), };
			float[] dst = {
					// Destination coordinates
					0 + upperLeftXT,
					0 + upperLeftYT,
					originalDimension.getWidth() + upperRightXT,
					0 + upperRightYT,
					originalDimension.getWidth() + lowerRightXT,
					originalDimension.getHeight() + lowerRightYT,
					0 + lowerLeftXT,
					originalDimension.getHeight() + lowerLeftYT, };

			tiltMatrix = new Matrix();
			tiltMatrix.setPolyToPoly(src, 0, dst, 0, 4);
		}

		return tiltMatrix;
	}

	/**
	 * The clear flag goes to the task constructor, which zeroes every adjustment before the
	 * background work reads them; false keeps the accumulated adjustments.
	 */
	private void startAnalysis(boolean clear) {
		analysisTask = new AnalysisTask(clear);
		analysisTask.execute();
	}

	/**
	 * Thickens a boundary given as linear pixel indices: for a top or bottom edge the step is one
	 * row, so the pixels above and below each index are coloured as well; for a left or right edge
	 * the step is one pixel sideways.
	 */
	private void showPerforation(int[] perf, Area area, int color) {
		int increment = area.getEdge() == Edge.TOP
				|| area.getEdge() == Edge.BOTTOM ? workingDimension
				.getWidth() : 1;
		for (int i = 0; i < perf.length; ++i) {
			showPixel(perf[i], color);
			showPixel(perf[i] - increment, color);
			showPixel(perf[i] + increment, color);
		}
	}

	/**
	 * Draws a three-pixel-wide marker from (x, y) over abs(length) pixels in the direction of
	 * length's sign; the two outer columns stop one pixel short, so the centre column forms a tip.
	 * Example: length -4 colours rows y to y-3 in the centre and y to y-2 beside it. A length of
	 * zero draws nothing.
	 */
	private void showMarkerVertical(int x, int y, int length, int color) {
		int dy = (int) Math.signum(length);
		length = Math.abs(length);
		for (int dx = -1; dx <= 1; dx++) {
			for (int n = 0; n < length - Math.abs(dx); n++)
				showPixel(x + dx, y + dy * n, color);
		}
	}

	/**
	 * Horizontal counterpart of showMarkerVertical: a three-row marker along x in the direction of
	 * length's sign, with the outer rows one pixel shorter than the middle one.
	 */
	private void showMarkerHorizontal(int x, int y, int length, int color) {
		int dx = (int) Math.signum(length);
		length = Math.abs(length);
		for (int dy = -1; dy <= 1; dy++) {
			for (int n = 0; n < length - Math.abs(dy); n++)
				showPixel(x + dx * n, y + dy, color);
		}
	}

	/**
	 * Dashed lines with a period of 4 * thickness pixels, drawn for the first mod - 1 positions:
	 * thickness 3 gives 5 pixels drawn and 7 skipped. Holes get white three-pixel-wide lines
	 * across the exact stamp area, teeth get black lines across the inner area only. Only
	 * perforationA's positions are used, and pixels are written without range checks, so each
	 * position needs a neighbour on both sides.
	 */
	private void showGrid(Area stampExactArea, Area stampInnerArea,
			Perforation perforationA, Perforation perforationB,
			Area.Edge edgeOfPerforation, int thickness) {
		int mod = thickness * 2;
		int period = mod * 2;

		// Show grid in holes
		if (edgeOfPerforation == Area.Edge.TOP
				|| edgeOfPerforation == Area.Edge.BOTTOM) {
			for (int i = 0; i < perforationA.getHoles().size(); ++i) {
				int mpos = 1;
				for (int py = stampExactArea.getTop(); py <= stampExactArea
						.getBottom(); ++py) {
					if (mpos < mod) {
						int px = (int) perforationA.getHoles().get(i)
								.getPosition();
						image[workingWidth * py + px] = Color.WHITE;
						image[workingWidth * py + px - 1] = Color.WHITE;
						image[workingWidth * py + px + 1] = Color.WHITE;
					}
					if (++mpos > period)
						mpos = 1;
				}
			}
		} else {
			for (int i = 0; i < perforationA.getHoles().size(); ++i) {
				int mpos = 1;
				for (int px = stampExactArea.getLeft(); px <= stampExactArea
						.getRight(); ++px) {
					if (mpos < mod) {
						int py = (int) perforationA.getHoles().get(i)
								.getPosition();
						image[workingWidth * py + px] = Color.WHITE;
						image[(py - 1) * workingWidth + px] = Color.WHITE;
						image[(py + 1) * workingWidth + px] = Color.WHITE;
					}
					if (++mpos > period)
						mpos = 1;
				}
			}
		}

		// Show grid in teeth
		if (edgeOfPerforation == Area.Edge.TOP
				|| edgeOfPerforation == Area.Edge.BOTTOM) {
			for (int i = 0; i < perforationA.getTeeth().size(); ++i) {
				int mpos = 1;
				for (int py = stampInnerArea.getTop(); py <= stampInnerArea
						.getBottom(); ++py) {
					if (mpos < mod) {
						int px = (int) perforationA.getTeeth().get(i)
								.getPosition();
						image[workingWidth * py + px] = Color.BLACK;
						image[workingWidth * py + px - 1] = Color.BLACK;
						image[workingWidth * py + px + 1] = Color.BLACK;
					}
					if (++mpos > period)
						mpos = 1;
				}
			}
		} else {
			for (int i = 0; i < perforationA.getTeeth().size(); ++i) {
				int mpos = 1;
				for (int px = stampInnerArea.getLeft(); px <= stampInnerArea
						.getRight(); ++px) {
					if (mpos < mod) {
						int py = (int) perforationA.getTeeth().get(i)
								.getPosition();
						image[workingWidth * py + px] = Color.BLACK;
						image[(py - 1) * workingWidth + px] = Color.BLACK;
						image[(py + 1) * workingWidth + px] = Color.BLACK;
					}
					if (++mpos > period)
						mpos = 1;
				}
			}
		}
	}

	/**
	 * Signed perfs positions drive the markers: a positive value is a tooth and a negative one a
	 * hole, with the absolute value as the coordinate along the edge. For a top edge, teeth rise
	 * from the band's bottom and holes drop from its top, each over half the band's depth; the
	 * colour is black for teeth, white for holes when isOriginal holds, green otherwise. The other
	 * edges mirror this.
	 */
	private void showTeethAndHoles(Perforation perforation, int thickness) {
		Area area = perforation.getArea();
		if (area.isValid()) {
			int top = area.getTop();
			int bottom = area.getBottom();
			int left = area.getLeft();
			int right = area.getRight();
			int dy = area.getHeight() / 2;
			int dx = area.getWidth() / 2;

			List<MiniMaxi> perfs = perforation.getPerfs();

			switch (area.getEdge()) {
			case TOP:
				for (int i = 0; i < perfs.size(); ++i) {
					float position = perfs.get(i).getPosition();
					boolean isOriginal = perfs.get(i).isOriginal();
					int x0 = Math.abs(Math.round(position));
					if (position > 0)
						showMarkerVertical(x0, bottom, -dy, isOriginal ? Color.BLACK : Color.GREEN);
					else
						showMarkerVertical(x0, top, dy, isOriginal ? Color.WHITE : Color.GREEN);
				}
				break;

			case BOTTOM:
				for (int i = 0; i < perfs.size(); ++i) {
					float position = perfs.get(i).getPosition();
					boolean isOriginal = perfs.get(i).isOriginal();
					int x0 = Math.abs(Math.round(position));
					if (position > 0)
						showMarkerVertical(x0, top, dy, isOriginal ? Color.BLACK : Color.GREEN);
					else
						showMarkerVertical(x0, bottom, -dy, isOriginal ? Color.WHITE : Color.GREEN);
				}
				break;

			case LEFT:
				for (int i = 0; i < perfs.size(); ++i) {
					float position = perfs.get(i).getPosition();
					boolean isOriginal = perfs.get(i).isOriginal();
					int y0 = Math.abs(Math.round(position));
					if (position > 0)
						showMarkerHorizontal(right, y0, -dx, isOriginal ? Color.BLACK : Color.GREEN);
					else
						showMarkerHorizontal(left, y0, dx, isOriginal ? Color.WHITE : Color.GREEN);
				}
				break;

			case RIGHT:
				for (int i = 0; i < perfs.size(); ++i) {
					float position = perfs.get(i).getPosition();
					boolean isOriginal = perfs.get(i).isOriginal();
					int y0 = Math.abs(Math.round(position));
					if (position > 0)
						showMarkerHorizontal(left, y0, dx, isOriginal ? Color.BLACK : Color.GREEN);
					else
						showMarkerHorizontal(right, y0, -dx, isOriginal ? Color.WHITE : Color.GREEN);
				}
				break;
			}
		}
	}

	/**
	 * Draws a marker across the full band height at each x recorded as an inconsistency, for a
	 * valid area on the top edge.
	 */
	private void showInconsistencies(Perforation perforation, int color) {
		List<Integer> inconsistencies = perforation.getInconsistencies();
		Area area = perforation.getArea();
		if (area.isValid() && inconsistencies.size() != 0) {
			switch (area.getEdge()) {
			case TOP:
				for (int i = 0; i < inconsistencies.size(); ++i) {
					int x0 = inconsistencies.get(i);
					showMarkerVertical(x0, area.getTop(), area.getHeight(), color);
				}
				break;
			}
		}
	}

	/**
	 * Draws the area's present sides outside it: the top line grows upward, the bottom downward,
	 * left leftward and right rightward over thickness pixels. A missing side leaves the others
	 * running to the picture border. Stepping gives thickness pixels on and thickness off:
	 * thickness 3 draws positions 1 to 3 of every 6. Writes that fall outside the array are
	 * skipped by the empty catch.
	 */
	private void paintArea(Area area, int color, int thickness, boolean useStepping) {
		int left = 0;
		int right = workingWidth - 1;
		int top = 0;
		int bottom = workingHeight - 1;

		if (area.hasLeft())
			left = area.getLeft();
		if (area.hasRight())
			right = area.getRight();
		if (area.hasTop())
			top = area.getTop();
		if (area.hasBottom())
			bottom = area.getBottom();

		int mod = thickness * 2;

		// Top
		if (area.hasTop()) {
			for (int t = 0; t < thickness; ++t) {
				int mpos = 1;
				for (int x = left; x <= right; ++x) {
					if (mpos <= thickness || !useStepping)
						try {
						image[(top - t) * workingWidth + x] = color;
						} catch (Exception e) {}

					if (++mpos > mod)
						mpos = 1;
				}
			}
		}

		// Bottom
		if (area.hasBottom()) {
			for (int t = 0; t < thickness; ++t) {
				int mpos = 1;
				for (int x = left; x <= right; ++x) {
					if (mpos <= thickness || !useStepping)
						try {
						image[(bottom + t) * workingWidth + x] = color;
						} catch (Exception e) {}

					if (++mpos > mod)
						mpos = 1;
				}
			}
		}

		// Left
		if (area.hasLeft()) {
			for (int t = 0; t < thickness; ++t) {
				int mpos = 1;
				for (int y = top; y <= bottom; ++y) {
					if (mpos <= thickness || !useStepping)
						try {
						image[workingWidth * y + (left - t)] = color;
						} catch (Exception e) {}

					if (++mpos > mod)
						mpos = 1;
				}
			}
		}

		// Right
		if (area.hasRight()) {
			for (int t = 0; t < thickness; ++t) {
				int mpos = 1;
				for (int y = top; y <= bottom; ++y) {
					if (mpos <= thickness || !useStepping)
						try {
						image[workingWidth * y + (right + t)] = color;
						} catch (Exception e) {}

					if (++mpos > mod)
						mpos = 1;
				}
			}
		}
	}

	/**
	 * Only the linear index is range-checked, so an x outside the row wraps into the neighbouring
	 * row: with width 100, (-1, 5) colours the last pixel of row 4.
	 */
	private void showPixel(int x, int y, int color) {
		int p = workingWidth * y + x;
		if (p >= 0 && p <= image.length - 1)
			image[p] = color;
	}

	private void showPixel(int p, int color) {
		if (p >= 0 && p <= image.length - 1)
			image[p] = color;
	}

	/**
	 * Maps any index outside the array to pixel 0 instead of failing.
	 */
	private int index(int x, int y) {
		int p = workingWidth * y + x;
		if (p < 0 || p > image.length - 1)
			p = 0;
		return p;
	}

	private int index(int p) {
		if (p < 0 || p > image.length - 1)
			p = 0;
		return p;
	}

	/**
	 * Returns, for one perforation band, the smoothed paper boundary as linear pixel indices, one
	 * per column for top and bottom bands and one per row for left and right bands. Along the way
	 * it stores teeth, holes and the merged signed perfs list in the Perforation, or marks it
	 * imperforate or imperfect when the extremes do not alternate or need five or more repairs.
	 */
	private int[] findPerfs(Perforation perforation) {
		Area area = perforation.getArea();
		Edge edge = area.getEdge();

		// Insets by one pixel so the band's own border lines are not sampled.
		int left = area.getLeft() + 1;
		int right = area.getRight() - 1;
		int top = area.getTop() + 1;
		int bottom = area.getBottom() - 1;

		int width = workingDimension.getWidth();

		float[] perf;
		if (edge == Edge.TOP || edge == Edge.BOTTOM)
			perf = new float[right - left + 1];
		else
			perf = new float[bottom - top + 1];

		// For a top band each column records the depth of the first white pixel, where the paper
		// starts: teeth reach higher (smaller y) and holes lower, and a column without white keeps
		// bottom. Bottom, left and right scan from their own outer side the same way.
		switch (edge) {
		case TOP:
			for (int x = left; x <= right; ++x) {
				int i = x - left;

				perf[i] = bottom;

				int p = x + top * width;
				// Any white at the current top row raises top itself, not a per-column copy, so
				// the raised value carries over to later columns and to the index loop at the end.
				while (image[p] == Color.WHITE) {
					++top;
					p = x + top * width;
				}

				for (int y = top; y <= bottom; ++y) {
					p = x + y * width;
					if (image[p] == Color.WHITE) {
						perf[i] = y;
						break;
					}
				}
			}
			break;

		case BOTTOM:
			for (int x = left; x <= right; ++x) {
				int i = x - left;

				perf[i] = top;

				int p = x + bottom * width;
				while (image[p] == Color.WHITE) {
					--bottom;
					p = x + bottom * width;
				}

				for (int y = bottom; y >= top; --y) {
					p = x + y * width;
					if (image[p] == Color.WHITE) {
						perf[i] = y;
						break;
					}
				}
			}
			break;

		case LEFT:
			for (int y = top; y <= bottom; ++y) {
				int i = y - top;

				perf[i] = right;

				int p = left + y * width;
				while (image[p] == Color.WHITE) {
					++left;
					p = left + y * width;
				}

				for (int x = left; x <= right; ++x) {
					p = x + y * width;
					if (image[p] == Color.WHITE) {
						perf[i] = x;
						break;
					}
				}
			}
			break;

		case RIGHT:
			for (int y = top; y <= bottom; ++y) {
				int i = y - top;

				perf[i] = left;

				int p = right + y * width;
				while (image[p] == Color.WHITE) {
					--right;
					p = right + y * width;
				}

				for (int x = right; x >= left; --x) {
					p = x + y * width;
					if (image[p] == Color.WHITE) {
						perf[i] = x;
						break;
					}
				}
			}
			break;
		}

		// Smooth out hole boundaries
		for (int r = 1; r <= 10; ++r) {
			float perfLeft = 0;
			float perfRight = 0;
			for (int i = 0; i < perf.length; ++i) {
				float perfCurrent = perf[i];
				if (i > 0)
					perfLeft = perf[i - 1];
				if (i < perf.length - 1)
					perfRight = perf[i + 1];

				if (i == 0)
					perf[i] = (perfCurrent + perfRight) / 2;
				else if (i == perf.length - 1)
					perf[i] = (perfLeft + perfCurrent) / 2;
				else
					perf[i] = (perfLeft + perfCurrent + perfRight) / 3;
			}
		}

		// Find perforation
		List<MiniMaxi> teeth = new ArrayList<MiniMaxi>();
		// Positions are stored as coordinates along the edge (left + i or top + i); the flag given
		// to every detected extreme is false, while the repair step inserts some with true.
		List<MiniMaxi> holes = new ArrayList<MiniMaxi>();
		List<Integer> inconsistencies = new ArrayList<Integer>();

		PerfType lastPerf = null;
		boolean isConsistent = true;

		// The two tests per branch reduce to prev < cur >= next for a maximum and prev > cur <=
		// next for a minimum, so a plateau counts once at its first sample. Which extreme is a
		// tooth depends on the scan direction: a maximum is a hole on the top and left edges and a
		// tooth on the bottom and right ones.
		for (int i = 1; i < perf.length - 1 && isConsistent; ++i) {
			float perfCurrent = perf[i];
			float perfPrevious = perf[i - 1];
			float perfNext = perf[i + 1];

			if ((perfPrevious < perfCurrent
					&& perfCurrent > perfNext)
					|| (perfPrevious < perfCurrent && perfCurrent >= perfNext)) { // Local maximum
				switch (edge) {
				case TOP:
					holes.add(new MiniMaxi(left + i, false));
					// Two holes or two teeth in a row, without the other kind between them, record
					// an inconsistency at that position and end the scan.
					if (lastPerf != null && lastPerf == PerfType.HOLE) {
						inconsistencies.add(Integer.valueOf(left + i));
						isConsistent = false;
					}
					lastPerf = PerfType.HOLE;
					break;
				case BOTTOM:
					teeth.add(new MiniMaxi(left + i, false));
					if (lastPerf != null && lastPerf == PerfType.TOOTH) {
						inconsistencies.add(Integer.valueOf(left + i));
						isConsistent = false;
					}
					lastPerf = PerfType.TOOTH;
					break;
				case LEFT:
					holes.add(new MiniMaxi(top + i, false));
					if (lastPerf != null && lastPerf == PerfType.HOLE) {
						inconsistencies.add(Integer.valueOf(top + i));
						isConsistent = false;
					}
					lastPerf = PerfType.HOLE;
					break;
				case RIGHT:
					teeth.add(new MiniMaxi(top + i, false));
					if (lastPerf != null && lastPerf == PerfType.TOOTH) {
						inconsistencies.add(Integer.valueOf(top + i));
						isConsistent = false;
					}
					lastPerf = PerfType.TOOTH;
					break;
				}
			} else if ((perfPrevious > perfCurrent
					&& perfCurrent < perfNext)
					|| (perfPrevious > perfCurrent && perfCurrent <= perfNext)) { // Local minimum
				switch (edge) {
				case TOP:
					teeth.add(new MiniMaxi(left + i, false));
					if (lastPerf != null && lastPerf == PerfType.TOOTH) {
						inconsistencies.add(Integer.valueOf(left + i));
						isConsistent = false;
					}
					lastPerf = PerfType.TOOTH;
					break;
				case BOTTOM:
					holes.add(new MiniMaxi(left + i, false));
					if (lastPerf != null && lastPerf == PerfType.HOLE) {
						inconsistencies.add(Integer.valueOf(left + i));
						isConsistent = false;
					}
					lastPerf = PerfType.HOLE;
					break;
				case LEFT:
					teeth.add(new MiniMaxi(top + i, false));
					if (lastPerf != null && lastPerf == PerfType.TOOTH) {
						inconsistencies.add(Integer.valueOf(top + i));
						isConsistent = false;
					}
					lastPerf = PerfType.TOOTH;
					break;
				case RIGHT:
					holes.add(new MiniMaxi(top + i, false));
					if (lastPerf != null && lastPerf == PerfType.HOLE) {
						inconsistencies.add(Integer.valueOf(top + i));
						isConsistent = false;
					}
					lastPerf = PerfType.HOLE;
					break;
				}
			}
		}

		// An inconsistent band keeps no teeth or holes, so the repair step below is skipped for
		// it.
		if (!isConsistent) {
			teeth.clear();
			holes.clear();

			perforation.setInconsistencies(inconsistencies);
			perforation.setImperforate();
		}

		// Repair teeth and holes that are too close together or too far apart
		int numberOfErrors = 0;
		// Repairs need at least five teeth and five holes; after every single repair the averages
		// are recomputed and the scan starts over, until a full pass changes nothing.
		if (teeth.size() >= 5 && holes.size() >= 5) {
			boolean fixedError = true;
			while (fixedError) {
				fixedError = false;

				// Average spacing from the outermost positions: teeth at 10, 30, 50, 70 and 90
				// give (90 - 10) / 4 = 20.
				float averageTeethDistance = (teeth.get(teeth.size() - 1)
						.getPosition() - teeth.get(0).getPosition())
						/ (teeth.size() - 1);
				float averageHolesDistance = (holes.get(holes.size() - 1)
						.getPosition() - holes.get(0).getPosition())
						/ (holes.size() - 1);

				if (!fixedError) {
					for (int i = 0; i < teeth.size() - 1; ++i) {
						float distance = teeth.get(i + 1).getPosition()
								- teeth.get(i).getPosition();

						// A gap under half the average merges the pair: tooth i takes over the
						// first hole lying after it, and the next tooth and that hole are removed.
						// Example: teeth at 10 and 14 with a hole at 12 leave one tooth at 12. A
						// hole after tooth i must exist for this lookup.
						if (distance < 0.5f * averageTeethDistance) {
							int j = 0;
							while (j < holes.size()
									&& !(holes.get(j).getPosition() > teeth.get(i)
											.getPosition()))
								++j;
							teeth.set(i, holes.get(j));
							teeth.remove(i + 1);
							holes.remove(j);

							++numberOfErrors;
							fixedError = true;
							break;
						} else if (distance > 1.5f * averageTeethDistance) {
							int j = 0;
							while (j < holes.size()
									&& !(holes.get(j).getPosition() > teeth.get(i)
											.getPosition()))
								++j;
							// A gap over 1.5 times the average gets a missing pair: with teeth at
							// 10 and 50, the first hole after 10 is moved to 40, a hole is
							// inserted at 20 and a tooth at 30. All three values use the original
							// teeth i and i + 1, because the tooth list changes only at the last
							// step.
							holes.set(j, new MiniMaxi(teeth.get(i).getPosition()
									+ 0.75f
									* (teeth.get(i + 1).getPosition() - teeth
											.get(i).getPosition()), false));
							holes.add(
									j,
									new MiniMaxi(teeth.get(i).getPosition()
											+ 0.25f
											* (teeth.get(i + 1).getPosition() - teeth
													.get(i).getPosition()), true));
							teeth.add(i + 1, new MiniMaxi(teeth.get(i)
									.getPosition()
									+ 0.5f
									* (teeth.get(i + 1).getPosition() - teeth
											.get(i).getPosition()), true));

							++numberOfErrors;
							fixedError = true;
							break;
						}
					}
				}

				if (!fixedError) {
					// Holes are checked only when no tooth repair happened in this round, using
					// the same rules with the two lists swapped.
					for (int i = 0; i < holes.size() - 1; ++i) {
						float distance = holes.get(i + 1).getPosition()
								- holes.get(i).getPosition();

						if (distance < 0.5f * averageHolesDistance) {
							int j = 0;
							while (j < teeth.size()
									&& !(teeth.get(j).getPosition() > holes.get(i)
											.getPosition()))
								++j;
							holes.set(i, teeth.get(j));
							holes.remove(i + 1);
							teeth.remove(j);

							++numberOfErrors;
							fixedError = true;
							break;
						} else if (distance > 1.5f * averageHolesDistance) {
							int j = 0;
							while (j < teeth.size()
									&& !(teeth.get(j).getPosition() > holes.get(i)
											.getPosition()))
								++j;
							teeth.set(j, new MiniMaxi(holes.get(i).getPosition()
									+ 0.75f
									* (holes.get(i + 1).getPosition() - holes
											.get(i).getPosition()), false));
							teeth.add(
									j,
									new MiniMaxi(holes.get(i).getPosition()
											+ 0.25f
											* (holes.get(i + 1).getPosition() - holes
													.get(i).getPosition()), true));
							holes.add(i + 1, new MiniMaxi(holes.get(i)
									.getPosition()
									+ 0.5f
									* (holes.get(i + 1).getPosition() - holes
											.get(i).getPosition()), true));

							++numberOfErrors;
							fixedError = true;
							break;
						}
					}
				}
			}
		}

		// Too many repairs: treat the perforation as imperfect
		if (numberOfErrors >= 5) {
			// Five or more repairs mean the band is too irregular to trust, so no teeth or holes
			// are kept for it.
			teeth.clear();
			holes.clear();

			perforation.setImperfect();
		}

		perforation.setTeeth(teeth);
		perforation.setHoles(holes);

		// Order the teeth and holes, holes get negative positions
		List<MiniMaxi> perfs = new ArrayList<MiniMaxi>();
		// Merges teeth and holes in position order into one list; holes are negated so the sign
		// alone tells the kind, and on equal positions the hole comes first.
		int t = 0;
		int h = 0;
		while (t < teeth.size() && h < holes.size()) {
			if (teeth.get(t).getPosition() < holes.get(h).getPosition()) {
				float position = teeth.get(t).getPosition();
				boolean isArtificial = teeth.get(t).isArtificial();
				perfs.add(new MiniMaxi(position, isArtificial));
				++t;
			} else {
				float position = -holes.get(h).getPosition();
				boolean isArtificial = holes.get(h).isArtificial();
				perfs.add(new MiniMaxi(position, isArtificial));
				++h;
			}
		}
		while (t < teeth.size()) {
			float position = teeth.get(t).getPosition();
			boolean isArtificial = teeth.get(t).isArtificial();
			perfs.add(new MiniMaxi(position, isArtificial));
			++t;
		}
		while (h < holes.size()) {
			float position = -holes.get(h).getPosition();
			boolean isArtificial = holes.get(h).isArtificial();
			perfs.add(new MiniMaxi(position, isArtificial));
			++h;
		}
		perforation.setPerfs(perfs);

		// Converts the smoothed boundary to pixel indices for drawing, using top or left as
		// possibly raised by the scan above; the float boundary is truncated before it is
		// multiplied by the row width.
		int[] p = new int[perf.length];

		int i = 0;
		if (edge == Edge.TOP || edge == Edge.BOTTOM) {
			for (int x = left; x <= right; ++x) {
				p[i] = (int) perf[i] * width + x;
				++i;
			}
		} else {
			for (int y = top; y <= bottom; ++y) {
				p[i] = y * width + (int) perf[i];
				++i;
			}
		}

		return p;
	}

	// Area
	private Area findArea(int color, int percentage, Area areaHint) {
		// Scans inward from each side of the hint, inset by one pixel, for the first row or column
		// where color reaches the given percentage; a side is set only when such a line is found
		// before the opposite side is reached. Every test spans the hint's full inset width or
		// height, not the sides found so far.
		Area area = new Area();

		int left = areaHint.getLeft() + 1;
		int right = areaHint.getRight() - 1;
		int top = areaHint.getTop() + 1;
		int bottom = areaHint.getBottom() - 1;

		int y = top;
		while (!isColorHorizontal(color, y, left, right, percentage)
				&& y < bottom)
			++y;
		if (y < bottom)
			area.setTop(y);

		y = bottom;
		while (!isColorHorizontal(color, y, left, right, percentage) && y > top)
			--y;
		if (y > top)
			area.setBottom(y);

		int x = left;
		while (!isColorVertical(color, x, top, bottom, percentage) && x < right)
			++x;
		if (x < right)
			area.setLeft(x);

		x = right;
		while (!isColorVertical(color, x, top, bottom, percentage) && x > left)
			--x;
		if (x > left)
			area.setRight(x);

		return area;
	}

	/**
	 * Pushes each side of a copy of innerArea outward while the color count of the line being
	 * examined stays above zero and does not exceed the count on the starting line, then adds
	 * thickness and clamps to the picture. Example for the top side with counts 50, 30, 10, 0
	 * moving upward from y0: the edge stops at y0 - 2, the last line with color, and becomes y0 -
	 * 2 - thickness. A side is moved only when both sides across it are set, since they bound the
	 * counted line.
	 */
	private Area findOuterArea(Area innerArea, int color, int thickness) {
		Area area = new Area(innerArea);

		int width = workingWidth;
		int height = workingHeight;

		int left = area.getLeft();
		int right = area.getRight();
		int top = area.getTop();
		int bottom = area.getBottom();

		int count;
		int start;

		// Move each edge outwards while the color count does not grow
		if (area.hasTop() && area.hasLeft() && area.hasRight()) {
			int y = area.getTop();
			count = start = countHorizontal(color, width, left, right, y);
			// Each iteration moves y and then counts the line beyond it, so the first line outside
			// the start is never counted itself.
			while (count <= start && count != 0 && y - 1 > 0) {
				--y;
				count = countHorizontal(color, width, left, right, y - 1);
			}
			area.setTop(y - thickness);
			if (area.getTop() < 0)
				area.setTop(0);
		}

		if (area.hasBottom() && area.hasLeft() && area.hasRight()) {
			int y = area.getBottom();
			count = start = countHorizontal(color, width, left, right, y);
			while (count <= start && count != 0 && y + 1 < height) {
				++y;
				count = countHorizontal(color, width, left, right, y + 1);
			}
			area.setBottom(y + thickness);
			if (area.getBottom() > height - 1)
				area.setBottom(height - 1);
		}

		if (area.hasLeft() && area.hasTop() && area.hasBottom()) {
			int x = area.getLeft();
			count = start = countVertical(color, width, top, bottom, x);
			while (count <= start && count != 0 && x - 1 > 0) {
				--x;
				count = countVertical(color, width, top, bottom, x - 1);
			}
			area.setLeft(x - thickness);
			if (area.getLeft() < 0)
				area.setLeft(0);
		}

		if (area.hasRight() && area.hasTop() && area.hasBottom()) {
			int x = area.getRight();
			count = start = countVertical(color, width, top, bottom, x);
			while (count <= start && count != 0 && x + 1 < width) {
				++x;
				count = countVertical(color, width, top, bottom, x + 1);
			}
			area.setRight(x + thickness);
			if (area.getRight() > width - 1)
				area.setRight(width - 1);
		}

		return area;
	}

	/**
	 * Moves each exact edge inward by 1.5 times its distance to the matching edge of the wider
	 * area, which the caller gives as the outer stamp area: exact top 120 with outer top 110 gives
	 * an inner top of 135. This keeps the inner area clear of the perforation band.
	 */
	private Area findInnerArea(Area roughArea, Area exactArea) {
		final double LIMIT = 1.5;

		Area innerArea = new Area();

		innerArea.setTop(exactArea.getTop()
				+ (int) (LIMIT * Math.abs(exactArea.getTop()
						- roughArea.getTop())));
		innerArea
				.setBottom(exactArea.getBottom()
						- (int) (LIMIT * Math.abs(exactArea.getBottom()
								- roughArea.getBottom())));
		innerArea
				.setLeft(exactArea.getLeft()
						+ (int) (LIMIT * Math.abs(exactArea.getLeft()
								- roughArea.getLeft())));
		innerArea.setRight(exactArea.getRight()
				- (int) (LIMIT * Math.abs(exactArea.getRight()
						- roughArea.getRight())));

		return innerArea;
	}

	/**
	 * Counts pixels of exactly this color on row y from left to right inclusive.
	 */
	private int countHorizontal(int color, int width, int left, int right,
			int y) {
		int count = 0;

		int p = y * width + left;
		for (int x = left; x <= right; ++x) {
			if (image[p] == color)
				++count;
			++p;
		}

		return count;
	}

	private int countVertical(int color, int width, int top, int bottom,
			int x) {
		int count = 0;

		for (int y = top; y <= bottom; ++y) {
			int p = y * width + x;
			if (image[p] == color)
				++count;
		}

		return count;
	}

	/**
	 * Returns as soon as the outcome is settled: true once the color count reaches percentage of
	 * the line, false once the other pixels alone make that impossible. Example: 100 pixels at 90
	 * percent need 90 matches, and the 10th non-matching pixel ends with false. The share is
	 * floored by integer division, so 45 pixels at 20 percent need 9.
	 */
	private boolean isColorHorizontal(int color, int y, int left, int right,
			int percentage) {
		int length = right - left + 1;
		int percentageLength = length * percentage / 100;
		int otherLength = length - percentageLength;

		int count = 0;
		int otherCount = 0;

		int p = y * workingWidth + left;
		for (int x = left; x <= right; ++x) {
			if (image[p] == color) {
				++count;
				if (count >= percentageLength)
					return true;
			} else {
				++otherCount;
				if (otherCount >= otherLength)
					return false;
			}
			++p;
		}

		return false;
	}

	/**
	 * Column version of isColorHorizontal with the same early exits and the same floored share.
	 */
	private boolean isColorVertical(int color, int x, int top, int bottom,
			int percentage) {
		int length = bottom - top + 1;
		int percentageLength = length * percentage / 100;
		int otherLength = length - percentageLength;

		int count = 0;
		int otherCount = 0;

		for (int y = top; y <= bottom; ++y) {
			int p = y * workingWidth + x;
			if (image[p] == color) {
				++count;
				if (count >= percentageLength)
					return true;
			} else {
				++otherCount;
				if (otherCount >= otherLength)
					return false;
			}
		}

		return false;
	}

	// Menu
	private void menu() {
		// The click handler switches on the row position, so its cases must follow the order of
		// this array.
		final String[] menuItems = { getString(R.string.menu_close),
				getString(R.string.menu_samples),
				getString(R.string.menu_info),
				getString(R.string.menu_whatsnew),
				getString(R.string.menu_preferences) };

		final ListPopupWindow popup = new ListPopupWindow(this);
		popup.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, menuItems));
		popup.setAnchorView(buttonMenu);
		popup.setContentWidth(getResources()
				.getDimensionPixelSize(R.dimen.menu_width));
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					finish();
					break;
				case 1:
					samples();
					break;
				case 2:
					info();
					break;
				case 3:
					whatsnew();
					break;
				case 4:
					preferences();
					break;
				}

				popup.dismiss();
			}
		});
		popup.show();
	}

	// - Info
	private void info() {
		// Each help dialog is kept in a field so onPause can dismiss it.
		infoDialog = Dialogs.showHelp(this, R.string.info_title, R.string.info_help);
	}

	// - Whatsnew
	private void whatsnew() {
		whatsnewDialog = Dialogs.showHelp(this, R.string.whatsnew_title, R.string.whatsnew_help);
	}

	// - Samples
	private void samples() {
		// Not cancellable, so the dialog closes through its own controls; a chosen sample arrives
		// in onSampleSelected.
		DialogFragment samplesFragment = SamplesFragment.newInstance();
		samplesFragment.setCancelable(false);
		samplesFragment.show(getFragmentManager(), "samples");
	}

	@Override
	public void onSampleSelected(String sample, float referenceWidthInMillimeters, float referenceHeightInMillimeters) {
		// A sample path is an asset path without the app name in it, which makes isSample true;
		// its own reference size replaces the preference values, and clear true drops earlier
		// adjustments.
		jpg = sample;
		this.referenceWidthInMillimeters = referenceWidthInMillimeters;
		this.referenceHeightInMillimeters = referenceHeightInMillimeters;
		preAnalysisTask = new PreAnalysisTask(true);
		preAnalysisTask.execute();
	}

	// - Preferences
	private void preferences() {
		// Not cancellable; changes come back through onPreferencesChanged.
		DialogFragment preferencesFragment = PreferencesFragment.newInstance();
		preferencesFragment.setCancelable(false);
		preferencesFragment.show(getFragmentManager(), "preferences");
	}

	@Override
	public void onPreferencesChanged() {
		// A sample carries its own reference size, so only a camera picture takes the reference
		// size from the preferences.
		if (!isSample()) {
			referenceWidthInMillimeters = PreferencesFragment
					.getReferenceWidth(preferences);
			referenceHeightInMillimeters = PreferencesFragment
					.getReferenceHeight(preferences);
		}

		int size = PreferencesFragment.getTextSizeInScaledPixels(preferences);
		textPerforation.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		textReferenceBlackArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		textReferenceStampArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		textMatches.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		// Re-runs the whole pre-analysis with clear true, because threshold and reference settings
		// affect every later step; adjustments are reset as a result.
		if (exists()) {
			preAnalysisTask = new PreAnalysisTask(true);
			preAnalysisTask.execute();
		}
	}

	// Image
	private void setBlackWhite() {
		// Threshold is the light-intensity preference plus 75, compared with the weighted luma
		// 0.299 R + 0.587 G + 0.114 B. Example: grey 100, 100, 100 has luma 100 and turns black
		// when the preference is 50 (threshold 125). Fully transparent pixels, such as the corners
		// uncovered by a turn or tilt, become white.
		int threshold = PreferencesFragment.getLightIntensity(preferences) + 75;
		for (int i = 0; i < image.length; ++i) {
			int p = image[i];

			int a = (p >> 24) & 0x000000ff;
			if (a == 0)
				p = Color.WHITE;
			else {
				int r = (p >> 16) & 0x000000ff;
				int g = (p >> 8) & 0x000000ff;
				int b = p & 0x000000ff;

				int light = (r * 299 + g * 587 + b * 114) / 1000;

				if (light < threshold)
					p = Color.BLACK;
				else
					p = Color.WHITE;
			}

			image[i] = p;
		}
	}

	/**
	 * Turns the area's interior, excluding its border lines, into opaque grey with the same luma
	 * weights; the analysis runs it on the restored colour pixels so the perforation bands stand
	 * out under the red markers.
	 */
	private void setGreyScale(Area area) {
		int left = area.getLeft() + 1;
		int right = area.getRight() - 1;
		int top = area.getTop() + 1;
		int bottom = area.getBottom() - 1;

		for (int y = top; y <= bottom; ++y) {
			int p = y * workingWidth;
			p += left;

			for (int x = left; x <= right; ++x) {
				int c = image[p];

				int a = (c >> 24) & 0x000000ff;
				if (a == 0)
					c = Color.WHITE;
				else {
					int r = (c >> 16) & 0x000000ff;
					int g = (c >> 8) & 0x000000ff;
					int b = c & 0x000000ff;

					int grey = (r * 299 + g * 587 + b * 114) / 1000;

					c = (255 << 24 | grey << 16 | grey << 8 | grey);
				}
				image[p] = c;

				++p;
			}
		}
	}

	/**
	 * Repeats passes over the area's interior until a pass flips no pixel. A pixel flips between
	 * black and white when at least maxIsolation of its neighbours inside the interior differ: 5
	 * of 8 in the middle, 4 of 5 on an edge line and 3 of 3 in a corner. Any colour other than
	 * black flips to black, so the area should hold only black and white.
	 */
	private void removeIsolatedPixels(int width, Area area) {
		int left = area.getLeft() + 1;
		int right = area.getRight() - 1;
		int top = area.getTop() + 1;
		int bottom = area.getBottom() - 1;

		boolean isUnstable = true;
		while (isUnstable) {
			isUnstable = false;

			for (int y = top; y <= bottom; ++y) {
				int p = y * width + left;

				for (int x = left; x <= right; ++x) {
					int c = image[p];
					int maxIsolation = 5;
					if (y == top || y == bottom)
						--maxIsolation;
					if (x == left || x == right)
						--maxIsolation;

					int isolation = 0;
					for (int dy = y == top ? 0 : -1; dy <= (y == bottom ? 0
							: 1); ++dy)
						for (int dx = x == left ? 0 : -1; dx <= (x == right ? 0
								: 1); ++dx)
							if (image[(y + dy) * width + (x + dx)] != c)
								++isolation;
					if (isolation >= maxIsolation) {
						c = c == Color.BLACK ? Color.WHITE : Color.BLACK;
						image[p] = c;
						isUnstable = true;
					}

					++p;
				}
			}
		}
	}

	// Rotate and tilt
	private void rotateLeft() {
		// Each adjustment only changes its counter and re-runs the analysis from originalBitmap
		// with clear false, so all presses so far are applied together to the untouched crop.
		--rotateLeft;
		startAnalysis(false);
	}

	private void rotateRight() {
		++rotateRight;
		startAnalysis(false);
	}

	private void tiltTop() {
		++tiltTop;
		startAnalysis(false);
	}

	private void tiltBottom() {
		++tiltBottom;
		startAnalysis(false);
	}

	private void tiltLeft() {
		++tiltLeft;
		startAnalysis(false);
	}

	private void tiltRight() {
		++tiltRight;
		startAnalysis(false);
	}

	private void tiltUpperLeft() {
		++tiltUpperLeft;
		startAnalysis(false);
	}

	private void tiltUpperRight() {
		++tiltUpperRight;
		startAnalysis(false);
	}

	private void tiltLowerLeft() {
		++tiltLowerLeft;
		startAnalysis(false);
	}

	private void tiltLowerRight() {
		++tiltLowerRight;
		startAnalysis(false);
	}

	// Grid
	private void toggleGrid() {
		// Only the overlay depends on the flag, but the whole analysis is re-run to redraw it on
		// fresh pixels.
		showGrid = !showGrid;
		startAnalysis(false);
	}

	// Share
	private void share() {
		// Grabs the root view's drawing cache cropped to screenDimension, the area above the
		// buttons, and writes it as a JPEG of quality 90 to jpgResult. The chooser is started in
		// the finally block, so it opens even when writing failed and then shares whatever file
		// already exists at that path.
		try {
			View view = result.getRootView();
			view.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0, 0,
					screenDimension.getWidth(), screenDimension.getHeight());
			view.setDrawingCacheEnabled(false);

			File file = new File(jpgResult);
			try (OutputStream fOut = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
				fOut.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Sharing intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + jpgResult));

			startActivity(Intent.createChooser(intent, "Share "
					+ getResources().getString(R.string.app_name) + " Result"));
		}
	}

	// Varieties
	private void varieties() {
		// Not cancellable; the selection comes back through onStampSelected, which dismisses the
		// dialog by its tag.
		DialogFragment varietiesFragment = VarietiesFragment.newInstance();
		varietiesFragment.setCancelable(false);
		varietiesFragment.show(getFragmentManager(), "varieties");
	}

	/**
	 * The fragment must still be registered under the tag "varieties", since the cast result is
	 * dismissed directly. The stored values come back from the PreferencesFragment setters and are
	 * kept as the current selection.
	 */
	@Override
	public void onStampSelected(int selectedCountry, int selectedCategory,
			int selectedStamp) {
		((DialogFragment) getFragmentManager().findFragmentByTag("varieties"))
				.dismiss();

		this.selectedCountry = PreferencesFragment.setSelectedCountry(
				preferences, selectedCountry);
		this.selectedCategory = PreferencesFragment.setSelectedCategory(
				preferences, selectedCategory);
		this.selectedStamp = PreferencesFragment.setSelectedStamp(preferences,
				selectedStamp);

		updateMatches();
	}

	/**
	 * Does nothing unless a stamp is selected and the last analysis produced a measured
	 * referenceStamp. It builds an HTML block with the stamp picture, then one line per variety
	 * with an icon named by the comparison result, the name padded to the longest name, and its
	 * perforation; the OR of all detail bits adds an explanation at the end.
	 */
	private void updateMatches() {
		int country = selectedCountry;
		int category = selectedCategory;
		int stamp = selectedStamp;

		if (isSelected() && referenceStamp != null) {
			daoConnection.open();

			StringBuilder matches = new StringBuilder();
			matches.append("<img src='stamp'><br>");

			List<Variety> varieties = daoConnection.getVarieties(country, category, stamp);

			int maxVariety = 0;
			for (int v = 0; v < varieties.size(); ++v)
				maxVariety = Math.max(maxVariety, varieties.get(v).getVariety().length());

			// Variety comparison
			int detail = 0;
			for (int v = 0; v < varieties.size(); ++v) {
				Variety variety = varieties.get(v);
				detail |= variety.getDetail();
				// The format left-justifies the variety name to maxVariety characters, e.g. width
				// 3 turns A into A followed by two spaces; the monospace typeface set in
				// initialize keeps the columns aligned.
				matches.append("<img src='").append(variety.compare(referenceStamp)).append("'>")
						.append(String.format(
								"&nbsp;<b>%1$-" + maxVariety
										+ "s&nbsp;",
								variety.getVariety())).append(
								variety.getPerforationInQuarters());
				// Adds a break after every line but the last, and after the last too when a detail
				// explanation follows.
				if (v < varieties.size() - 1 || detail != 0)
					matches.append("<br>");
			}

			// Detail explanation
			if (detail != 0) {
				matches.append("<small><font color='grey'>")
						.append(Detail.getDescriptionByBits(detail, "<br>"))
						.append("</font></small>");
			}

			// Copied into a final local because the image getter is an anonymous class; icons are
			// sized to the text height plus 2 pixels.
			final float size = textMatches.getTextSize();
			textMatches.setText(Html.fromHtml(matches.toString(),
					new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							Drawable drawable = null;
							// The source stamp loads the asset country/category/stamp.jpg at twice
							// its intrinsic size, and a failure there leaves the drawable null;
							// any other source is looked up as a drawable resource of that name.
							if (source.equals("stamp")) {
								try {
									InputStream ims = context
											.getAssets()
											.open(country
													+ "/"
													+ category
													+ "/"
													+ stamp + ".jpg");

									drawable = Drawable.createFromStream(ims,
											null);
									ims.close();
									// Show the stamp at double its size
									drawable.setBounds(
											0,
											0,
											drawable.getIntrinsicWidth() * 2,
											drawable.getIntrinsicHeight() * 2);
								} catch (Exception e) {
								}
							} else {
								int id = context.getResources().getIdentifier(
										source, "drawable",
										context.getPackageName());
								drawable = context.getResources().getDrawable(
										id);
								drawable.setBounds(0, 0, (int) size + 2,
										(int) size + 2);
							}
							return drawable;
						}
					}, null));

			textMatches.setVisibility(View.VISIBLE);
			buttonClose.setVisibility(View.VISIBLE);

			daoConnection.close();
		}
	}

	/**
	 * A zero in any part means no selection; close() writes zeros to clear it.
	 */
	private boolean isSelected() {
		return selectedCountry != 0 && selectedCategory != 0
				&& selectedStamp != 0;
	}

	// Close
	private void close() {
		// Works in two steps: the first press clears a selection, hides the matches and keeps the
		// button only for a sample; with no selection, a press on a sample returns to the camera
		// picture and its preference reference size, and analyses it when the file exists.
		if (isSelected()) {
			selectedCountry = PreferencesFragment
					.setSelectedCountry(preferences, 0);
			selectedCategory = PreferencesFragment.setSelectedCategory(
					preferences, 0);
			selectedStamp = PreferencesFragment.setSelectedStamp(preferences, 0);

			textMatches.setVisibility(View.GONE);

			if (!isSample())
				buttonClose.setVisibility(View.GONE);
		} else if (isSample()) {
			jpg = jpgCamera;
			referenceWidthInMillimeters = PreferencesFragment
					.getReferenceWidth(preferences);
			referenceHeightInMillimeters = PreferencesFragment
					.getReferenceHeight(preferences);

			result.setVisibility(View.GONE);

			// Setting both error flags before showUserInterface leaves only the menu and camera
			// buttons visible.
			hideUserInterface();
			errorInPreAnalysis = true;
			errorInAnalysis = true;
			showUserInterface();

			if (exists()) {
				preAnalysisTask = new PreAnalysisTask(true);
				preAnalysisTask.execute();
			}
		}
	}

	/**
	 * The camera path lies in a folder named after the app, while sample asset paths do not
	 * contain that name.
	 */
	private boolean isSample() {
		return !jpg.contains(getString(R.string.app_name));
	}

	/**
	 * Samples are bundled assets and are taken as present; a camera picture must exist as a file.
	 */
	private boolean exists() {
		boolean existence = false;
		if (isSample())
			existence = true;
		else {
			File file = new File(jpg);
			existence = file.exists();
		}
		return existence;
	}

	// AsyncTask
	private class PreAnalysisTask extends AsyncTask<Void, Void, Error> {
		/**
		 * Message of the most recent failure to open the picture, passed as detail of the file
		 * error.
		 */
		private String error;

		private Area thumbnailArea = new Area();
		private Bitmap thumbnailBitmap;
		private Area blackRoughArea = new Area();
		private Area blackOuterArea = new Area();

		/**
		 * Passed on to startAnalysis when the pre-analysis succeeds, deciding whether the
		 * adjustments are reset.
		 */
		private final boolean clear;

		public PreAnalysisTask(boolean clear) {
			this.clear = clear;
		}

		/**
		 * Opens a fresh stream on every call because each decode consumes one; it is called for
		 * the bounds, for the thumbnail and for the region decoder.
		 */
		private InputStream getInputStream() {
			InputStream inputStream = null;
			if (isSample()) {
				try {
					inputStream = getAssets().open(jpg);
				} catch (Exception e) {
					error = e.getMessage();
				}
			}
			else {
				try {
					inputStream = new FileInputStream(jpg);
				} catch (Exception e) {
					error = e.getMessage();
				}
			}
			return inputStream;
		}

		@Override
		protected Error doInBackground(Void... parameters) {
			Error failure = null;

			try {
				InputStream inputStream = getInputStream();

				if (inputStream == null) {
					failure = new Error(Subject.FILE, String.format(getString(R.string.open_error_picture), jpg), error);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set only the size is read, no pixels are allocated.
					BitmapFactory.decodeStream(inputStream, null, options);

					int bitmapWidth = options.outWidth;
					int bitmapHeight = options.outHeight;
					inputStream.close();

					boolean isLandscape = false;

					// A landscape picture is measured as if already upright, so the scale is
					// chosen against maxDimension in portrait orientation; the thumbnail is turned
					// 90 degrees after decoding.
					if (bitmapWidth > bitmapHeight) {
						bitmapWidth = options.outHeight;
						bitmapHeight = options.outWidth;
						isLandscape = true;
					}

					// inSampleSize is the smallest power of two not below floor(1 + ratio),
					// starting from 2. Example: a 3000 x 4000 upright picture against a 1080 x
					// 1000 limit gives ratios 2.78 and 4.0, floor(5.0) = 5, so scale is 8.
					int scale = 1;
					if (bitmapWidth > maxDimension.getWidth()
							|| bitmapHeight > maxDimension.getHeight()) {
						float widthRatio = (float) bitmapWidth
								/ maxDimension.getWidth();
						float heightRatio = (float) bitmapHeight
								/ maxDimension.getHeight();

						float ratio = Math.max(widthRatio, heightRatio);
						int scaleTheoretical = (int) Math
								.floor(1 + ratio);
						scale = 2;
						while (scale < scaleTheoretical)
							scale *= 2;
					}

					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;

					inputStream = getInputStream();
					thumbnailBitmap = BitmapFactory.decodeStream(inputStream,
							null, options);
					inputStream.close();

					// After decoding, outWidth and outHeight hold the downsampled landscape size;
					// bitmapHeight keeps that unrotated height for the region mapping below.
					if (isLandscape) {
						bitmapWidth = options.outWidth;
						bitmapHeight = options.outHeight;

						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap,
								0, 0, bitmapWidth, bitmapHeight, matrix, true);
					}

					// Publish initial result, or stop when cancelled
					if (isCancelled()) {
						failure = null;
					} else {
						// Shows the thumbnail on the UI thread while the search continues in the
						// background.
						publishProgress();

						// The helpers read image and workingWidth, so both are switched to the
						// thumbnail before any of them runs.
						workingWidth = thumbnailBitmap.getWidth();
						workingHeight = thumbnailBitmap.getHeight();

						image = new int[thumbnailBitmap.getWidth()
								* thumbnailBitmap.getHeight()];
						thumbnailBitmap.getPixels(image, 0,
								thumbnailBitmap.getWidth(), 0, 0,
								thumbnailBitmap.getWidth(),
								thumbnailBitmap.getHeight());

						setBlackWhite();

						// Is picture surrounded by white?
						thumbnailArea = new Area(1,
								thumbnailBitmap.getHeight() - 2, 1,
								thumbnailBitmap.getWidth() - 2);

						// Each line one pixel inside the border must be at least 90 percent white,
						// otherwise the reference frame is taken to touch the picture edge.
						int percentage = 90;
						boolean isWhiteTop = isColorHorizontal(Color.WHITE,
								thumbnailArea.getTop(),
								thumbnailArea.getLeft(),
								thumbnailArea.getRight(), percentage);
						boolean isWhiteBottom = isColorHorizontal(Color.WHITE,
								thumbnailArea.getBottom(),
								thumbnailArea.getLeft(),
								thumbnailArea.getRight(), percentage);
						boolean isWhiteLeft = isColorVertical(Color.WHITE,
								thumbnailArea.getLeft(),
								thumbnailArea.getTop(),
								thumbnailArea.getBottom(), percentage);
						boolean isWhiteRight = isColorVertical(Color.WHITE,
								thumbnailArea.getRight(),
								thumbnailArea.getTop(),
								thumbnailArea.getBottom(), percentage);

						if (!isWhiteTop || !isWhiteBottom || !isWhiteLeft
								|| !isWhiteRight) {
							failure = new Error(
									Subject.PICTURE,
									getString(R.string.error_picture_edges_not_white)
											+ getString(R.string.hint_black_white));
						} else {
							// Twenty percent black in a row or column is enough to mark the rough
							// extent of the reference frame.
							int colorPercentage = 20;

							// Find rough black area
							blackRoughArea = findArea(Color.BLACK,
									colorPercentage, thumbnailArea);
							if (!blackRoughArea.isValid()) {
								failure = new Error(Subject.PICTURE,
										getString(R.string.error_reference_not_found)
												+ getString(R.string.hint_black_white));
							} else {
								// Get the outer black area of the reference
								blackOuterArea = findOuterArea(blackRoughArea,
										Color.BLACK, 5);
								if (!blackOuterArea.isValid()) {
									failure = new Error(
											Subject.PICTURE,
											getString(R.string.error_isolating_reference)
													+ getString(R.string.hint_black_white));
								} else {
									// A third stream for BitmapRegionDecoder; the region is cut
									// from the full-resolution file.
									inputStream = getInputStream();

									// Thumbnail coordinates times the sample size give coordinates
									// in the full picture.
									Rect outerBlackRect = new Rect(
											blackOuterArea.getLeft() * scale,
											blackOuterArea.getTop() * scale,
											blackOuterArea.getRight() * scale,
											blackOuterArea.getBottom() * scale);

									// Use BitmapRegionDecoder to get the
									// original image at the suspected
									// blackOuterArea location
									BitmapRegionDecoder decoder = BitmapRegionDecoder
											.newInstance(inputStream, false);
									inputStream.close();

									// For a landscape file the thumbnail was turned clockwise, so
									// an upright point (x, y) lies at (y, H - x) in the file, with
									// H the unrotated thumbnail height: left comes from top, top
									// from H - right, right from bottom and bottom from H - left.
									if (isLandscape) {
										outerBlackRect = new Rect(
												blackOuterArea.getTop() * scale,
												(bitmapHeight - blackOuterArea
														.getRight()) * scale,
												blackOuterArea.getBottom()
														* scale,
												(bitmapHeight - blackOuterArea
														.getLeft())
														* scale);
									}

									// Decodes only the reference region at full resolution; the
									// decoder is released right after.
									originalBitmap = decoder.decodeRegion(
											outerBlackRect, null);
									decoder.recycle();

									if (originalBitmap == null) {
										failure = new Error(
												Subject.PICTURE,
												getString(R.string.error_isolating_reference)
														+ getString(R.string.hint_black_white));
									} else {
										if (isLandscape) {
											Matrix matrix = new Matrix();
											matrix.postRotate(90);
											originalBitmap = Bitmap
													.createBitmap(originalBitmap,
															0, 0,
															originalBitmap
																	.getWidth(),
															originalBitmap
																	.getHeight(),
															matrix, true);
										}

										// Shrinks by the smaller of the two ratios so the crop
										// fits maxDimension while keeping its aspect: 2000 x 1500
										// against 1080 x 1000 uses min(0.54, 0.667) = 0.54 and
										// gives 1080 x 810.
										if (originalBitmap.getWidth() > maxDimension
												.getWidth()
												|| originalBitmap.getHeight() > maxDimension
														.getHeight()) {
											float ratio = Math
													.min((float) maxDimension
															.getWidth()
															/ originalBitmap
																	.getWidth(),
															(float) maxDimension
																	.getHeight()
																	/ originalBitmap
																			.getHeight());
											int width = Math
													.round(originalBitmap
															.getWidth() * ratio);
											int height = Math
													.round(originalBitmap
															.getHeight() * ratio);
											originalBitmap = Bitmap
													.createScaledBitmap(
															originalBitmap,
															width, height, true);
										}

										// The analysis uses this size as the rotation pivot and
										// the tilt corners.
										originalDimension = new Dimension(
												originalBitmap.getWidth(),
												originalBitmap.getHeight());
									}
								}
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is an Error and not an Exception, so it needs its own catch to
				// become a memory failure.
				failure = new Error(Subject.MEMORY,
						getString(R.string.error_not_enough_memory));
			} catch (Exception e) {
				failure = new Error(Subject.COMPUTATION,
						getString(R.string.error_on_computation),
						e.getMessage(), Log.getStackTraceString(e));
			}

			return failure;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the previous crop is recycled here
			// because a new one replaces it.
			progressBar.setVisibility(View.VISIBLE);
			result.setVisibility(View.INVISIBLE);
			hideUserInterface();
			errorInPreAnalysis = true;
			errorInAnalysis = true;
			if (originalBitmap != null) {
				originalBitmap.recycle();
				originalBitmap = null;
			}
			showErrorOnPreferences = true;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			showResult(thumbnailBitmap);
		}

		@Override
		protected void onPostExecute(Error error) {
			// The field is cleared so onPause has nothing left to cancel.
			if (isCancelled())
				onCancelled();
			else {
				preAnalysisTask = null;

				progressBar.setVisibility(View.GONE);

				// After a file, memory or computation failure the pixel array may not belong to
				// this thumbnail, so nothing is shown; other fatal errors show the thresholded
				// thumbnail so the user sees what the black and white split produced.
				if (error != null && error.isFatal()) {
					if (error.getSubject() == Subject.FILE
							|| error.getSubject() == Subject.MEMORY
							|| error.getSubject() == Subject.COMPUTATION) {
						; // Do not display a result
					} else {
						showResult(Bitmap.createBitmap(image,
								thumbnailBitmap.getWidth(),
								thumbnailBitmap.getHeight(),
								Bitmap.Config.ARGB_8888));
					}

					showUserInterface();

					errorDialog = Dialogs.showError(context, error);
				} else {
					errorInPreAnalysis = false;

					showResult(originalBitmap);

					// Only a pre-analysis without a fatal error starts the analysis, passing on
					// the clear flag.
					startAnalysis(clear);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the field and hides the progress bar; any exception thrown here is ignored.
			try {
				preAnalysisTask = null;
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				/* Ignore */}
		}
	}

	/**
	 * Produces the measurement from originalBitmap. doInBackground writes the shared fields
	 * workingBitmap, workingDimension, workingWidth, workingHeight, image and referenceStamp,
	 * while onPostExecute reads them on the UI thread to paint the overlays and texts.
	 */
	private class AnalysisTask extends AsyncTask<Void, Void, Error> {
		private Area workingArea = new Area();

		private String perforation;

		private Area blackRoughArea = new Area();
		private String referenceBlackArea;

		private Area blackOuterArea = new Area();
		private Area blackInnerArea = new Area();

		private Area stampRoughArea = new Area();
		private Area stampOuterArea = new Area();
		private Area stampExactArea = new Area();
		private Area stampInnerArea = new Area();
		private Area stampArea = new Area();
		private String referenceStampArea;

		private Corner cornerUpperLeft = null;
		private Corner cornerUpperRight = null;
		private Corner cornerLowerLeft = null;
		private Corner cornerLowerRight = null;

		private Perforation perforationTop = new Perforation();
		private Perforation perforationBottom = new Perforation();
		private Perforation perforationLeft = new Perforation();
		private Perforation perforationRight = new Perforation();

		private int[] perfTop = new int[0];
		private int[] perfBottom = new int[0];
		private int[] perfLeft = new int[0];
		private int[] perfRight = new int[0];

		/**
		 * The constructor runs on the UI thread in startAnalysis, so a clearing analysis zeroes
		 * the adjustments before the background work reads them in getRotateMatrix and
		 * getTiltMatrix.
		 */
		public AnalysisTask(boolean clear) {
			// Reset all adjustments
			if (clear) {
				rotateLeft = 0;
				rotateRight = 0;
				tiltTop = 0;
				tiltBottom = 0;
				tiltLeft = 0;
				tiltRight = 0;
				tiltUpperLeft = 0;
				tiltUpperRight = 0;
				tiltLowerLeft = 0;
				tiltLowerRight = 0;
				showGrid = false;
			}
		}

		@Override
		protected Error doInBackground(Void... parameters) {
			Error failure = null;

			try {
				// Rotation is applied first and tilt second, both in the coordinates of
				// originalBitmap.
				Matrix completeMatrix = new Matrix();

				Matrix rotateMatrix = getRotateMatrix();
				if (rotateMatrix != null)
					completeMatrix.postConcat(rotateMatrix);

				Matrix tiltMatrix = getTiltMatrix();
				if (tiltMatrix != null)
					completeMatrix.postConcat(tiltMatrix);

				// Rotation, tilting and scaling of original image to get
				// working bitmap
				if (rotateMatrix == null && tiltMatrix == null)
					workingBitmap = originalBitmap.copy(
							originalBitmap.getConfig(), true);
				else {
					// With a matrix, createBitmap enlarges the result so that the whole turned or
					// tilted picture fits, which is why it is scaled down again below.
					workingBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
							originalBitmap.getWidth(),
							originalBitmap.getHeight(), completeMatrix, true);
					// The corners that the turn or tilt uncovers stay transparent, so count as white.
					workingBitmap.setHasAlpha(true);
				}

				// Scales by the smaller ratio so the working bitmap fits maxDimension with its
				// aspect kept.
				if (workingBitmap.getWidth() > maxDimension.getWidth()
						|| workingBitmap.getHeight() > maxDimension.getHeight()) {
					float ratio = Math.min((float) maxDimension.getWidth()
							/ workingBitmap.getWidth(), (float) maxDimension
							.getHeight() / workingBitmap.getHeight());
					int width = Math.round(workingBitmap.getWidth() * ratio);
					int height = Math.round(workingBitmap.getHeight() * ratio);
					workingBitmap = Bitmap.createScaledBitmap(workingBitmap,
							width, height, true);
				}

				// showPerforation and findPerfs use this size as the row width.
				workingDimension = new Dimension(workingBitmap.getWidth(),
						workingBitmap.getHeight());

				// Publish initial result, or stop when cancelled
				if (isCancelled()) {
					failure = null;
				} else {
					publishProgress();

					// From here on every helper works on the working bitmap's pixels.
					workingWidth = workingBitmap.getWidth();
					workingHeight = workingBitmap.getHeight();

					image = new int[workingBitmap.getWidth()
							* workingBitmap.getHeight()];

					workingBitmap.getPixels(image, 0,
							workingBitmap.getWidth(), 0, 0,
							workingBitmap.getWidth(), workingBitmap.getHeight());

					// The working pixels are thresholded in place; onPostExecute reads the
					// untouched colours back from workingBitmap before drawing.
					setBlackWhite();

					// Is picture surrounded by white?
					workingArea = new Area(0, workingBitmap.getHeight() - 1, 0,
							workingBitmap.getWidth() - 1);

					// Unlike the thumbnail check, the outermost rows and columns are tested, each
					// needing 90 percent white.
					int percentage = 90;
					boolean top = isColorHorizontal(Color.WHITE,
							workingArea.getTop(), workingArea.getLeft(),
							workingArea.getRight(), percentage);
					boolean bottom = isColorHorizontal(Color.WHITE,
							workingArea.getBottom(), workingArea.getLeft(),
							workingArea.getRight(), percentage);
					boolean left = isColorVertical(Color.WHITE,
							workingArea.getLeft(), workingArea.getTop(),
							workingArea.getBottom(), percentage);
					boolean right = isColorVertical(Color.WHITE,
							workingArea.getRight(), workingArea.getTop(),
							workingArea.getBottom(), percentage);

					if (!top || !bottom || !left || !right) {
						failure = new Error(
								Subject.PICTURE,
								getString(R.string.error_picture_edges_not_white)
										+ getString(R.string.hint_black_white));
					} else {
						// The same 20 percent rough search as in the pre-analysis, now on the
						// adjusted picture.
						int colorPercentage = 20;

						// Find rough black area
						blackRoughArea = findArea(Color.BLACK, colorPercentage,
								workingArea);
						if (!blackRoughArea.isValid()) {
							failure = new Error(Subject.PICTURE,
									getString(R.string.error_reference_not_found)
											+ getString(R.string.hint_black_white));
						} else {
							// Get the outer black area of the reference
							blackOuterArea = findOuterArea(blackRoughArea,
									Color.BLACK, 1);
							// An outer margin of one pixel keeps the black area tight around the
							// frame here.
							if (!blackOuterArea.isValid()) {
								failure = new Error(Subject.PICTURE,
										getString(R.string.error_isolating_reference)
												+ getString(R.string.hint_black_white));
							} else {
								// Each corner is searched over 100 anti-diagonals from the
								// matching corner of the outer black area; a corner that is not
								// found stays null and is then not drawn.
								cornerUpperLeft = findCorner(
										blackOuterArea,
										Corner.Corners.UPPER_LEFT,
										100);
								cornerUpperRight = findCorner(
										blackOuterArea,
										Corner.Corners.UPPER_RIGHT,
										100);
								cornerLowerLeft = findCorner(
										blackOuterArea,
										Corner.Corners.LOWER_LEFT,
										100);
								cornerLowerRight = findCorner(
										blackOuterArea,
										Corner.Corners.LOWER_RIGHT,
										100);

								// Find the inner black area within the rough
								// black area
								colorPercentage = 90;
								// Lines that are at least 90 percent black bound the solid part of
								// the frame inside the rough area.
								blackInnerArea = findArea(Color.BLACK,
										colorPercentage, blackRoughArea);
								if (!blackInnerArea.isValid()) {
									failure = new Error(Subject.PICTURE,
											getString(R.string.error_reference_not_found)
													+ getString(R.string.hint_black_white));
								} else {
									// Get the rough stamp area
									colorPercentage = 20;
									// The stamp is white inside the black frame, so 20 percent
									// white per line gives its rough extent.
									stampRoughArea = findArea(Color.WHITE,
											colorPercentage, blackInnerArea);
									if (!stampRoughArea.isValid()) {
										failure = new Error(Subject.PICTURE,
												getString(R.string.error_stamp_not_found)
														+ getString(R.string.hint_black_white));
									} else {
										// Get the outer stamp area
										stampOuterArea = findOuterArea(
												stampRoughArea, Color.WHITE, 3);
										// A margin of three pixels around the outer stamp area.
										if (!stampOuterArea.isValid()) {
											failure = new Error(Subject.PICTURE,
													getString(R.string.error_isolating_stamp)
															+ getString(R.string.hint_black_white));
										} else {
											// A looser 10 percent white area inside the black
											// frame, used only for the stamp size description.
											stampArea = findArea(Color.WHITE,
													10, blackInnerArea);
											
											// Find exact stamp area, lowering the percentage until found
											colorPercentage = 50;
											// The exact stamp area is searched at 50 percent white
											// and then at 5 percent less each time down to 20, at
											// most seven attempts, until one gives a valid area.
											while (!stampExactArea.isValid()
													&& colorPercentage >= 20) {
												stampExactArea = findArea(
														Color.WHITE,
														colorPercentage,
														stampOuterArea);
												if (!stampExactArea.isValid()) {
													colorPercentage -= 5;
												}
											}
											if (!stampExactArea.isValid()) {
												failure = new Error(Subject.PICTURE,
														getString(R.string.error_stamp_not_found)
																+ getString(R.string.hint_black_white));
											} else {
												// Get the inner stamp area without the perforation
												stampInnerArea = findInnerArea(stampOuterArea, stampExactArea);

												// Once the inner area is valid, the four perforation
												// bands are built between the outer and inner stamp
												// edges; the top and bottom bands span the inner
												// width and the left and right bands the inner
												// height, so the corners are not part of any band.
												if (!stampInnerArea.isValid()) {
													failure = new Error(Subject.PICTURE,
															getString(R.string.error_stamp_not_found)
																	+ getString(R.string.hint_black_white));
												} else {
													// Separate perforation on
													// each side
													perforationTop = new Perforation(
															stampOuterArea.getTop(),
															stampInnerArea.getTop(),
															stampInnerArea.getLeft(),
															stampInnerArea.getRight(),
															Edge.TOP);

													perforationBottom = new Perforation(
															stampInnerArea.getBottom(),
															stampOuterArea.getBottom(),
															stampInnerArea.getLeft(),
															stampInnerArea.getRight(),
															Edge.BOTTOM);

													perforationLeft = new Perforation(
															stampInnerArea.getTop(),
															stampInnerArea.getBottom(),
															stampOuterArea.getLeft(),
															stampInnerArea.getLeft(),
															Edge.LEFT);

													perforationRight = new Perforation(
															stampInnerArea.getTop(),
															stampInnerArea.getBottom(),
															stampInnerArea.getRight(),
															stampOuterArea.getRight(),
															Edge.RIGHT);

													// Noise is removed inside each band before its
													// boundary is traced, so single stray pixels do not
													// create false teeth or holes.
													removeIsolatedPixels(
															workingWidth,
															perforationTop.getArea());
													removeIsolatedPixels(
															workingWidth,
															perforationBottom.getArea());
													removeIsolatedPixels(
															workingWidth,
															perforationLeft.getArea());
													removeIsolatedPixels(
															workingWidth,
															perforationRight.getArea());

													// Each call also stores teeth, holes and the signed
													// perfs list in its Perforation, which
													// showTeethAndHoles and showGrid read later.
													perfTop = findPerfs(perforationTop);
													perfBottom = findPerfs(perforationBottom);
													perfLeft = findPerfs(perforationLeft);
													perfRight = findPerfs(perforationRight);

													// Without a reference size no measurement is
													// possible: the texts get placeholders,
													// referenceStamp is cleared so updateMatches shows
													// nothing, and the reference error is returned while
													// the overlays are still drawn.
													if (referenceWidthInMillimeters == 0f
															|| referenceHeightInMillimeters == 0f) {
														perforation = "<b><font color='grey'>Perforation</font> Unknown";
														referenceBlackArea = "<b><font color='grey'>Reference</font> Unspecified";
														referenceStampArea = "<b><font color='grey'>Stamp</font> Unknown";
														referenceStamp = null;

														failure = new Error(Subject.REFERENCE, getString(R.string.error_missing_reference));
													} else {
														// The reference width is measured on the stamp's
														// exact top and bottom rows and its height on the
														// exact left and right columns, one pixel count per
														// edge.
														int referenceWidthTopInPixels = getReferencePixels(
																blackOuterArea,
																stampExactArea,
																Edge.TOP);
														int referenceWidthBottomInPixels = getReferencePixels(
																blackOuterArea,
																stampExactArea,
																Edge.BOTTOM);
														int referenceHeightLeftInPixels = getReferencePixels(
																blackOuterArea,
																stampExactArea,
																Edge.LEFT);
														int referenceHeightRightInPixels = getReferencePixels(
																blackOuterArea,
																stampExactArea,
																Edge.RIGHT);

														// Range limits from the preferences that every
														// edge's perforation value is computed with.
														int perforationMinimum = PreferencesFragment
																.getPerforationMinimum(preferences);
														int perforationMaximum = PreferencesFragment
																.getPerforationMaximum(preferences);

														// The four perforation values are passed in the
														// order top, right, bottom, left, each converted
														// with the reference length along that edge.
														referenceStamp = new Variety(
																context,
																perforationTop
																		.getPerforation(
																				referenceWidthTopInPixels,
																				referenceWidthInMillimeters,
																				perforationMinimum,
																				perforationMaximum),
																perforationRight
																		.getPerforation(
																				referenceHeightRightInPixels,
																				referenceHeightInMillimeters,
																				perforationMinimum,
																				perforationMaximum),
																perforationBottom
																		.getPerforation(
																				referenceWidthBottomInPixels,
																				referenceWidthInMillimeters,
																				perforationMinimum,
																				perforationMaximum),
																perforationLeft
																		.getPerforation(
																				referenceHeightLeftInPixels,
																				referenceHeightInMillimeters,
																				perforationMinimum,
																				perforationMaximum));

														perforation = referenceStamp
																.getPerforationDescription(PreferencesFragment
																		.getPerforationApproximation(preferences));
														referenceBlackArea = referenceStamp
																.getReferenceDescription(
																		referenceWidthInMillimeters,
																		referenceHeightInMillimeters);
														referenceStampArea = referenceStamp
																.getSizeDescription(stampArea,
																		referenceWidthInMillimeters,
																		referenceHeightInMillimeters,
																		referenceWidthTopInPixels,
																		referenceWidthBottomInPixels,
																		referenceHeightLeftInPixels,
																		referenceHeightRightInPixels);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError needs its own catch because it is not an Exception.
				failure = new Error(Subject.MEMORY,
						getString(R.string.error_not_enough_memory));
			} catch (Exception e) {
				failure = new Error(Subject.COMPUTATION,
						getString(R.string.error_on_computation),
						e.getMessage(), Log.getStackTraceString(e));
			}

			return failure;
		}

		@Override
		protected void onPreExecute() {
			// The previous working bitmap is recycled because the new analysis replaces it;
			// errorInPreAnalysis is left as it is, so revert stays available after a failed
			// analysis.
			progressBar.setVisibility(View.VISIBLE);
			hideUserInterface();
			errorInAnalysis = true;
			if (workingBitmap != null) {
				workingBitmap.recycle();
				workingBitmap = null;
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			showResult(workingBitmap);
		}

		@Override
		protected void onPostExecute(Error error) {
			if (isCancelled())
				onCancelled();
			else {
				// Cleared first so a later pause does not try to cancel a finished task.
				analysisTask = null;

				progressBar.setVisibility(View.GONE);

				// A fatal error shows the black and white pixels, so the user sees what the
				// thresholding produced. After a memory error the working bitmap or pixel array
				// may be missing or not belong to this picture, so nothing is shown.
				if (error != null && error.isFatal()) {
					if (error.getSubject() != Subject.MEMORY)
						showResult(Bitmap.createBitmap(image,
								workingBitmap.getWidth(), workingBitmap.getHeight(),
								Bitmap.Config.ARGB_8888));

					showUserInterface();

					errorDialog = Dialogs.showError(context, error);
				} else {
					// Thresholding overwrote image, so the original colours are read back from
					// workingBitmap before the overlays are drawn on them.
					workingBitmap.getPixels(image, 0,
							workingBitmap.getWidth(), 0, 0,
							workingBitmap.getWidth(), workingBitmap.getHeight());

					// Dotted red frame just outside the black reference.
					paintArea(blackOuterArea, Color.RED, THICKNESS, DOTTED_LINE);

					// With the grid on, the whole stamp is greyed so the grid lines stand out;
					// otherwise only the four perforation bands.
					if (showGrid)
						setGreyScale(stampOuterArea);
					else {
						setGreyScale(perforationTop.getArea());
						setGreyScale(perforationBottom.getArea());
						setGreyScale(perforationLeft.getArea());
						setGreyScale(perforationRight.getArea());
					}

					// Solid red frames drawn outward around each band.
					paintArea(perforationTop.getArea(), Color.RED, THICKNESS, SOLID_LINE);
					paintArea(perforationBottom.getArea(), Color.RED, THICKNESS, SOLID_LINE);
					paintArea(perforationLeft.getArea(), Color.RED, THICKNESS, SOLID_LINE);
					paintArea(perforationRight.getArea(), Color.RED, THICKNESS, SOLID_LINE);

					// Red triangles fill the four outer corners of the black frame.
					showCorner(cornerUpperLeft, Color.RED, THICKNESS);
					showCorner(cornerUpperRight, Color.RED, THICKNESS);
					showCorner(cornerLowerLeft, Color.RED, THICKNESS);
					showCorner(cornerLowerRight, Color.RED, THICKNESS);

					// Teeth and holes are drawn after the frames and corners so their markers stay
					// on top.
					showTeethAndHoles(perforationTop, THICKNESS);
					showTeethAndHoles(perforationBottom, THICKNESS);
					showTeethAndHoles(perforationLeft, THICKNESS);
					showTeethAndHoles(perforationRight, THICKNESS);

					// The grid is drawn last, through the holes and teeth of the top and left
					// bands.
					if (showGrid) {
						showGrid(stampExactArea, stampInnerArea, perforationTop,
								perforationBottom, Edge.TOP, THICKNESS);
						showGrid(stampExactArea, stampInnerArea, perforationLeft,
								perforationRight, Edge.LEFT, THICKNESS);
					}

					// The painted pixels become a new bitmap; workingBitmap itself keeps its
					// untouched colours.
					showResult(Bitmap.createBitmap(image,
							workingBitmap.getWidth(), workingBitmap.getHeight(),
							Bitmap.Config.ARGB_8888));

					// The three texts are HTML produced by the background work.
					textPerforation.setText(Html.fromHtml(perforation));
					textReferenceBlackArea.setText(Html
							.fromHtml(referenceBlackArea));
					textReferenceStampArea.setText(Html
							.fromHtml(referenceStampArea));

					// Needs the referenceStamp just computed, so it runs after the texts are set.
					updateMatches();

					errorInAnalysis = false;

					showUserInterface();

					// A non-fatal error, here the missing reference size, is shown at most once
					// per pre-analysis and offers a button that opens the preferences.
					if (error != null && showErrorOnPreferences) {
						errorDialog = Dialogs.showError(context, error,
								"Open Preferences",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										preferences();
									}
								});
						showErrorOnPreferences = false;
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the field and hides the progress bar; any exception thrown here is ignored.
			try {
				analysisTask = null;
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				/* Ignore */}
		}
	}

	/**
	 * Type of the previous extreme in findPerfs, used to require teeth and holes to alternate.
	 */
	private enum PerfType {
		TOOTH, HOLE
	}

	/**
	 * Places every view at absolute margins in a RelativeLayout computed from the screen size,
	 * wires the button handlers, and fixes screenDimension and maxDimension for all later layout
	 * and scaling.
	 */
	private void initialize() {
		// Initialize result
		result = (ImageView) findViewById(R.id.result);

		// Get screen size
		DisplayMetrics metrics = new DisplayMetrics();
		// Button size is min(100, width / 8): 100 on a 1080 pixel wide screen, 90 on a 720 one.
		// The block uses three rows at the bottom, with tilt bottom centred on the last row.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenDimension = new Dimension(metrics.widthPixels, metrics.heightPixels);

		// Create buttons

		// - Size of all buttons
		int buttonSize = Math.min(100, screenDimension.getWidth() / 8);

		// - Top of the bottom button row
		int bottomRowTop = screenDimension.getHeight() - buttonSize;

		// - Left edge of the rightmost button
		int rightButtonLeft = screenDimension.getWidth() - buttonSize;

		// - Menu
		Location locationMenu = new Location(0, bottomRowTop);
		buttonMenu = (ImageButton) findViewById(R.id.menu);
		formatButton(buttonMenu, buttonSize, locationMenu);
		// Menu and camera are shown at once; every other button stays hidden until
		// showUserInterface allows it.
		buttonMenu.setVisibility(View.VISIBLE);
		buttonMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menu();
			}
		});

		// - Camera
		Location locationCamera = new Location(rightButtonLeft,
				bottomRowTop);
		// The camera button sits at the right end of the bottom row, the menu at the left end.
		buttonCamera = (ImageButton) findViewById(R.id.capture);
		formatButton(buttonCamera, buttonSize, locationCamera);
		buttonCamera.setVisibility(View.VISIBLE);
		buttonCamera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				capture();
			}
		});

		// - Tilt bottom
		Location locationTiltBottom = new Location(
				screenDimension.getWidth() / 2 - buttonSize / 2,
				bottomRowTop);
		buttonTiltBottom = (ImageButton) findViewById(R.id.tilt_bottom);
		formatButton(buttonTiltBottom, buttonSize, locationTiltBottom);
		buttonTiltBottom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltBottom();
			}
		});

		// - Revert
		Location locationRevert = new Location(locationTiltBottom, 0, -buttonSize);
		// Revert sits one row above tilt bottom, and tilt top another row above it; the other
		// buttons are offset one button width to the side of these three.
		buttonRevert = (ImageButton) findViewById(R.id.revert);
		formatButton(buttonRevert, buttonSize, locationRevert);
		buttonRevert.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Revert re-runs the analysis with clear true, which zeroes every adjustment and
				// turns the grid off.
				startAnalysis(true);
			}
		});

		// - Tilt top
		Location locationTiltTop = new Location(locationRevert, 0, -buttonSize);
		buttonTiltTop = (ImageButton) findViewById(R.id.tilt_top);
		formatButton(buttonTiltTop, buttonSize, locationTiltTop);
		buttonTiltTop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltTop();
			}
		});

		// - Tilt lower left
		Location locationTiltLowerLeft = new Location(locationTiltBottom, -buttonSize, 0);
		buttonTiltLowerLeft = (ImageButton) findViewById(R.id.tilt_lower_left);
		formatButton(buttonTiltLowerLeft, buttonSize, locationTiltLowerLeft);
		buttonTiltLowerLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltLowerLeft();
			}
		});

		// - Tilt lower right
		Location locationTiltLowerRight = new Location(locationTiltBottom, buttonSize, 0);
		buttonTiltLowerRight = (ImageButton) findViewById(R.id.tilt_lower_right);
		formatButton(buttonTiltLowerRight, buttonSize, locationTiltLowerRight);
		buttonTiltLowerRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltLowerRight();
			}
		});

		// - Tilt left
		Location locationTiltLeft = new Location(locationRevert, -buttonSize, 0);
		buttonTiltLeft = (ImageButton) findViewById(R.id.tilt_left);
		formatButton(buttonTiltLeft, buttonSize, locationTiltLeft);
		buttonTiltLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltLeft();
			}
		});

		// - Tilt right
		Location locationTiltRight = new Location(locationRevert, buttonSize, 0);
		buttonTiltRight = (ImageButton) findViewById(R.id.tilt_right);
		formatButton(buttonTiltRight, buttonSize, locationTiltRight);
		buttonTiltRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltRight();
			}
		});

		// - Tilt upper left
		Location locationTiltUpperLeft = new Location(locationTiltTop, -buttonSize, 0);
		buttonTiltUpperLeft = (ImageButton) findViewById(R.id.tilt_upper_left);
		formatButton(buttonTiltUpperLeft, buttonSize, locationTiltUpperLeft);
		buttonTiltUpperLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltUpperLeft();
			}
		});

		// - Tilt upper right
		Location locationTiltUpperRight = new Location(locationTiltTop, buttonSize, 0);
		buttonTiltUpperRight = (ImageButton) findViewById(R.id.tilt_upper_right);
		formatButton(buttonTiltUpperRight, buttonSize, locationTiltUpperRight);
		buttonTiltUpperRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tiltUpperRight();
			}
		});

		// - Rotate left
		Location locationRotateLeft = new Location(locationTiltUpperLeft, -buttonSize, 0);
		buttonRotateLeft = (ImageButton) findViewById(R.id.rotate_left);
		formatButton(buttonRotateLeft, buttonSize, locationRotateLeft);
		buttonRotateLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rotateLeft();
			}
		});

		// - Rotate right
		Location locationRotateRight = new Location(locationTiltUpperRight, buttonSize, 0);
		buttonRotateRight = (ImageButton) findViewById(R.id.rotate_right);
		formatButton(buttonRotateRight, buttonSize, locationRotateRight);
		buttonRotateRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rotateRight();
			}
		});

		// - Grid
		Location locationGrid = new Location(locationTiltRight, buttonSize, 0);
		buttonGrid = (ImageButton) findViewById(R.id.grid);
		formatButton(buttonGrid, buttonSize, locationGrid);
		buttonGrid.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleGrid();
			}
		});

		// - Share
		Location locationShare = new Location(locationTiltLeft, -buttonSize, 0);
		buttonShare = (ImageButton) findViewById(R.id.share);
		formatButton(buttonShare, buttonSize, locationShare);
		buttonShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});

		// - Varieties
		Location locationVarieties = new Location(locationTiltLowerRight, buttonSize, 0);
		buttonVarieties = (ImageButton) findViewById(R.id.varieties);
		formatButton(buttonVarieties, buttonSize, locationVarieties);
		buttonVarieties.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				varieties();
			}
		});

		// - Close
		Location locationClose = new Location(locationTiltLowerLeft, -buttonSize, 0);
		buttonClose = (ImageButton) findViewById(R.id.close);
		formatButton(buttonClose, buttonSize, locationClose);
		buttonClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		// The usable screen height is cut to the top of the tilt-top row, so results, texts and
		// the progress bar stay above the button block. Example: height 1920 with buttons of 100
		// gives rows at 1820, 1720 and 1620, so the height becomes 1620.
		screenDimension = new Dimension(screenDimension.getWidth(), locationTiltTop.getTop());
		maxDimension = new Dimension(screenDimension.getWidth(), screenDimension.getHeight());
		
		// Caps the processed height at 1000 pixels and scales the width by the same factor: 1080 x
		// 1620 becomes 666 x 1000 after integer division.
		final int maxProcessingDimension = 1000;
		if (maxDimension.getHeight() > maxProcessingDimension) {
			maxDimension = new Dimension(
			maxDimension.getWidth() * maxProcessingDimension / maxDimension.getHeight(),
			maxProcessingDimension);
		}
		
		// Create texts
		Typeface typeface = Typeface.createFromAsset(getAssets(), "DroidSansMono.ttf");

		// Create text areas
		// - Black reference
		textReferenceBlackArea = (TextView) findViewById(R.id.black_reference);
		// All texts use the monospace typeface loaded above, which keeps the padded variety
		// columns in updateMatches aligned.
		Location locationBlackReference = new Location(
				screenDimension.getWidth() / 2, 0);
		formatText(textReferenceBlackArea, locationBlackReference, typeface);
		setOnMoveListener(textReferenceBlackArea);

		// - Stamp reference
		textReferenceStampArea = (TextView) findViewById(R.id.stamp_reference);
		Location locationStampReference = new Location(
				screenDimension.getWidth() / 2, screenDimension.getHeight() / 10);
		formatText(textReferenceStampArea, locationStampReference, typeface);
		setOnMoveListener(textReferenceStampArea);

		// - Stamp perforation
		textPerforation = (TextView) findViewById(R.id.stamp_perforation);
		Location locationStampPerforation = new Location(0, 0);
		formatText(textPerforation, locationStampPerforation, typeface);
		setOnMoveListener(textPerforation);

		// - Matches
		textMatches = (TextView) findViewById(R.id.text_matches);
		Location locationTextMatches = new Location(
				screenDimension.getWidth() / 3, screenDimension.getHeight() / 3);
		formatText(textMatches, locationTextMatches, typeface);
		setOnMoveListener(textMatches);

		// Create progress bar
		progressBar = (ProgressBar) findViewById(R.id.progress);
		// Hidden until a task starts, and centred within screenDimension using its current
		// measured size.
		progressBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar
				.getLayoutParams();
		layoutParams.leftMargin = (screenDimension.getWidth() - progressBar
				.getWidth()) / 2;
		layoutParams.topMargin = (screenDimension.getHeight() - progressBar
				.getHeight()) / 2;
		progressBar.setLayoutParams(layoutParams);
	}

	/**
	 * On touch down it stores the finger's offset inside the view and brings the view to the
	 * front; on each move it places the view so the finger keeps that offset, clamped to stay
	 * inside screenDimension. Returning true consumes every event, so the texts do not pass
	 * touches on.
	 */
	private void setOnMoveListener(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			int xOnDown;
			int yOnDown;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					xOnDown = (int) event.getX();
					yOnDown = (int) event.getY();

					view.bringToFront();
					break;

				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					int x = (int) event.getRawX() - xOnDown;
					int y = (int) event.getRawY() - yOnDown;
					x = Math.min(x, screenDimension.getWidth() - view.getWidth());
					y = Math.min(y, screenDimension.getHeight() - view.getHeight());
					x = Math.max(x, 0);
					y = Math.max(y, 0);
					layoutParams.leftMargin = x;
					layoutParams.topMargin = y;
					view.setLayoutParams(layoutParams);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Each button gets fresh layout params of size by size at the given margins, an inner padding
	 * of a tenth of its size, and starts GONE.
	 */
	private void formatButton(ImageButton imageButton, int size, Location location) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				size, size);
		layoutParams.leftMargin = location.getLeft();
		layoutParams.topMargin = location.getTop();
		imageButton.setLayoutParams(layoutParams);
		int border = size / 10;
		imageButton.setPadding(border, border, border, border);
		imageButton.setVisibility(View.GONE);
	}

	/**
	 * Keeps the layout's own params and only changes the margins; the text size comes from the
	 * preferences, and the view starts GONE until a result is shown.
	 */
	private void formatText(TextView textView, Location location, Typeface typeface) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView
				.getLayoutParams();
		layoutParams.leftMargin = location.getLeft();
		layoutParams.topMargin = location.getTop();
		textView.setLayoutParams(layoutParams);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				PreferencesFragment.getTextSizeInScaledPixels(preferences));
		textView.setTypeface(typeface);
		textView.setVisibility(View.GONE);
	}
}
