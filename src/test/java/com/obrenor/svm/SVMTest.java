/*
 * Signs text with SenderBcImpl, using a key and certificate loaded from a PKCS#12.
 * SVM.verifySignature must return the signer for the signed text, throw SignatureVerifyException
 * carrying the signer for changed text, and throw CryptoException for input that is not a
 * signature. RenewInfo must pull the signer's certificate and serial out of a signature.
 */
package com.obrenor.svm;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.util.CertUtils;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SVM.verifySignature and RenewInfo on a detached PKCS#7 made by SenderBcImpl. */
class SVMTest {
	static X509Certificate signer;
	static SenderBcImpl sender = new SenderBcImpl();

	@BeforeAll
	static void signerFromPkcs12() throws Exception {
		KeyPair caKeys = TestPki.keyPair(), keys = TestPki.keyPair();
		String ca = "CN=SVM Test CA,C=CN";
		// The signer is issued under a new CA key pair and is valid for one TestPki.DAY from now.
		signer = TestPki.issue("CN=signer,C=CN", keys.getPublic(), ca, caKeys.getPrivate(), new Date(),
				new Date(System.currentTimeMillis() + TestPki.DAY), null, null);
		sender.initCertWithKey(TestPki.pkcs12(keys.getPrivate(), signer, "p12pwd"), "p12pwd".toCharArray());
	}

	static String sign(String text) throws Exception {
		return new String(Base64.encode(sender.signMessage(text.getBytes())));
	}

	@Test
	void givesTheSignerAndRefusesChangedText() throws Exception {
		String signature = sign("LOGONDATA:hello");
		X509Certificate found = SVM.verifySignature("LOGONDATA:hello", signature);
		assertTrue(found instanceof com.obrenor.cert.X509Certificate);
		assertEquals(signer, found);

		SignatureVerifyException e = assertThrows(SignatureVerifyException.class,
				() -> SVM.verifySignature("LOGONDATA:hullo", signature));
		assertEquals(signer, e.getSigner());
	}

	@Test
	void renewInfoTakesTheOriginalCertificateFromTheSignature() throws Exception {
		String certReqBuf = "MIIBcertificate-request";
		RenewInfo info = new RenewInfo(certReqBuf, sign(certReqBuf));
		assertEquals(new String(Base64.encode(signer.getEncoded())), info.getOrigCert());
		// The expected serial is the hex serial passed through getICAValidSerialNumber.
		assertEquals(CertUtils.getICAValidSerialNumber(signer.getSerialNumber().toString(16)),
				info.getOrigCertSerialNumber());
	}

	@Test
	void garbageIsACryptoException() {
		// Input that cannot be parsed as a signature must raise CryptoException, not
		// SignatureVerifyException.
		assertThrows(CryptoException.class, () -> SVM.verifySignature("hello", "bm90IGEgc2lnbmF0dXJl"));
	}
}
