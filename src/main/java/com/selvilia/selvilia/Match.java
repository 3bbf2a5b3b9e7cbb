/*
 * Three outcomes with fixed image names; the constants hold no other data or behaviour.
 */
package com.selvilia.selvilia;

/**
 * How a catalogue variety compares with the measured stamp; the image is the name of its
 * drawable.
 */
public enum Match {

	MATCH("match"),

	MAYBE("maybe"),

	MISMATCH("mismatch");

	private final String image;

	private Match(String image) {
		this.image = image;
	}

	public String getImage() {
		return image;
	}
}
