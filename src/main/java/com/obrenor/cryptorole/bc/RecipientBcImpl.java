/*
 * Implements the recipient role. initCertWithKey takes the first key entry of a PKCS#12 through
 * SenderBcImpl.loadPkcs12, and verifySignature hands detached PKCS#7 checking to SVM.
 */
package com.obrenor.cryptorole.bc;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.svm.SVM;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * 基于BouncyCastle的接收者（验签者）
 */
public class RecipientBcImpl extends Recipient {

	public void initCertWithKey(byte[] certByte, char[] keyPassword)
			throws NotSupportException, CryptoException {
		KeyStore.PrivateKeyEntry entry = SenderBcImpl.loadPkcs12(certByte, keyPassword);
		this.keyOfDecryptor = entry.getPrivateKey();
		this.certOfDecryptor = (X509Certificate) entry.getCertificate();
	}

	/**
	 * @param signedMessage
	 *            Base64编码的PKCS#7签名数据
	 * @return 签名证书（com.obrenor.cert.X509Certificate）
	 */
	public X509Certificate verifySignature(byte[] originalMessage, byte[] signedMessage)
			throws NotSupportException, CryptoException, SignatureVerifyException {
		// Throws SignatureVerifyException carrying the signer certificate on a mismatch and
		// CryptoException when the data cannot be parsed; the stored key plays no part in
		// verification.
		return SVM.verifySignature(originalMessage, signedMessage);
	}
}
