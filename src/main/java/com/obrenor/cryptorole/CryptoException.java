/*
 * Checked exception for cryptographic failures, with the four usual message and cause constructors
 * and no extra state.
 */
package com.obrenor.cryptorole;

public class CryptoException extends Exception {

	private static final long serialVersionUID = -2917652375418523417L;

	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
