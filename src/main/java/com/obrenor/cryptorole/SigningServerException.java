package com.obrenor.cryptorole;

/**
 * Checked exception with the four standard constructors, thrown when connecting to a signing
 * server or fetching or parsing its certificate fails.
 */
public class SigningServerException extends Exception {

	private static final long serialVersionUID = -4883315469412688241L;

	public SigningServerException() {
		super();
	}

	public SigningServerException(String message) {
		super(message);
	}

	public SigningServerException(Throwable cause) {
		super(cause);
	}

	public SigningServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
