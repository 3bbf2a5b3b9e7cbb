/*
 * Gives each flag bit a fixed label and turns a mask of bits into one string of labels.
 */
package com.selvilia.selvilia;

/**
 * Detail bits of a variety. Descriptions are fixed English text, as Subject's titles are.
 */
public enum Detail {

	SMALL_HOLES(1, "Small holes"),

	LARGE_HOLES(2, "Large holes");

	private final int bit;

	private final String description;

	private Detail(int bit, String description) {
		this.bit = bit;
		this.description = description;
	}

	/**
	 * The descriptions of the bits set, in declaration order, joined by the separator.
	 */
	public static String getDescriptionByBits(int bits, String separator) {
		StringBuilder descriptions = new StringBuilder();
		for (Detail detail : values()) {
			// With bits 3 and separator ", " both constants match, giving "Small holes, Large
			// holes"; 0, or bits that no constant has, give an empty string.
			if ((bits & detail.bit) != 0) {
				if (descriptions.length() != 0) {
					descriptions.append(separator);
				}
				descriptions.append(detail.description);
			}
		}
		return descriptions.toString();
	}
}
