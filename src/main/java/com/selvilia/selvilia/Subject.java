package com.selvilia.selvilia;

/**
 * Topic selection for emailing subject.
 */
public enum Subject {
	
	/** defective image file */
	FILE("Error in Picture", true),

	/** defective image file */
	PICTURE("Error in Picture", true),

	/** defective background finding */
	BACKGROUND("Error in Background", true),

	/** defective stamp finding */
	STAMP("Error in Stamp", true),

	/** defective reference finding */
	REFERENCE("Reference Size", false),
	
	/** an error happened on camera */
	CAMERA("Camera Error", true),
	
	/** an error happened on computation */
	COMPUTATION("Computation Error", true),
	
	/** lack of memory */
	MEMORY("Memory Error", true);

	/**
	 * Email subject title to be displayed.
	 */
	private final String title;
	
	/**
	 * Fatal error determination.
	 */
	private final boolean fatal;
	
	/**
	 * Titles are fixed English text and not string resources. FILE and PICTURE share one title, so
	 * the title alone cannot tell them apart. REFERENCE is the only subject that is not fatal.
	 */
	private Subject(String title, boolean fatal) {
		this.title = title;
		this.fatal = fatal;
	}

	/**
	 * Email subject title to be displayed.
	 * 
	 * @return subject title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Fatal error determination.
	 * 
	 * @return fatal error flag.
	 */
	public boolean isFatal() {
		return fatal;
	}
}
