/*
 * Checks Perforation and Variety directly, without an activity. Perforation is given synthetic
 * hole and tooth positions, or is marked imperforate or imperfect, and getPerforation returns
 * either a gauge or one of its codes. Variety is built from four side gauges, and shown turns its
 * HTML descriptions into plain text for comparison. The last test shows that describing a Variety
 * with approximation changes what compare sees afterwards.
 */
package com.selvilia.selvilia;

import static org.junit.Assert.assertEquals;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the analysis rests on: Perforation's gauge and codes, Variety's quarters,
 * approximation and comparison.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Points 40 pixels apart starting at pixel 10, each built with false as its second argument.
	 */
	private static List<MiniMaxi> every40Pixels(int count) {
		List<MiniMaxi> points = new ArrayList<MiniMaxi>();
		for (int i = 0; i < count; i++)
			points.add(new MiniMaxi(10 + 40 * i, false));
		return points;
	}

	private static Perforation perforation(int holes) {
		Perforation perforation = new Perforation();
		perforation.setHoles(every40Pixels(holes));
		perforation.setTeeth(every40Pixels(holes));
		return perforation;
	}

	@Test
	public void theGaugeIsHolesPer20Millimetres() {
		// Eleven holes over 399 pixels, at 800 pixels per 40 mm, are 10 gaps in 19.95 mm.
		assertEquals(10.025f, perforation(11).getPerforation(800, 40f, 5, 15), 0.001f);
		// Outside the realistic range the gauge gives way to its code.
		assertEquals(Perforation.UNREALISTIC, perforation(11).getPerforation(800, 40f, 11, 15), 0f);
		// The upper bound 9 is below 10.025, just as the lower bound 11 on the line before is
		// above it.
		assertEquals(Perforation.UNREALISTIC, perforation(11).getPerforation(800, 40f, 5, 9), 0f);
		// Five holes are too few to measure.
		assertEquals(0f, perforation(5).getPerforation(800, 40f, 5, 15), 0f);
	}

	@Test
	public void anEdgeWithoutHolesIsImperforateOrImperfect() {
		Perforation imperforate = new Perforation();
		imperforate.setImperforate();
		assertEquals(Perforation.IMPERFORATE, imperforate.getPerforation(800, 40f, 5, 15), 0f);

		Perforation imperfect = new Perforation();
		imperfect.setImperfect();
		assertEquals(Perforation.IMPERFECT, imperfect.getPerforation(800, 40f, 5, 15), 0f);

		// Marking the same edge imperforate afterwards overrides imperfect.
		imperfect.setImperforate();
		assertEquals(Perforation.IMPERFORATE, imperfect.getPerforation(800, 40f, 5, 15), 0f);
	}

	private static Variety variety(float top, float right, float bottom, float left) {
		// Sides are passed as top, right, bottom and left, with the application for the strings.
		return new Variety(RuntimeEnvironment.getApplication(), top, right, bottom, left);
	}

	private static String shown(String html) {
		// Html.fromHtml turns entities and markup into text; no-break spaces become plain spaces.
		return Html.fromHtml(html).toString().replace('\u00a0', ' ');
	}

	@Test
	public void sidesAreShownInQuartersOrAsTheirCodes() {
		// Rounding to quarters sends exact halfway points down: 12.125 gives 12 but 12.126 gives
		// 12¼, and 12.875 gives 12¾ but 12.876 gives 13.
		assertEquals("12 × 12¼ × 12¾ × 13", shown(variety(12.125f, 12.126f, 12.875f, 12.876f).getPerforationInQuarters()));
		// Equal opposite sides shorten to two values, and four equal sides to one.
		assertEquals("12½ × 11", shown(variety(12.5f, 11f, 12.5f, 11f).getPerforationInQuarters()));
		assertEquals("13", shown(variety(13f, 13f, 13f, 13f).getPerforationInQuarters()));
		// Codes have words and no decimals.
		assertEquals("Perforation Imperforate × Imperfect × Unrealistic × Imperforate",
				shown(variety(0f, -1f, -2f, 0f).getPerforationDescription(true)));
		// The codes 0, -1 and -2 read Imperforate, Imperfect and Unrealistic above; the second
		// line gives the gauges to two decimals.
		assertEquals("Perforation 12½\n12.50 × 12.50 × 12.50 × 12.50",
				shown(variety(12.5f, 12.5f, 12.5f, 12.5f).getPerforationDescription(false)));
	}

	@Test
	public void approximationJoinsSidesThatDifferLittle() {
		// One side within half a gauge of three equal ones takes their value.
		Variety described = variety(12.3f, 12f, 12f, 12f);
		// ª marks the approximation, while the second line keeps the measured 12.30.
		assertEquals("Perforation 12 ª\n12.30 × 12.00 × 12.00 × 12.00", shown(described.getPerforationDescription(true)));
		// Described again, as when it is shown once more, it keeps the approximation sign.
		assertEquals("Perforation 12 ª\n12.30 × 12.00 × 12.00 × 12.00", shown(described.getPerforationDescription(true)));
		// Without approximation, 12.3 rounds to 12¼ and each side stays listed.
		assertEquals("Perforation 12¼ × 12 × 12 × 12\n12.30 × 12.00 × 12.00 × 12.00", shown(variety(12.3f, 12f, 12f, 12f).getPerforationDescription(false)));
		// 12.7 is 0.7 away from 12, more than half, so it is not joined.
		assertEquals("Perforation 12 × 12 × 12 × 12¾", shown(variety(12f, 12f, 12f, 12.7f).getPerforationDescription(true)).split("\n")[0]);
		// Opposite sides within a quarter of each other take their mean.
		assertEquals("Perforation 12¼ × 11 ª", shown(variety(12.1f, 11f, 12.3f, 11f).getPerforationDescription(true)).split("\n")[0]);
		// 11.3 and 11 differ by more than a quarter, so they stay apart. On the line before, 12.1
		// and 12.3 are 0.2 apart and become their mean 12.2, shown as 12¼.
		assertEquals("Perforation 12 × 11¼ × 12 × 11", shown(variety(12f, 11.3f, 12f, 11f).getPerforationDescription(true)).split("\n")[0]);
	}

	@Test
	public void aVarietyMatchesMaybeOrMismatchesTheMeasuredStamp() {
		Variety measured = variety(10.1f, 10.1f, 10.1f, 10.1f);
		assertEquals("match", variety(10f, 10f, 10f, 10f).compare(measured));
		// A top and bottom of 10.5 against the measured 10.1 give maybe; adding 10.7 and 11 on the
		// next line gives mismatch.
		assertEquals("maybe", variety(10.5f, 10f, 10.5f, 10f).compare(measured));
		assertEquals("mismatch", variety(10.7f, 11f, 10.5f, 10f).compare(measured));
		// Unknown measured sides agree; when none is known, nothing does.
		assertEquals("maybe", variety(10f, 10f, 10f, 10f).compare(variety(-1f, 10f, -2f, 14f)));
		// Every measured side here is a code, so none is known.
		assertEquals("mismatch", variety(10f, 10f, 10f, 10f).compare(variety(-1f, -1f, -2f, -2f)));
		// The approximated description is what the comparison then sees.
		Variety approximated = variety(10.3f, 10f, 10f, 10f);
		assertEquals("maybe", variety(10f, 10f, 10f, 10f).compare(approximated));
		// Describing with approximation turns the 10.3 into 10, so the same comparison now
		// matches; the order of these calls matters.
		approximated.getPerforationDescription(true);
		assertEquals("match", variety(10f, 10f, 10f, 10f).compare(approximated));
	}
}
