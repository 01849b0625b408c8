/*
 * Holds three values as a mutable bean: an encrypted digest, the signer's certificate and the
 * original data, each stored and returned by reference with no checks.
 */
package com.obrenor.svm;

import com.obrenor.cert.X509Certificate;

public class SignerAndEncryptedDigest {


	private byte[]			encryptedDigest;
	private X509Certificate	signer;
	private byte[]			oriData;

	public byte[] getEncryptedDigest() {
		return encryptedDigest;
	}

	public void setEncryptedDigest(byte[] encryptedDigest) {
		this.encryptedDigest = encryptedDigest;
	}

	public X509Certificate getSigner() {
		return signer;
	}

	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}

	public byte[] getOriData() {
		return oriData;
	}

	public void setOriData(byte[] oriData) {
		this.oriData = oriData;
	}

}
