/*
 * Signs text with a CertClient built from an encrypted PKCS#12 and checks the result with
 * CertServer.verifyMessage, which reads the CA and CRL named in cvm.xml. The @BeforeAll step must
 * run before any test: it makes the CA, both clients and a CRL listing the revoked client's
 * serial, then writes cvm.xml.
 */
package com.obrenor.android;

import static com.obrenor.TestConf.context;
import static com.obrenor.TestConf.file;
import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestConf;
import com.obrenor.TestPki;
import com.obrenor.util.MobilePfx;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CertClient.signMessage on a 3DES-encrypted PKCS#12, then CertServer.verifyMessage with cvm.xml. */
class SignMessageTest {
	static final String CA = "CN=Mobile Test CA,C=CN", KEY = "0123456789abcdefghijklmn", PWD = "p12pwd";
	static KeyPair caKeys;
	static CertClient good, revoked;
	// verifyMessage does not contact the RA: nothing listens at this address
	static CertServer server = new CertServerImpl("127.0.0.1", 1, "O", "OU", "00");

	@BeforeAll
	static void clientsAndCvmXml() throws Exception {
		caKeys = TestPki.keyPair();
		X509Certificate ca = TestPki.ca(CA, caKeys);
		good = client("good");
		revoked = client("revoked");
		// getCertSerialNumber gives the serial as hex, so it is parsed base 16 to put the same
		// number on the CRL, which is in force from now for one day.
		byte[] crl = TestPki.crl(ca, caKeys.getPrivate(), new Date(), new Date(System.currentTimeMillis() + TestPki.DAY),
				new BigInteger(revoked.getCertSerialNumber(), 16)).getEncoded();
		TestConf.writeCvmXml(context("CAFilePath", file("mobile-ca.cer", ca.getEncoded()), "CRLFilePath",
				file("mobile.crl", crl)));
	}

	/**
	 * Issues a one-day certificate for CN=cn under the test CA, packs it as PKCS#12 with PWD,
	 * encrypts that with KEY and writes it beside cvm.xml; the client is given both PWD and KEY.
	 */
	static CertClient client(String cn) throws Exception {
		KeyPair keys = TestPki.keyPair();
		X509Certificate cert = TestPki.issue("CN=" + cn + ",C=CN", keys.getPublic(), CA, caKeys.getPrivate(),
				new Date(), new Date(System.currentTimeMillis() + TestPki.DAY), null, null);
		byte[] pfx = new MobilePfx().cryptCertFile(TestPki.pkcs12(keys.getPrivate(), cert, PWD), KEY);
		return new CertClientImpl(new File(TestConf.cvmXml().getParentFile(), file(cn + ".pfx", pfx)).getPath(), PWD,
				KEY);
	}

	@Test
	void signedMessageVerifiesOk() throws Exception {
		String signature = good.signMessage("转账100元", PWD);
		assertEquals("OK", server.verifyMessage(good.getCertBufP12(), "转账100元", signature, PWD));
		// The signature is Base64 of a CMS SignedData; its first signer tells which digest was
		// used.
		SignerInformation signer = (SignerInformation) new CMSSignedData(Base64.decode(signature)).getSignerInfos()
				.getSigners().iterator().next();
		assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID()); // SHA-256
	}

	@Test
	void otherTextRevokedCertificateAndEmptyMessage() {
		String signature = good.signMessage("转账100元", PWD);
		// The same signature checked against different text gives the mismatch message instead of
		// OK.
		assertEquals("签名与原文不符", server.verifyMessage(good.getCertBufP12(), "转账900元", signature, PWD));

		String revokedSignature = revoked.signMessage("转账100元", PWD);
		assertEquals("证书已吊销。", server.verifyMessage(revoked.getCertBufP12(), "转账100元", revokedSignature, PWD));

		// An empty message yields null, not a signature.
		assertNull(good.signMessage("", PWD));
	}
}
