/*
 * Checked exception offering the four usual message and cause constructors, with no state beyond
 * Exception.
 */
package com.obrenor.ca.Exception;

public class AccountException extends Exception {

	private static final long serialVersionUID = -6318940231568421290L;

	public AccountException() {
		super();
	}

	public AccountException(String message) {
		super(message);
	}

	public AccountException(Throwable cause) {
		super(cause);
	}

	public AccountException(String message, Throwable cause) {
		super(message, cause);
	}
}
