/*
 * A pixel point that changes only by building a new one.
 */
package com.selvilia.selvilia;

/**
 * Immutable point on the screen or in a picture, in pixels.
 */
public class Location {

	private final int left;

	private final int top;

	public Location(int left, int top) {
		this.left = left;
		this.top = top;
	}

	/**
	 * The given location moved by dx to the right and dy down.
	 */
	public Location(Location location, int dx, int dy) {
		// For example, (10, 20) moved by 5 and -3 gives (15, 17); negative steps move left or up.
		this(location.getLeft() + dx, location.getTop() + dy);
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
