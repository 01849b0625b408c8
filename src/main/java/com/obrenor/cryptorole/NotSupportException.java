/*
 * Checked exception with the four usual message and cause constructors, adding no fields beyond
 * Exception.
 */
package com.obrenor.cryptorole;

public class NotSupportException extends Exception {

	private static final long serialVersionUID = 3359248723615410972L;

	public NotSupportException() {
		super();
	}

	public NotSupportException(String message) {
		super(message);
	}

	public NotSupportException(Throwable cause) {
		super(cause);
	}

	public NotSupportException(String message, Throwable cause) {
		super(message, cause);
	}
}
