/*
 * Exercises the varieties dialog after an analysed start. It covers the country list, a country's
 * issue rows, going back and closing, and reopening where the dialog was left. It also covers
 * picking a variety, which shows the match verdicts until Close returns to the camera picture.
 * analysed writes a pitch-20 stamp and the 26 x 30 mm reference first, so the measured gauge is 10
 * on every side.
 */
package com.selvilia.selvilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VarietiesTest {

	/**
	 * At 10 pixels a millimetre, holes every 20 pixels are every 2 mm, which is 10 per 20 mm.
	 */
	private MainActivity analysed() throws Exception {
		Driver.writeStamp(Driver.cameraFile(), 20, true);
		Driver.prepare(Driver.REFERENCE_WIDTH, Driver.REFERENCE_HEIGHT);
		return Driver.start().get();
	}

	private static AlertDialog open(MainActivity activity) {
		// Idling lets the varieties fragment appear before it is looked up by tag.
		activity.findViewById(R.id.varieties).performClick();
		Driver.idle();
		return Driver.fragmentDialog(activity, "varieties");
	}

	private static ListView list(AlertDialog dialog) {
		return (ListView) dialog.findViewById(R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void countriesThenTheirStampsInIssueRows() throws Exception {
		MainActivity activity = analysed();
		AlertDialog dialog = open(activity);
		ListView list = list(dialog);

		// Before any country is chosen, the dialog lists two countries.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Country 1000", text(list.getAdapter().getView(0, null, list), R.id.name));
		assertEquals("Country 2000", text(list.getAdapter().getView(1, null, list), R.id.name));

		// A tap on country row 0 replaces the list with that country's issue rows.
		list.performItemClick(null, 0, 0);
		Driver.idle();
		int rows = list.getAdapter().getCount();
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Definitives", text(first, R.id.category));
		assertEquals("1950", text(first, R.id.year));
		assertEquals(View.VISIBLE, first.findViewById(R.id.variety0).getVisibility());
		// The next issue of the same category shows its year alone, a new category both.
		View last = list.getAdapter().getView(rows - 1, null, list);
		assertEquals("Commemoratives", text(last, R.id.category));
		assertEquals("1965", text(last, R.id.year));
		View previous = list.getAdapter().getView(rows - 2, null, list);
		assertEquals("", text(previous, R.id.category));
		assertEquals("1960", text(previous, R.id.year));
		// Twelve stamps of 1950 fill more than a row: a row goes on without category and year.
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("", text(second, R.id.year));
		assertTrue(rows > 3);
		// A tap on an issue row, beside its stamps, keeps the list.
		list.performItemClick(null, 0, 0);
		assertEquals(rows, list.getAdapter().getCount());

		// The first OK goes back to the countries and relabels itself Close; the second OK closes
		// the dialog.
		Driver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.button_close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		Driver.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertNull(Driver.fragmentDialog(activity, "varieties"));

		// Closed from a country's stamps, it reopens there.
		dialog = open(activity);
		// Row 1 opens the second country's stamps; Cancel then closes the dialog from there.
		list(dialog).performItemClick(null, 1, 1);
		Driver.idle();
		Driver.press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertNull(Driver.fragmentDialog(activity, "varieties"));
		dialog = open(activity);
		list = list(dialog);
		// Reopening shows the stamps of the country that was last open, whose first category is
		// Airmail.
		assertEquals("Airmail", text(list.getAdapter().getView(0, null, list), R.id.category));
	}

	@Test
	public void aStampsVarietiesAreMatchedThenClosedBackToTheCamera() throws Exception {
		MainActivity activity = analysed();
		AlertDialog dialog = open(activity);
		list(dialog).performItemClick(null, 0, 0);
		Driver.idle();
		ListView list = list(dialog);
		// Tapping the first stamp of the first row picks it, which closes the dialog and shows the
		// verdicts.
		list.getAdapter().getView(0, null, list).findViewById(R.id.variety0).performClick();
		Driver.idle();

		assertNull(Driver.fragmentDialog(activity, "varieties"));
		TextView matches = (TextView) activity.findViewById(R.id.text_matches);
		assertEquals(View.VISIBLE, matches.getVisibility());
		Spanned text = (Spanned) matches.getText();
		// The image spans come in text order: the stamp, then one verdict for each variety.
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		String[] sources = new String[images.length];
		for (int i = 0; i < images.length; i++)
			sources[i] = images[i].getSource();
		// Against the measured 10 on every side: 10 matches, 10½ x 10 may, 14 x 13½ x 14 x 13 does not.
		assertArrayEquals(new String[] { "stamp", "match", "maybe", "mismatch" }, sources);
		String shown = text.toString().replace('\u00a0', ' ');
		assertTrue(shown, shown.contains("c 14 × 13½ × 14 × 13 Small holes\nSmall holes"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());

		Driver.click(activity, R.id.close);
		assertEquals(View.GONE, matches.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.close).getVisibility());
		// Close also resets the selected stamp stored in preferences to 0.
		assertEquals(0, PreferencesFragment.getSelectedStamp(Driver.preferences()));

		// A sample replaces the camera picture, with its own reference size, until Close brings
		// back the picture and the stored 26 x 30 mm, measured again as 10.
		activity.onSampleSelected("0/1/30.jpg", 26.1f, 30.3f);
		Driver.await(activity);
		assertEquals("Reference 26.1 × 30.3 mm.", Driver.text(activity, R.id.black_reference));
		Driver.click(activity, R.id.close);
		assertEquals("Reference 26 × 30 mm.", Driver.text(activity, R.id.black_reference));
		assertTrue(Driver.text(activity, R.id.stamp_perforation).startsWith("Perforation 10\n"));
	}
}
