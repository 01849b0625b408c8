/*
 * Checked exception offering the four usual message and cause constructors and adding nothing to
 * Exception.
 */
package com.obrenor.ca.Exception;

public class VerifyException extends Exception {

	private static final long serialVersionUID = 4761096520974182265L;

	public VerifyException() {
		super();
	}

	public VerifyException(String message) {
		super(message);
	}

	public VerifyException(Throwable cause) {
		super(cause);
	}

	public VerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
