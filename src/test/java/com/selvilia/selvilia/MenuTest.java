/*
 * Opens MainActivity's menu by clicking R.id.menu and picking a position in the latest popup list,
 * then checks what each entry does. The entries show help alerts, the samples and preferences
 * dialog fragments, which are found by tag, or close the activity. Each test stores its
 * preferences with Driver.prepare before Driver.start. The third test also writes a stamp picture,
 * so that saved preferences have an analysis to redo.
 */
package com.selvilia.selvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Positions in the popup list, in the order the menu shows its entries; reordering the menu
	 * means changing these.
	 */
	private static final int CLOSE = 0, SAMPLES = 1, INFO = 2, WHATSNEW = 3, PREFERENCES = 4;

	/**
	 * Idling afterwards lets the chosen entry show its dialog before the caller looks for it.
	 */
	private static void menu(MainActivity activity, int entry) {
		activity.findViewById(R.id.menu).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(entry);
		Driver.idle();
	}

	private static void assertHelp(MainActivity activity, int title, int text) {
		// Takes the newest alert dialog, so the call must come straight after the action that
		// shows the help.
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(activity.getString(title), shadowOf(help).getTitle());
		assertEquals(activity.getString(text), shadowOf(help).getMessage().toString());
		Driver.press(help, DialogInterface.BUTTON_POSITIVE);
		assertFalse(help.isShowing());
	}

	@Test
	public void theMenuEntriesDoTheirWork() {
		// A zero reference size is enough here, as no measurement is checked.
		Driver.prepare(0f, 0f);
		MainActivity activity = Driver.start().get();

		menu(activity, INFO);
		assertHelp(activity, R.string.info_title, R.string.info_help);
		menu(activity, WHATSNEW);
		assertHelp(activity, R.string.whatsnew_title, R.string.whatsnew_help);
		menu(activity, SAMPLES);
		assertTrue(Driver.fragmentDialog(activity, "samples").isShowing());
		Driver.press(Driver.fragmentDialog(activity, "samples"), DialogInterface.BUTTON_POSITIVE);
		// Pressing OK dismisses the fragment, so its tag no longer finds it.
		assertNull(Driver.fragmentDialog(activity, "samples"));
		menu(activity, PREFERENCES);
		AlertDialog preferences = Driver.fragmentDialog(activity, "preferences");
		assertTrue(preferences.isShowing());

		// Each help button of Preferences shows its own text; one stands for the seven.
		preferences.findViewById(R.id.tilt_size_help).performClick();
		Driver.idle();
		assertHelp(activity, R.string.tilt_size, R.string.tilt_size_help);
		// Cancel leaves Preferences without saving before the last entry is tried.
		Driver.press(preferences, DialogInterface.BUTTON_NEGATIVE);

		menu(activity, CLOSE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSampleIsPickedWithItsOwnReferenceSize() {
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		MainActivity activity = Driver.start().get();
		menu(activity, SAMPLES);
		ListView list = (ListView) Driver.fragmentDialog(activity, "samples").findViewById(R.id.list);

		// Row 0 is a header with a description and no image; row 1 is the first sample, with its
		// picture.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals(activity.getString(R.string.samples_proper), ((TextView) header.findViewById(R.id.description)).getText().toString());
		assertEquals(View.GONE, header.findViewById(R.id.image).getVisibility());
		assertTrue(header.isClickable());
		View sample = list.getAdapter().getView(1, null, list);
		assertEquals(activity.getString(R.string.sample_30), ((TextView) sample.findViewById(R.id.description)).getText().toString());
		assertEquals(View.VISIBLE, sample.findViewById(R.id.image).getVisibility());
		assertEquals(29, list.getAdapter().getCount());

		// The first sample of Series 7, 0/1/70.jpg, comes with a reference of 21.1 x 24.8 mm.
		list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
		Driver.await(activity);

		// Picking a sample closes the dialog and analyses the sample with its own reference size
		// instead of the stored 26 x 30 mm; the close button then shows.
		assertNull(Driver.fragmentDialog(activity, "samples"));
		assertEquals("Reference 21.1 × 24.8 mm.", Driver.text(activity, R.id.black_reference));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());
	}

	@Test
	public void preferencesAreShownValidatedSavedOrCancelled() throws Exception {
		// Pitch 20 at the default 10 pixels a millimetre gives 10 holes per 20 mm on every side
		// before the width changes.
		Driver.writeStamp(Driver.cameraFile(), 20, true);
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		MainActivity activity = Driver.start().get();

		menu(activity, PREFERENCES);
		AlertDialog dialog = Driver.fragmentDialog(activity, "preferences");
		EditText width = (EditText) dialog.findViewById(R.id.reference_width);
		assertEquals("26.0", width.getText().toString());
		assertEquals("30.0", ((EditText) dialog.findViewById(R.id.reference_height)).getText().toString());
		assertEquals(2, ((Spinner) dialog.findViewById(R.id.tilt_size)).getSelectedItemPosition());

		width.setText("80");
		// 80 mm is outside 25 to 75, so OK keeps the dialog open, sets an error on the field and
		// stores nothing.
		Driver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
		assertEquals("The width must be between 25 and 75 mm.", width.getError().toString());
		assertEquals(26f, PreferencesFragment.getReferenceWidth(Driver.preferences()), 0f);

		// 52 mm is accepted; saving closes the dialog and the picture is analysed again, hence the
		// await below.
		width.setText("52");
		((Spinner) dialog.findViewById(R.id.text_size)).setSelection(2);
		Driver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		Driver.await(activity);
		assertFalse(dialog.isShowing());
		assertEquals(52f, PreferencesFragment.getReferenceWidth(Driver.preferences()), 0f);
		assertEquals("Reference 52 × 30 mm.", Driver.text(activity, R.id.black_reference));
		// Twice the reference width over the same pixels halves the gauge on top and bottom.
		assertTrue(Driver.text(activity, R.id.stamp_perforation).startsWith("Perforation 5 × 10\n"));
		// Text size position 2 is expected to be 13 sp, converted here to pixels with the
		// display's metrics.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, activity.getResources().getDisplayMetrics());
		assertEquals(size, ((TextView) activity.findViewById(R.id.stamp_perforation)).getTextSize(), 0f);

		menu(activity, PREFERENCES);
		dialog = Driver.fragmentDialog(activity, "preferences");
		((EditText) dialog.findViewById(R.id.reference_width)).setText("30");
		// Cancel drops the typed 30, so 52 stays stored.
		Driver.press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(52f, PreferencesFragment.getReferenceWidth(Driver.preferences()), 0f);
	}
}
