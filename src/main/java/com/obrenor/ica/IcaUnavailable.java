/*
 * Checked exception that IcaManager.getConnection throws when no URL in its array yields a
 * connection, including when the array is empty.
 */
package com.obrenor.ica;

/**
 * ICA连接时失败出现异常
 * 
 */
public class IcaUnavailable extends Exception {

	private static final long serialVersionUID = 56711075690767524L;

	public IcaUnavailable() {
	}

	public IcaUnavailable(String message) {
		super(message);
	}

	public IcaUnavailable(Throwable cause) {
		super(cause);
	}

	public IcaUnavailable(String message, Throwable cause) {
		super(message, cause);
	}
}
