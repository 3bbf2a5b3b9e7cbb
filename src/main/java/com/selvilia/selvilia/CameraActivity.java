/*
 * Full-screen activity that opens the camera once the preview surface reports its size, then picks
 * preview and picture sizes from the screen size. It applies the best focus mode and the stored
 * zoom and flash, and writes the captured JPEG to the path given in the "jpgCamera" extra. Control
 * runs from onCreate, which sets the layout, buttons and surface callback, to surfaceChanged,
 * which configures the camera and starts the preview. A capture then goes through an optional
 * autofocus to jpgPictureCallback. Every exit goes through goBack, which returns RESULT_OK only
 * after a successful write and otherwise RESULT_CANCELED, with an optional Error extra.
 */
package com.selvilia.selvilia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CameraActivity extends Activity
{
	private SurfaceView surfacePreview;
	private SurfaceHolder surfaceHolder;
	private TextView textBackground;
	private ImageButton buttonClose;
	private ImageButton buttonZoomIn;
	private ImageButton buttonZoomOut;
	private ImageButton buttonFlash;
	private ImageButton buttonCapture;
	private Camera camera;
	/**
	 * Guards startPreview and stopPreview so each acts only on a state change; onPause can
	 * therefore call stopPreview even if the preview never started.
	 */
	private boolean isCameraInPreview;
	/**
	 * Set by setFocus, which leaves at most one of the three flags true; capture focuses before
	 * shooting when any is true.
	 */
	private boolean hasAutoFocusContinuous;
	private boolean hasAutoFocusMacro;
	private boolean hasAutoFocusAuto;
    private SharedPreferences sharedPreferences;
	/**
	 * Display size in pixels, read once in onCreate and used both for choosing camera sizes and
	 * for laying out the buttons.
	 */
	private Dimension screenSize;
	/**
	 * Output path taken from the "jpgCamera" extra; jpgPictureCallback writes the picture there.
	 */
	private String jpg;

	public CameraActivity()
	{
		isCameraInPreview = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any exception during setup ends the activity with an error result instead of crashing.
		try
		{
			// Window features must be requested before setContentView adds content, so these two
			// lines stay first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    jpg = getIntent().getStringExtra("jpgCamera");
			setContentView(R.layout.activity_camera);
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenSize = new Dimension(displayMetrics.widthPixels, displayMetrics.heightPixels);
			// configureButtons reads screenSize, so it must run after the line above; it must also
			// run before the camera is configured, because setFocus, setZoom and setFlash use the
			// views it finds.
			configureButtons();
			surfacePreview = (SurfaceView)findViewById(R.id.surface_preview);
			surfaceHolder = surfacePreview.getHolder();
			// Camera setup is deferred to surfaceChanged, when the surface has a size to show the
			// preview on.
			surfaceHolder.addCallback(surfaceCallback);
		}
		catch (Exception e)
		{
			returnError(getString(R.string.error_on_camera), e.getMessage(), Log.getStackTraceString(e));
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The preview is stopped before the camera is released, and camera is nulled so the next
		// surfaceChanged opens it again.
		stopPreview();
		if (camera != null)
			camera.release();
		camera = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		returnClosed();
	}

	private void stopPreview()
	{
		if (isCameraInPreview)
		{
			camera.stopPreview();
			isCameraInPreview = false;
		}
	}

	private void startPreview()
	{
		if (!isCameraInPreview)
		{
			camera.startPreview();
			isCameraInPreview = true;
		}
	}

	/**
	 * Only surfaceChanged does any work: it opens the camera if needed and reconfigures it on
	 * every size change.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
            Camera.Parameters parameters;
			if (camera == null)
			{
				// Open throws when the camera is busy in another app or its service fails.
				try
				{
					camera = Camera.open();
				}
				catch (RuntimeException e)
				{
					returnError(getString(R.string.error_on_camera), e.getMessage(), Log.getStackTraceString(e));
					return;
				}
				// Camera.open() opens the first back-facing camera and returns null when there is
				// none.
				if (camera == null)
				{
					returnError("There is no camera on the device.");
					return;
				}
			}
			try
			{
				camera.setPreviewDisplay(surfaceHolder);
			}
			catch (Exception e)
			{
				returnError("The camera cannot display the preview on the screen.");
			}
			try
			{
				parameters = camera.getParameters();
				parameters.setPictureFormat(ImageFormat.JPEG);
				StringBuilder previewSizes = new StringBuilder();
				Camera.Size previewSize = null;
				// Prefer the screen size, otherwise the tallest size fitting on the screen
				for (Camera.Size size : parameters.getSupportedPreviewSizes())
				{
					previewSizes.append(String.format("<br>- width: %d, height: %d", size.width, size.height));
                    // The first size seeds the choice. An exact screen-size match can then be
                    // replaced only by another exact match, since no later size passes either test
                    // below against it.
                    if (previewSize == null || (size.width == screenSize.getWidth() && size.height == screenSize.getHeight()))
					{
						previewSize = size;
						continue;
					}
                    // A size taller than the screen only wins over a taller current pick, so if
                    // nothing fits, the shortest is kept. Example for a 1920x1080 screen with
                    // sizes 1280x720, 1600x1200, 1440x1080 in that order: 720 is seeded, 1200 is
                    // skipped, and 1440x1080 replaces it as the tallest fitting size.
                    if (size.height <= screenSize.getHeight())
                    {
                        if (size.height > previewSize.height || previewSize.height > screenSize.getHeight())
                            previewSize = size;
                    }
                    else
                        if (size.height < previewSize.height)
                            previewSize = size;
				}
				if (previewSize == null)
					returnError("The camera does not have an appropriate preview size.<br><br>List of supported preview sizes:<br>" + previewSizes.toString());
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				StringBuilder pictureSizes = new StringBuilder();
				Camera.Size pictureSize = null;
				// Same choice as for the preview, at twice the screen size
				for (Camera.Size size : parameters.getSupportedPictureSizes())
				{
					pictureSizes.append(String.format("<br>- width: %d, height: %d", size.width, size.height));
					// The same rules, but the target is twice the screen: for 1920x1080, 3840x2160
					// is the exact match and heights up to 2160 count as fitting.
					if (pictureSize == null || (size.width == screenSize.getWidth() * 2 && size.height == screenSize.getHeight() * 2))
					{
						pictureSize = size;
						continue;
					}
					if (size.height <= screenSize.getHeight() * 2)
					{
						if (size.height > pictureSize.height || pictureSize.height > screenSize.getHeight() * 2)
							pictureSize = size;
					}
					else
						if (size.height < pictureSize.height)
							pictureSize = size;
				}
				if (pictureSize == null)
					returnError("The camera does not have an appropriate picture size.<br><br>List of supported picture sizes:<br>" + pictureSizes.toString());
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
				camera.setParameters(parameters);
				// The preview is shown at its own size and centred: 1440x1080 on a 1920x1080
				// screen gets left margin 240 and top margin 0; a preview larger than the screen
				// gets negative margins.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(previewSize.width, previewSize.height);
				layoutParams.leftMargin = (screenSize.getWidth() - previewSize.width) / 2;
				layoutParams.topMargin = (screenSize.getHeight() - previewSize.height) / 2;
				surfacePreview.setLayoutParams(layoutParams);
                // Each of these reads fresh parameters from the camera and writes them back, so
                // they run after setParameters above; the reverse order would let the older
                // parameters object overwrite focus, zoom and flash.
                setFocus();
                // Zoom and flash come from preferences, so they persist when the camera is left
                // and reopened.
                setZoom(getZoom());
                setFlash(getFlash());
			    startPreview();
			}
			catch (Exception e)
			{
				returnError(getString(R.string.error_on_camera), e.getMessage(), Log.getStackTraceString(e));
			}
		}
	};

	private void capture()
	{
		// The controls are disabled so another tap cannot start a second capture or change
		// settings while this one is pending.
		buttonCapture.setEnabled(false);
		buttonFlash.setEnabled(false);
		buttonZoomIn.setEnabled(false);
		buttonZoomOut.setEnabled(false);
		if (hasAutoFocusContinuous || hasAutoFocusMacro || hasAutoFocusAuto)
			camera.autoFocus(autoFocusCallback);
		else
			camera.takePicture(null, null, jpgPictureCallback);
	}

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	{
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{
			// The picture is taken whether or not focusing succeeded.
			camera.takePicture(null, null, jpgPictureCallback);
		}
	};

	PictureCallback jpgPictureCallback = new PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			File outFile = new File(jpg);
			try
			{
				// The stream is closed before returnCaptured, so the file is complete when the
				// caller receives RESULT_OK.
				try (FileOutputStream stream = new FileOutputStream(outFile))
				{
					stream.write(data);
				}
				returnCaptured();
			}
			catch (Exception e)
			{
                returnError(String.format("Cannot store the picture <b>%s</b>.", jpg), e.getMessage());
			}
		}
	};

	/**
	 * Tries continuous-picture, then macro, then auto focus, falling to the next mode when setting
	 * one throws; a successful mode clears the lower flags.
	 */
	private void setFocus()
	{
		hasAutoFocusContinuous = false;
		hasAutoFocusMacro = false;
        hasAutoFocusAuto = false;
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		for (String focusMode : focusModes)
			if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				hasAutoFocusContinuous = true;
			else if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_MACRO))
				hasAutoFocusMacro = true;
            else if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO))
                hasAutoFocusAuto = true;
		// One dot per focus quality level
		String focus = "&middot;";
		if (hasAutoFocusContinuous)
        {
            try
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
                hasAutoFocusMacro = false;
                hasAutoFocusAuto = false;
                // One dot plus three copies gives four; macro below gives three, auto two, and no
                // autofocus leaves the single dot.
                focus += focus + focus + focus;
            }
            catch (Exception e)
            {
                // Clearing the flag lets the macro branch below be tried.
                hasAutoFocusContinuous = false;
            }
        }
        if (!hasAutoFocusContinuous && hasAutoFocusMacro)
			try
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				camera.setParameters(parameters);
		        hasAutoFocusAuto = false;
				focus += focus + focus;
			}
			catch (Exception e)
			{
				hasAutoFocusMacro = false;
			}
		if (!hasAutoFocusContinuous && !hasAutoFocusMacro && hasAutoFocusAuto)
            try
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                focus += focus;
            }
            catch (Exception e)
            {
                hasAutoFocusAuto = false;
            }
		textBackground.setText(Html.fromHtml(focus));
        // With no usable mode, capture shoots without focusing and Dialogs.showAutofocus is
        // called.
        if (!hasAutoFocusContinuous && !hasAutoFocusMacro && !hasAutoFocusAuto)
            Dialogs.showAutofocus(this, sharedPreferences);
	}

	private void setZoom(int position)
	{
		Camera.Parameters parameters = camera.getParameters();
		buttonZoomIn.setVisibility(View.GONE);
		buttonZoomOut.setVisibility(View.GONE);
		if (parameters.isZoomSupported())
		{
			// Clamped to 0..getMaxZoom: a stored 40 on a camera whose maximum is 30 becomes 30,
			// and the zoom-in button then stays hidden.
			if (position < 0)
				position = 0;
			else
				if (position > parameters.getMaxZoom())
					position = parameters.getMaxZoom();
			if (position < parameters.getMaxZoom())
				buttonZoomIn.setVisibility(View.VISIBLE);
			if (position > 0)
			{
				buttonZoomOut.setVisibility(View.VISIBLE);
			}
			parameters.setZoom(position);
			camera.setParameters(parameters);
			// The stored value is already clamped, so the buttons' getZoom() plus or minus 1
			// always starts from a valid position; with no zoom support, nothing is stored and
			// both buttons stay hidden.
			sharedPreferences.edit().putInt("zoom", position).commit();
		}
	}

    private int getZoom()
    {
        return sharedPreferences.getInt("zoom", 0);
    }

	private void setFlash(boolean flash)
    {
		Camera.Parameters parameters = camera.getParameters();
		buttonFlash.setVisibility(View.GONE);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
            // Torch mode keeps the light on continuously, preview included, rather than firing
            // only at capture; the button appears and the choice is stored only when the device
            // reports a flash.
            if (flash)
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            buttonFlash.setVisibility(View.VISIBLE);
			camera.setParameters(parameters);
            sharedPreferences.edit().putBoolean("flash", flash).commit();
		}
	}

    private boolean getFlash()
    {
        return sharedPreferences.getBoolean("flash", false);
    }

	private void configureButtons()
	{
		// A sixth of the screen height, capped at 200: a 1080-pixel-high screen gives 180.
		int buttonSize = Math.min(200, screenSize.getHeight() / 6);

		buttonClose = (ImageButton)findViewById(R.id.close);
		// For a 1920x1080 screen and size 180, close sits at left 1704 and top 810; each later
		// button is placed from the previous Location with offsets 0 and -buttonSize.
		Location locationClose = new Location(screenSize.getWidth() - buttonSize - (buttonSize * 2) / 10,
				screenSize.getHeight() / 2 + buttonSize / 2 + buttonSize);
		formatButton(buttonClose, buttonSize, locationClose);
		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				returnClosed();
			}
		});

		buttonZoomOut = (ImageButton)findViewById(R.id.zoom_out);
		Location locationZoomOut = new Location(locationClose, 0, -buttonSize);
		formatButton(buttonZoomOut, buttonSize, locationZoomOut);
		buttonZoomOut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                setZoom(getZoom() - 1);
			}
		});

		buttonZoomIn = (ImageButton)findViewById(R.id.zoom_in);
		Location locationZoomIn = new Location(locationZoomOut, 0, -buttonSize);
		formatButton(buttonZoomIn, buttonSize, locationZoomIn);
		buttonZoomIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                setZoom(getZoom() + 1);
			}
		});

		buttonFlash = (ImageButton)findViewById(R.id.flash);
		Location locationFlash = new Location(locationZoomIn, 0, -buttonSize);
		formatButton(buttonFlash, buttonSize, locationFlash);
		buttonFlash.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                setFlash(!getFlash());
			}
		});

		buttonCapture = (ImageButton)findViewById(R.id.capture);
		Location locationCapture = new Location(locationFlash, 0, -buttonSize);
		formatButton(buttonCapture, buttonSize, locationCapture);
		buttonCapture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				capture();
			}
		});

		textBackground = (TextView)findViewById(R.id.background);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textBackground.getLayoutParams();
		// The background column is 20% of a button wider and starts 30% of a button left of the
		// right edge, against 20% for the buttons. With size 180 it starts at 1686 and is 216 wide
		// against buttons at 1704, leaving 18 on each side. Its height, 936, fits five buttons and
		// is centred vertically.
		layoutParams.leftMargin = screenSize.getWidth() - buttonSize - (buttonSize * 3) / 10;
		layoutParams.width = buttonSize + (buttonSize *2) /10;
		layoutParams.height = (buttonSize * 5) + (buttonSize * 2) /10;
		layoutParams.topMargin = (screenSize.getHeight() - layoutParams.height) / 2;
		textBackground.setLayoutParams(layoutParams);
	}

	private void formatButton(ImageButton imageButton, int size, Location location)
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
		layoutParams.leftMargin = location.getLeft();
		layoutParams.topMargin = location.getTop();
		imageButton.setLayoutParams(layoutParams);
		// A tenth of the button on every side: 18 for a 180-pixel button.
		int padding = size / 10;
		imageButton.setPadding(padding, padding, padding, padding);
	}

	private void returnCaptured()
	{
		goBack(Activity.RESULT_OK, null);
	}

	private void returnClosed()
	{
		goBack(Activity.RESULT_CANCELED, null);
	}

	private void returnError(String message)
	{
		goBack(Activity.RESULT_CANCELED, new Error(Subject.CAMERA, message));
	}

	private void returnError(String message, String error)
	{
		goBack(Activity.RESULT_CANCELED, new Error(Subject.CAMERA, message, error));
	}

	private void returnError(String message, String error, String stackTrace)
	{
		goBack(Activity.RESULT_CANCELED, new Error(Subject.CAMERA, message, error, stackTrace));
	}

	private void goBack(int resultCode, Error error)
	{
		Intent resultIntent = new Intent();
		// The error extra is put even when null, as on a successful capture or a plain close.
		resultIntent.putExtra("error", error);
		setResult(resultCode, resultIntent);
		finish();
	}

}
