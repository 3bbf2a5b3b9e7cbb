package com.selvilia.selvilia;

/**
 * Sample thumbnail properties.
 */
public class Thumbnail {
	
	/**
	 * Stamps country.
	 */
	private final int country;
	
	/**
	 * Stamps category.
	 */
	private final int category;
	
	/**
	 * Stamps number.
	 */
	private final int number;
	
	/**
	 * Thumbnail description.
	 */
	private final String description;
	
	/**
	 * Reference width.
	 */
	private final float referenceWidth;
	
	/**
	 * Reference height.
	 */
	private final float referenceHeight;

	/**
	 * Creates an instance.
	 * 
	 * @param country stamps country.
	 * @param category stamps category.
	 * @param number stamps number.
	 * @param description thumbnail description.
	 * @param referenceWidth reference width.
	 * @param referenceHeight reference height.
	 */
	public Thumbnail(int country, int category, int number, String description, float referenceWidth, float referenceHeight) {
		// Nothing is validated; a null description is stored as is. A number of 0 makes the
		// adapter render the row as a header.
		this.country = country;
		this.category = category;
		this.number = number;
		this.description = description;
		this.referenceWidth = referenceWidth;
		this.referenceHeight = referenceHeight;
	}

	/**
	 * Creates an instance for list header.
	 * 
	 * @param description header text.
	 */
	public Thumbnail(String description) {
		// Number 0 is the header marker tested by SamplesAdapter. The reference sizes are 0 and
		// are never passed on, because header rows do not trigger selection.
		this(0, 0, 0, description, 0f, 0f);
	}

	/**
	 * Stamp number.
	 * 
	 * @return number.
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Thumbnail short description.
	 * 
	 * @return description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Reference width.
	 * 
	 * @return width.
	 */
	public float getReferenceWidth() {
		return referenceWidth;
	}

	/**
	 * Reference height.
	 * 
	 * @return height.
	 */
	public float getReferenceHeight() {
		return referenceHeight;
	}
	
	/**
	 * Thumbnail small image file.
	 * 
	 * @return file name.
	 */
	public String getSmallImage() {
		// Relative asset path, for example country 0, category 0, number 30 gives "0/0/30.jpg".
		return 
				Integer.toString(country) + "/" +
				Integer.toString(category) + "/" +  
				Integer.toString(number) + ".jpg";
	}
	
	/**
	 * Large image file, stored under the next category.
	 * 
	 * @return file name.
	 */
	public String getLargeImage() {
		// Same numbers give "0/1/30.jpg", because the category is raised by one.
		return 
				Integer.toString(country) + "/" +
				Integer.toString(category + 1) + "/" +  
				Integer.toString(number) + ".jpg";
	}
}
