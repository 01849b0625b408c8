package com.obrenor.cryptorole;

import java.security.cert.X509Certificate;

/**
 * Exception for a failed signature check that can also carry the signer's certificate; no
 * constructor sets it, so getSigner returns null until setSigner is called.
 */
public class SignatureVerifyException extends Exception {
	private static final long serialVersionUID = 7809102510091557334L;

	private X509Certificate certOfSigner;

	public X509Certificate getSigner() {
		return this.certOfSigner;
	}

	public void setSigner(X509Certificate certOfSigner) {
		this.certOfSigner = certOfSigner;
	}

	public SignatureVerifyException() {
		super();

	}

	public SignatureVerifyException(String message) {
		super(message);
	}

	public SignatureVerifyException(Throwable cause) {
		super(cause);
	}

	public SignatureVerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
