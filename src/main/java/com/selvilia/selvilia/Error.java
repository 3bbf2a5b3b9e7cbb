/*
 * Carries a subject, an HTML message and optional raw error and stack trace text; whether it is
 * fatal is decided by the subject.
 */
package com.selvilia.selvilia;

import java.io.Serializable;

/**
 * What went wrong, for the error dialog and its email report. It travels as an intent extra, so
 * it is Serializable.
 */
public class Error implements Serializable {

	/**
	 * Kept fixed so the serialized form keeps matching while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final Subject subject;

	/**
	 * HTML shown in the dialog.
	 */
	private final String message;

	private final String error;

	private final String stackTrace;

	public Error(Subject subject, String message) {
		this(subject, message, null, null);
	}

	public Error(Subject subject, String message, String error) {
		this(subject, message, error, null);
	}

	/**
	 * The shorter constructors pass null for error and stackTrace; showError's email report then
	 * leaves those parts out.
	 */
	public Error(Subject subject, String message, String error, String stackTrace) {
		this.subject = subject;
		this.message = message;
		this.error = error;
		this.stackTrace = stackTrace;
	}

	public Subject getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getError() {
		return error;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public boolean isFatal() {
		return subject.isFatal();
	}
}
