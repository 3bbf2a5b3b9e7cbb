package com.selvilia.selvilia;

/**
 * Stamp properties.
 */
public class Stamp {
	
	/**
	 * Stamp country.
	 */
	private final int country;

	/**
	 * Stamp category.
	 */
	private final int category;

	/**
	 * Stamp issue.
	 */
	private final int issue;
	
	/**
	 * Stamp year.
	 */
	private final int year;
	
	/**
	 * Stamp value.
	 */
	private final int stamp;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param country stamp country.
	 * @param category stamp category.
	 * @param issue stamp issue.
	 * @param year stamp year.
	 * @param stamp stamp value.
	 */
	public Stamp(int country, int category, int issue, int year, int stamp) {
		// All fields are final and set only here, so an instance never changes after construction.
		// No value is checked, and every argument is stored exactly as given.
		this.country = country;
		this.category = category;
		this.issue = issue;
		this.year = year;
		this.stamp = stamp;
	}
	
	/**
	 * Stamp country.
	 * 
	 * @return stamp country.
	 */
	public int getCountry() {
		return country;
	}

	/**
	 * Stamp category.
	 * 
	 * @return stamp category.
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * Stamp issue.
	 * 
	 * @return stamp issue.
	 */
	public int getIssue() {
		return issue;
	}

	/**
	 * Stamp year.
	 * 
	 * @return stamp year.
	 */
	public int getYear() {
		return year;
	}
	
	/**
	 * Stamp value.
	 * 
	 * @return stamp value.
	 */
	public int getStamp() {
		return stamp;
	}
}
