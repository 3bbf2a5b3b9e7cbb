/*
 * Shows a dialog that edits the app's stored settings in the default SharedPreferences and
 * provides static readers for each setting. The host activity must implement Listener, which
 * onAttach checks. onCreateDialog builds the dialog with placeholder buttons, and on show the
 * fields are filled from storage and the buttons are rewired so that save can keep the dialog open
 * on bad input. save checks the two reference sizes, writes every key in one commit, closes the
 * dialog and notifies the listener. The static getters replace stored values that are out of range
 * or unreadable with defaults, so stored data never reaches the views or the measurements out of
 * range.
 */
package com.selvilia.selvilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

public class PreferencesFragment extends DialogFragment {

    /**
     * Reference width and height in mm; 0 marks "not set" and lies outside this range, so a stored
     * 0 reads back as 0 and shows as an empty field.
     */
    private static final float REFERENCE_SIZE_MINIMUM = 25.0f; // mm

    private static final float REFERENCE_SIZE_MAXIMUM = 75.0f; // mm

    private static final float REFERENCE_SIZE_DEFAULT = 0.0f; // mm (not set)

    private static final int LIGHT_INTENSITY_MINIMUM = 0;

    private static final int LIGHT_INTENSITY_MAXIMUM = 50;

    private static final int LIGHT_INTENSITY_DEFAULT = 25;

    /**
     * Tilt sizes map to spinner positions as size - 1, so positions 0 to 9 stand for 1 to 10.
     */
    private static final int TILT_SIZE_MINIMUM = 1;

    private static final int TILT_SIZE_MAXIMUM = 10;

    private static final int TILT_SIZE_DEFAULT = 3;

    /**
     * Rotation is kept in tenths: spinner position p stands for (p + 1) / 10, so 0.3 is position
     * 2.
     */
    private static final float ROTATION_SIZE_MINIMUM = 0.1f;

    private static final float ROTATION_SIZE_MAXIMUM = 1.0f;

    private static final float ROTATION_SIZE_DEFAULT = 0.3f;

    /**
     * The text size is a spinner position from 0 to 2; getTextSizeInScaledPixels turns it into sp.
     */
    private static final int TEXT_SIZE_MINIMUM = 0;

    private static final int TEXT_SIZE_MAXIMUM = 2;

    private static final int TEXT_SIZE_DEFAULT = 0;

    /**
     * Created in onCreateDialog; load, save and cancel all work through it.
     */
    private AlertDialog alertDialog;

    private Listener listener;

    private SharedPreferences preferences;

    /**
     * The view fields below are looked up only in load, so save and cancel depend on load having
     * run in onShow.
     */
    private EditText editReferenceWidth;

    private EditText editReferenceHeight;

    private SeekBar lightIntensity;

    private Spinner spinnerTiltSize;

    private Spinner spinnerRotationSize;

    private Spinner spinnerTextSize;

    private Spinner spinnerPerforationMinimum;

    private Spinner spinnerPerforationMaximum;

    private CheckBox checkPerforationApproximation;

    static PreferencesFragment newInstance() {
        return new PreferencesFragment();
    }

    /**
     * Called by save only after the new values are committed and the dialog is dismissed.
     */
    public interface Listener {
        void onPreferencesChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement Listener fails here with a message naming the
            // activity.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment; load, save and the static getters all use this store.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent because the dialog supplies its own container.
        builder.setView(inflater.inflate(R.layout.fragment_preferences, null));
        builder.setTitle("Preferences");
        // Both buttons have to be given to the builder or getButton would find nothing to rewire;
        // these empty handlers would otherwise let the default click close the dialog.
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialog = builder.create();
        // Must come after create, since the listener is set on alertDialog itself.
        setOnShowListener();
        return alertDialog;
    }

    // Button handlers are replaced after showing so that the dialog stays open on invalid input
    private void setOnShowListener() {
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on every show, so the fields always start from stored values and any
                // unsaved edits are dropped.
                load();
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // save can return early after setting a field error, leaving the dialog
                        // open.
                        save();
                    }
                });
                button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancel();
                    }
                });
            }
        });
    }

    private void load() {
        editReferenceWidth = (EditText) alertDialog.findViewById(R.id.reference_width);
        float width = getReferenceWidth(preferences);
        // A width of 0 (unset or out of range) leaves the field empty rather than showing "0.0".
        if (width != REFERENCE_SIZE_DEFAULT) {
            editReferenceWidth.setText(Float.toString(width));
        }
        editReferenceHeight = (EditText) alertDialog.findViewById(R.id.reference_height);
        float height = getReferenceHeight(preferences);
        if (height != REFERENCE_SIZE_DEFAULT) {
            editReferenceHeight.setText(Float.toString(height));
        }
        lightIntensity = (SeekBar) alertDialog.findViewById(R.id.light_intensity);
        lightIntensity.setProgress(getLightIntensity(preferences));
        spinnerTiltSize = (Spinner) alertDialog.findViewById(R.id.tilt_size);
        spinnerTiltSize.setSelection(getTiltSize(preferences) - TILT_SIZE_MINIMUM);
        spinnerRotationSize = (Spinner) alertDialog.findViewById(R.id.rotation_size);
        // Turns the stored rotation back into a position, for example 0.3 * 10 = 3, minus 1 = 2.
        spinnerRotationSize.setSelection((int) (getRotationSize(preferences) * 10) - 1);
        spinnerTextSize = (Spinner) alertDialog.findViewById(R.id.text_size);
        spinnerTextSize.setSelection(getTextSize(preferences));
        spinnerPerforationMinimum = (Spinner) alertDialog.findViewById(R.id.perforation_minimum);
        // Position 0 is kept when the stored minimum is not in the values array; otherwise the
        // matching index wins, and with repeated entries the last match does.
        spinnerPerforationMinimum.setSelection(0);
        String[] perforationMinimaValues = getResources().getStringArray(R.array.perforation_minimum_values);
        for (int i = 0; i < perforationMinimaValues.length; i++) {
            if (Integer.parseInt(perforationMinimaValues[i]) == getPerforationMinimum(preferences)) {
                spinnerPerforationMinimum.setSelection(i);
            }
        }
        spinnerPerforationMaximum = (Spinner) alertDialog.findViewById(R.id.perforation_maximum);
        spinnerPerforationMaximum.setSelection(0);
        // The spinner positions must line up with this array, because save reads the selected
        // item's text rather than this array.
        String[] perforationMaximaValues = getResources().getStringArray(R.array.perforation_maximum_values);
        for (int i = 0; i < perforationMaximaValues.length; i++) {
            if (Integer.parseInt(perforationMaximaValues[i]) == getPerforationMaximum(preferences)) {
                spinnerPerforationMaximum.setSelection(i);
            }
        }
        checkPerforationApproximation = (CheckBox) alertDialog.findViewById(R.id.perforation_approximation);
        // Same key and default as getPerforationApproximation.
        checkPerforationApproximation.setChecked(preferences.getBoolean("perforation_approximation", true));
        // Each help button opens a help dialog with its own title and text resources.
        ImageButton buttonReferenceSizeHelp = (ImageButton) alertDialog.findViewById(R.id.reference_size_help);
        buttonReferenceSizeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.reference_size, R.string.reference_size_help);
            }
        });
        ImageButton buttonLightIntensityHelp = (ImageButton) alertDialog.findViewById(R.id.light_intensity_help);
        buttonLightIntensityHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.light_intensity, R.string.light_intensity_help);
            }
        });
        ImageButton buttonTiltSizeHelp = (ImageButton) alertDialog.findViewById(R.id.tilt_size_help);
        buttonTiltSizeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.tilt_size, R.string.tilt_size_help);
            }
        });
        ImageButton buttonRotationSizeHelp = (ImageButton) alertDialog.findViewById(R.id.rotation_size_help);
        buttonRotationSizeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.rotation_size, R.string.rotation_size_help);
            }
        });
        ImageButton buttonTextSizeHelp = (ImageButton) alertDialog.findViewById(R.id.text_size_help);
        buttonTextSizeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.text_size, R.string.text_size_help);
            }
        });
        ImageButton buttonPerforationRangeHelp = (ImageButton) alertDialog.findViewById(R.id.perforation_range_help);
        buttonPerforationRangeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.perforation_range, R.string.perforation_range_help);
            }
        });
        ImageButton buttonPerforationApproximationHelp = (ImageButton) alertDialog.findViewById(R.id.perforation_approximation_help);
        buttonPerforationApproximationHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showHelp(getActivity(), R.string.perforation_approximation, R.string.perforation_approximation_help);
            }
        });
    }

    private void save() {
        // Errors from an earlier failed attempt are cleared before checking again.
        editReferenceWidth.setError(null);
        editReferenceHeight.setError(null);
        // An empty or blank field is stored as 0, which means not set.
        float width = REFERENCE_SIZE_DEFAULT;
        if (!editReferenceWidth.getText().toString().trim().equalsIgnoreCase("")) {
            try {
                // Text that won't parse marks the field and returns before anything is written.
                width = Float.parseFloat(editReferenceWidth.getText().toString());
            } catch (Exception e) {
                editReferenceWidth.setError("Invalid width");
                return;
            }
            // For example 20 or 80 is rejected, while 25 and 75 themselves pass.
            if (width < REFERENCE_SIZE_MINIMUM || width > REFERENCE_SIZE_MAXIMUM) {
                editReferenceWidth.setError(String.format("The width must be between %d and %d mm.", (int) REFERENCE_SIZE_MINIMUM, (int) REFERENCE_SIZE_MAXIMUM));
                return;
            }
        }
        float height = REFERENCE_SIZE_DEFAULT;
        if (!editReferenceHeight.getText().toString().trim().equalsIgnoreCase("")) {
            try {
                height = Float.parseFloat(editReferenceHeight.getText().toString());
            } catch (Exception e) {
                editReferenceHeight.setError("Invalid height");
                return;
            }
            if (height < REFERENCE_SIZE_MINIMUM || height > REFERENCE_SIZE_MAXIMUM) {
                editReferenceHeight.setError(String.format("The height must be between %d and %d mm.", (int) REFERENCE_SIZE_MINIMUM, (int) REFERENCE_SIZE_MAXIMUM));
                return;
            }
        }
        // Reached only when both sizes are valid, so a failed check never leaves a half-written
        // set of values.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("light_intensity", lightIntensity.getProgress());
        editor.putFloat("reference_width", width);
        editor.putFloat("reference_height", height);
        // Reverses load's mapping, turning position 2 into tilt size 3.
        editor.putInt("tilt_size", spinnerTiltSize.getSelectedItemPosition() + TILT_SIZE_MINIMUM);
        // Position 2 is stored as (2 + 1) / 10 = 0.3.
        editor.putFloat("rotation_size", (float) (spinnerRotationSize.getSelectedItemPosition() + 1) / 10);
        editor.putInt("text_size", spinnerTextSize.getSelectedItemPosition());
        editor.putBoolean("perforation_approximation", checkPerforationApproximation.isChecked());
        // The selected entry's text must be an integer, or parseInt throws and nothing is saved.
        editor.putInt("perforation_minimum", Integer.parseInt(spinnerPerforationMinimum.getSelectedItem().toString()));
        editor.putInt("perforation_maximum", Integer.parseInt(spinnerPerforationMaximum.getSelectedItem().toString()));
        // commit writes synchronously, so the listener called below already sees the new values.
        editor.commit();
        alertDialog.dismiss();
        listener.onPreferencesChanged();
    }

    private void cancel() {
        alertDialog.dismiss();
    }

    /**
     * Returns 0 (not set) when the stored width is out of range, or when reading throws, for
     * example because the key holds a value of another type.
     */
    public static float getReferenceWidth(SharedPreferences preferences) {
        float width = REFERENCE_SIZE_DEFAULT;
        try {
            width = preferences.getFloat("reference_width", REFERENCE_SIZE_DEFAULT);
            if (width < REFERENCE_SIZE_MINIMUM || width > REFERENCE_SIZE_MAXIMUM) {
                width = REFERENCE_SIZE_DEFAULT;
            }
        } catch (Exception e) {
        }
        return width;
    }

    public static float getReferenceHeight(SharedPreferences preferences) {
        float height = REFERENCE_SIZE_DEFAULT;
        try {
            height = preferences.getFloat("reference_height", REFERENCE_SIZE_DEFAULT);
            if (height < REFERENCE_SIZE_MINIMUM || height > REFERENCE_SIZE_MAXIMUM) {
                height = REFERENCE_SIZE_DEFAULT;
            }
        } catch (Exception e) {
        }
        return height;
    }

    /**
     * Out-of-range or unreadable values fall back to 25.
     */
    public static int getLightIntensity(SharedPreferences preferences) {
        int intensity = LIGHT_INTENSITY_DEFAULT;
        try {
            intensity = preferences.getInt("light_intensity", LIGHT_INTENSITY_DEFAULT);
            if (intensity < LIGHT_INTENSITY_MINIMUM || intensity > LIGHT_INTENSITY_MAXIMUM) {
                intensity = LIGHT_INTENSITY_DEFAULT;
            }
        } catch (Exception e) {
        }
        return intensity;
    }

    public static int getTiltSize(SharedPreferences preferences) {
        int size = TILT_SIZE_DEFAULT;
        try {
            size = preferences.getInt("tilt_size", TILT_SIZE_DEFAULT);
            if (size < TILT_SIZE_MINIMUM || size > TILT_SIZE_MAXIMUM) {
                size = TILT_SIZE_DEFAULT;
            }
        } catch (Exception e) {
        }
        return size;
    }

    public static float getRotationSize(SharedPreferences preferences) {
        float size = ROTATION_SIZE_DEFAULT;
        try {
            size = preferences.getFloat("rotation_size", ROTATION_SIZE_DEFAULT);
            if (size < ROTATION_SIZE_MINIMUM || size > ROTATION_SIZE_MAXIMUM) {
                size = ROTATION_SIZE_DEFAULT;
            }
        } catch (Exception e) {
        }
        return size;
    }

    public static int getTextSize(SharedPreferences preferences) {
        int size = TEXT_SIZE_DEFAULT;
        try {
            size = preferences.getInt("text_size", TEXT_SIZE_DEFAULT);
            if (size < TEXT_SIZE_MINIMUM || size > TEXT_SIZE_MAXIMUM) {
                size = TEXT_SIZE_DEFAULT;
            }
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Sizes 0, 1 and 2 give 9, 11 and 13 sp.
     */
    public static int getTextSizeInScaledPixels(SharedPreferences preferences) {
        int sp = 9;
        sp += getTextSize(preferences) * 2;
        return sp;
    }

    public static boolean getPerforationApproximation(SharedPreferences preferences) {
        return preferences.getBoolean("perforation_approximation", true);
    }

    /**
     * Unlike the other getters, neither the minimum nor the maximum is range-checked; only a
     * failed read falls back to 5 (or 15 for the maximum).
     */
    public static int getPerforationMinimum(SharedPreferences preferences) {
        int minimum = 5;
        try {
            minimum = preferences.getInt("perforation_minimum", 5);
        } catch (Exception e) {
        }
        return minimum;
    }

    public static int getPerforationMaximum(SharedPreferences preferences) {
        int maximum = 15;
        try {
            maximum = preferences.getInt("perforation_maximum", 15);
        } catch (Exception e) {
        }
        return maximum;
    }

    /**
     * Stored selection indexes default to 0; each setter commits at once and returns the value it
     * was given.
     */
    public static int getSelectedCountry(SharedPreferences preferences) {
        return preferences.getInt("selected_country", 0);
    }

    public static int setSelectedCountry(SharedPreferences preferences, int country) {
        preferences.edit().putInt("selected_country", country).commit();
        return country;
    }

    public static int getSelectedCategory(SharedPreferences preferences) {
        return preferences.getInt("selected_category", 0);
    }

    public static int setSelectedCategory(SharedPreferences preferences, int category) {
        preferences.edit().putInt("selected_category", category).commit();
        return category;
    }

    public static int getSelectedStamp(SharedPreferences preferences) {
        return preferences.getInt("selected_stamp", 0);
    }

    public static int setSelectedStamp(SharedPreferences preferences, int stamp) {
        preferences.edit().putInt("selected_stamp", stamp).commit();
        return stamp;
    }

}
