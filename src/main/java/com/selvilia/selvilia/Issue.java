/*
 * Holds the category, year and stamps of one displayed row; stamps are added one at a time after
 * construction.
 */
package com.selvilia.selvilia;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of stamps of one issue. A category or year of 0 is not shown: a row without both
 * continues the issue above it, and a row with only a year continues its category.
 */
public class Issue {

	private final int category;

	private final int year;

	private final List<Stamp> stamps = new ArrayList<Stamp>();

	public Issue() {
		this(0, 0);
	}

	public Issue(int year) {
		this(0, year);
	}

	public Issue(int category, int year) {
		this.category = category;
		this.year = year;
	}

	public int getCategory() {
		return category;
	}

	public int getYear() {
		return year;
	}

	/**
	 * Returns the live list, so changes a caller makes show in the row.
	 */
	public List<Stamp> getStamps() {
		return stamps;
	}

	public void addStamp(Stamp stamp) {
		stamps.add(stamp);
	}
}
