/*
 * Checked exception with four constructors (none, message, cause, message and cause), each handing
 * its arguments to Exception unchanged.
 */
package com.obrenor.raapi.exception;

public class RaServiceUnavailable extends Exception {
	private static final long serialVersionUID = -5183139427883081486L;

	public RaServiceUnavailable() {

	}

	public RaServiceUnavailable(String message) {
		super(message);
	}

	public RaServiceUnavailable(Throwable cause) {
		super(cause);
	}

	public RaServiceUnavailable(String message, Throwable cause) {
		super(message, cause);
	}
}
