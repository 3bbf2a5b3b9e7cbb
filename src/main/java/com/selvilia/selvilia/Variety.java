/*
 * Holds the four side perforations of a stamp variety, plus a bit set of details, and renders them
 * and size measurements as HTML fragments. The constructor turns each side into a quarter-gauge
 * string. getPerforationInQuarters() and compare() both read those stored strings.
 * getPerforationDescription can approximate nearly equal sides and, when it does, overwrites the
 * stored strings, so later calls to those two methods see the approximated values. Reference and
 * measured stamp sizes are formatted in millimetres.
 */
package com.selvilia.selvilia;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class Variety {

	private final String variety;
	private final float top;
	private final float right;
	private final float bottom;
	private final float left;
	/**
	 * Bit set of details; when it is non-zero, getPerforationInQuarters() appends its text as
	 * produced by Detail.getDescriptionByBits.
	 */
	private final int detail;
	/**
	 * Quarter strings built in the constructor; getPerforationDescription replaces all four
	 * together when it approximates.
	 */
	private String topInQuarters;
	private String rightInQuarters;
	private String bottomInQuarters;
	private String leftInQuarters;
	private final Context context;
	
	/**
	 * Separator between values: it closes the bold run and reopens it, so it must sit between a
	 * "<b>" and a "</b>".
	 */
	private final String TIMES = "</b><font color='grey'><small><small><small>&nbsp;</small></small>&times;<small><small>&nbsp;</small></small></small></font><b>";
	/**
	 * Marker appended after the closing "</b>" of an approximated perforation.
	 */
	private final String APPROXIMATED = "<font color='grey'><small><small><small>&nbsp;</small></small></small>&ordf;</font>";

	public Variety(Context context, float top, float right, float bottom, float left) {
		// Unnamed variety with detail 0.
		this(context, "", top, right, bottom, left, 0);
	}
	
	public Variety(Context context, String variety, float top, float right, float bottom, float left, int detail) {
		this.context = context;
		this.variety = variety;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.detail = detail;

		// context is assigned above first because special gauge values are turned into localized
		// strings.
		topInQuarters = getPerforationInQuarters(top);
		rightInQuarters = getPerforationInQuarters(right);
		bottomInQuarters = getPerforationInQuarters(bottom);
		leftInQuarters = getPerforationInQuarters(left);
	}
	
	private Context getContext() {
		return context;
	}
	
	public String getVariety() {
		return variety;
	}
	
	public float getTop() {
		return top;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}
	
	public float getLeft() {
		return left;
	}
	
	public int getDetail() {
		return detail;
	}
	
	private String getTopInQuarters() {
		return topInQuarters;
	}
	
	private void setTopInQuarters(String topInQuarters) {
		this.topInQuarters = topInQuarters;
	}
	
	private String getRightInQuarters() {
		return rightInQuarters;
	}
	
	private void setRightInQuarters(String rightInQuarters) {
		this.rightInQuarters = rightInQuarters;
	}
	
	private String getBottomInQuarters() {
		return bottomInQuarters;
	}
	
	private void setBottomInQuarters(String bottomInQuarters) {
		this.bottomInQuarters = bottomInQuarters;
	}
	
	private String getLeftInQuarters() {
		return leftInQuarters;
	}

	private void setLeftInQuarters(String leftInQuarters) {
		this.leftInQuarters = leftInQuarters;
	}
	
	/**
	 * Example with approximate: top 12.3 and the other sides 12.0 give "12&frac14;" against three
	 * sides of "12". Every difference is 0.3 < 0.5, so top becomes "12", the text shows a single
	 * "12" followed by the approximated sign, and the stored strings are all set to "12".
	 */
	public String getPerforationDescription(boolean approximate) {
		boolean approximated = false;
		
		// Read from the sides themselves, so a second call approximates the same way again.
		String top = getPerforationInQuarters(getTop());
		String right = getPerforationInQuarters(getRight());
		String bottom = getPerforationInQuarters(getBottom());
		String left = getPerforationInQuarters(getLeft());
		
		if (approximate) {
			
			// When three sides are the same and the fourth differs less than 0.5 from all of them,
			// show the common value for all sides together with the approximated sign
			if (right.equals(bottom) && right.equals(left) && !right.equals(top) &&
				(Math.abs(getTop() - getRight()) < 0.5) && (Math.abs(getTop() - getBottom()) < 0.5) && (Math.abs(getTop() - getLeft()) < 0.5)) {
				top = right;
				approximated = true;
			} else if (bottom.equals(left) && bottom.equals(top) && !bottom.equals(right) &&
				(Math.abs(getRight() - getBottom()) < 0.5) && (Math.abs(getRight() - getLeft()) < 0.5) && (Math.abs(getRight() - getTop()) < 0.5)) {
				right = bottom;
				approximated = true;
			} else if (left.equals(top) && left.equals(right) && !left.equals(bottom) &&
				(Math.abs(getBottom() - getLeft()) < 0.5) && (Math.abs(getBottom() - getTop()) < 0.5) && (Math.abs(getBottom() - getRight()) < 0.5)) {
				bottom = left;
				approximated = true;
			} else if (top.equals(right) && top.equals(bottom) && !top.equals(left) &&
				(Math.abs(getLeft() - getTop()) < 0.5) && (Math.abs(getLeft() - getRight()) < 0.5) && (Math.abs(getLeft() - getBottom()) < 0.5)) {
				left = top;
				approximated = true;
			}
			
			// Only when the same result is not found:
			if (!approximated) {
			
				// Substitute top AND bottom for the mean of both, but only when they differ less then one quarter and are not the same.
				if (!top.equals(bottom) && (Math.abs(getTop() - getBottom()) < 0.25)) {
					top = getPerforationInQuarters((getTop() + getBottom()) / 2);
					bottom = top;
					approximated = true;
				}
				
				// Substitute left AND right for the mean of both, but only when they differ less then one quarter and are not the same.
				if (!left.equals(right) && (Math.abs(getLeft() - getRight()) < 0.25)) {
					left = getPerforationInQuarters((getLeft() + getRight()) / 2);
					right = left;
					approximated = true;
				}
			}
			
			// Only change the instance settings when there is something approximated
			if (approximated) {
				setTopInQuarters(top);
				setRightInQuarters(right);
				setBottomInQuarters(bottom);
				setLeftInQuarters(left);
			}
		}
			
		StringBuilder perforation = new StringBuilder();
		perforation.append("<b>");
		perforation.append("<font color='grey'>");
		perforation.append(getContext().getString(R.string.perforation));
		perforation.append("</font>&nbsp;");
		// One value when all four sides agree, "top × right" when the opposite sides pair up, and
		// otherwise all four sides in the order top, right, bottom, left.
		if (top.equals(right) && top.equals(bottom) && top.equals(left)) {
			perforation.append(top);
		} else if (top.equals(bottom) && right.equals(left)) {
			perforation.append(top);
			perforation.append(TIMES);
			perforation.append(right);
		} else {
			perforation.append(top);
			perforation.append(TIMES);
			perforation.append(right);
			perforation.append(TIMES);
			perforation.append(bottom);
			perforation.append(TIMES);
			perforation.append(left);
		}
		perforation.append("</b>");
		if (approximated) {
			perforation.append(APPROXIMATED);
		}
		
		// The two-decimal line is added only when at least one side is above zero.
		if (getTop() > 0.0f || getRight() > 0.0f || getBottom() > 0.0f || getLeft() > 0.0f) {
			perforation.append("<br>");
			perforation.append(getPerforationInDecimals());
		}
		
		return perforation.toString();
	}
	
	/**
	 * Uses the stored strings, which may hold approximated values, rather than recomputing them
	 * from the sides.
	 */
	public String getPerforationInQuarters() {
		String top = getTopInQuarters();
		String right = getRightInQuarters();
		String bottom = getBottomInQuarters();
		String left = getLeftInQuarters();
		
		StringBuilder perforation = new StringBuilder();
		perforation.append("<b>");
		if (top.equals(right) && top.equals(bottom) && top.equals(left)) {
			perforation.append(top);
		} else if (top.equals(bottom) && right.equals(left)) {
			perforation.append(top);
			perforation.append(TIMES);
			perforation.append(right);
		} else {
			perforation.append(top);
			perforation.append(TIMES);
			perforation.append(right);
			perforation.append(TIMES);
			perforation.append(bottom);
			perforation.append(TIMES);
			perforation.append(left);
		}
		perforation.append("</b>");
		
		if (getDetail() != 0) {
			perforation.append("<small>&nbsp;<font color='grey'>");
			perforation.append(Detail.getDescriptionByBits(getDetail(), ","));
			perforation.append("</font></small>");
		}
		
		return perforation.toString();
	}

	/**
	 * Sides are always given in the order top, right, bottom, left, each with two decimals, or "-"
	 * when not above zero.
	 */
	public String getPerforationInDecimals() {
		return "<b>" + formatPerforation(getTop()) + TIMES + formatPerforation(getRight()) + TIMES + formatPerforation(getBottom()) + TIMES + formatPerforation(getLeft()) + "</b>";
	}

	/**
	 * The special gauge constants are matched exactly and return localized text; any other value
	 * is rounded to the nearest quarter of its whole part.
	 */
	private String getPerforationInQuarters(float perforation) {
		if (perforation == Perforation.IMPERFORATE) {
			return getContext().getString(R.string.imperforate);
		} else if (perforation == Perforation.IMPERFECT) {
			return getContext().getString(R.string.imperfect);
		} else if (perforation == Perforation.UNREALISTIC) {
			return getContext().getString(R.string.unrealistic);
		}
		
		double fullPart = Math.floor(perforation);
		double decimalPart = perforation - fullPart;
		
		String s;
		
		// Example: 12.3 has decimal part 0.3 and gives "12&frac14;". 12.9 rounds up to "13", and
		// 12.1 gives "12".
		if (decimalPart <= 0.125) { // decimals of [0 - 0.125]
			s = Integer.toString((int)fullPart);
		} else if (decimalPart <= 0.375) { // decimals of (0.125 - 0.375]
			s = Integer.toString((int)fullPart) + "&frac14;";
		} else if (decimalPart <= 0.625) { // decimals of (0.375 - 0.625]
			s = Integer.toString((int)fullPart) + "&frac12;";
		} else if (decimalPart <= 0.875) { // decimals of (0.625 - 0.875]
			s = Integer.toString((int)fullPart) + "&frac34;";
		} else { // decimals above 0.875
			s = Integer.toString((int)fullPart + 1);
		}
		
		return s;
	}
	
	private String formatPerforation(float perforation) {
		String perf;
		if (perforation <= 0.0f) {
			perf = "-";
		} else {
			// Locale.US keeps a dot as the decimal separator whatever the device locale is.
			perf = String.format(Locale.US, "%.2f", perforation);
		}
		return perf;
	}
	
	public String getReferenceDescription(float referenceWidth, float referenceHeight) {
		return "<b>" +
			   "<font color='grey'>" + getContext().getString(R.string.reference) + "</font>&nbsp;" +
			   formatReference(referenceWidth) + TIMES +
			   formatReference(referenceHeight) + "&nbsp;<font color='grey'>mm.</font>";
	}
	
	public String getSizeDescription(Area stampArea, float referenceWidthInMillimeters, float referenceHeightInMillimeters, int referenceWidthTopInPixels, int referenceWidthBottomInPixels, int referenceHeightLeftInPixels, int referenceHeightRightInPixels) {
		// Each edge is converted from pixels to millimetres with its own reference edge. For
		// example, a stamp area 303 px wide with a top reference of 100 px for 10 mm gives (303 -
		// 3) / 100 × 10 = 30 mm. Width is the mean of the top and bottom results; height is the
		// mean of the left and right results.
		float top = (float)(stampArea.getRight() - stampArea.getLeft() - 3) / (float)referenceWidthTopInPixels		* referenceWidthInMillimeters;
	    float bottom = (float)(stampArea.getRight() - stampArea.getLeft() - 3) / (float)referenceWidthBottomInPixels 	* referenceWidthInMillimeters;
	    float left = (float)(stampArea.getBottom() - stampArea.getTop() - 3) / (float)referenceHeightLeftInPixels 		* referenceHeightInMillimeters;
	    float right = (float)(stampArea.getBottom() - stampArea.getTop() - 3) / (float)referenceHeightRightInPixels 	* referenceHeightInMillimeters;
	    
	    float width = (top + bottom) / 2.0f;
 	    float height = (left + right) / 2.0f;

 	    Log.e("x", String.format("top = %.1f", top));
 	    Log.e("x", String.format("bottom = %.1f", bottom));
 	    Log.e("x", String.format("left = %.1f", left));
 	    Log.e("x", String.format("right = %.1f", right));

		return "<b>" +
				"<font color='grey'>" + getContext().getString(R.string.stamp) + "</font>&nbsp;" +
				String.format(Locale.US, "%.1f", width) + TIMES +
				String.format(Locale.US, "%.1f", height) + "&nbsp;<font color='grey'>mm.</font>";
	}
	
	/**
	 * Returns the image of a Match. It gives a mismatch when all four sides of the other variety
	 * are negative, and a match when all four stored quarter strings are equal. Otherwise it gives
	 * a maybe when at least three sides are negative or within 0.5: for example, 12, 12, 12, 13
	 * against 12 on every side agrees on three sides and gives MAYBE.
	 */
	public String compare(Variety variety) {
		Match match = Match.MISMATCH;

		if (variety.getTop() < 0.0f && variety.getRight() < 0.0f && variety.getBottom() < 0.0f && variety.getLeft() < 0.0f){
			match = Match.MISMATCH;
		} else {
			// The stored strings are compared, so an earlier approximation by
			// getPerforationDescription on either object changes the result.
			String vTopInQuarters = variety.getTopInQuarters();
			String vRightInQuarters = variety.getRightInQuarters();
			String vBottomInQuarters = variety.getBottomInQuarters();
			String vLeftInQuarters = variety.getLeftInQuarters();
			
			String cTopInQuarters = getTopInQuarters();
			String cRightInQuarters = getRightInQuarters();
			String cBottomInQuarters = getBottomInQuarters();
			String cLeftInQuarters = getLeftInQuarters();
			
			// First match the real values
			if (vTopInQuarters.equals(cTopInQuarters) && vRightInQuarters.equals(cRightInQuarters)
					&& vBottomInQuarters.equals(cBottomInQuarters) && vLeftInQuarters.equals(cLeftInQuarters)) {
				match = Match.MATCH;
			} else {
				// Next count the sides that are unknown or differ less than 0.5
				int agreeingSides = 0;
				agreeingSides += variety.getTop() < 0.0f || (Math.abs(variety.getTop() - getTop()) < 0.5) ? 1 : 0;
				agreeingSides += variety.getRight() < 0.0f || (Math.abs(variety.getRight() - getRight()) < 0.5) ? 1 : 0;
				agreeingSides += variety.getBottom() < 0.0f || (Math.abs(variety.getBottom() - getBottom()) < 0.5) ? 1 : 0;
				agreeingSides += variety.getLeft() < 0.0f || (Math.abs(variety.getLeft() - getLeft()) < 0.5) ? 1 : 0;
				
				// When three or more tests succeed, then we have a maybe, otherwise a mismatch
				if (agreeingSides >= 3) {
					match = Match.MAYBE;
				} else {
					match = Match.MISMATCH;
				}
			}
		}
		return match.getImage();
	}

	private String formatReference(float reference) {
		String ref;
		// When this is an integer, it is simple
		if ((int)reference == reference) {
			ref = String.format(Locale.US, "%d", (int)reference);
		} else {
			ref = String.format(Locale.US, "%s", reference);
		}

		return ref;

	}
}
