/*
 * Issues a user certificate from a throwaway CA and packs it with its key in PKCS#12. It encrypts
 * that with MobilePfx.cryptCertFile under KEY into a temporary file. It then checks that
 * CertClientImpl reads back the certificate's fields and that resetPassword rewrites the file.
 */
package com.obrenor.android;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.util.MobilePfx;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The certificate kept on the client in a 3DES-encrypted PFX. */
class CertClientImplTest {
	static final String KEY = "0123456789abcdefghijklmn";
	/**
	 * The expected subject lists the RDNs in the reverse order of the DN given to issue, with E=
	 * for the e-mail.
	 */
	static final String SUBJECT = "C=CN,O=Obrenor,CN=Zhang San,E=zs@example.com";

	@TempDir
	Path dir;

	private X509Certificate cert;
	private byte[] p12;

	private String pfxFile(String password) throws Exception {
		KeyPair caKeys = TestPki.keyPair(), userKeys = TestPki.keyPair();
		String caDn = "CN=Obrenor Test CA,O=Obrenor,C=CN";
		long now = System.currentTimeMillis();
		// Ends thirty days plus an hour ahead, so certExpireRemind still counts 30 whole days
		// while the test runs.
		cert = TestPki.issue("EMAILADDRESS=zs@example.com,CN=Zhang San,O=Obrenor,C=CN", userKeys.getPublic(), caDn,
				caKeys.getPrivate(), new Date(now - TestPki.DAY), new Date(now + 30 * TestPki.DAY + 3600000), null, null);
		p12 = TestPki.pkcs12(userKeys.getPrivate(), cert, password);
		Path file = dir.resolve("user.pfx");
		Files.write(file, new MobilePfx().cryptCertFile(p12, KEY));
		return file.toString();
	}

	@Test
	void readsTheLocalCertificate() throws Exception {
		CertClient client = new CertClientImpl(pfxFile("pfxpass"), "pfxpass", KEY);

		String serial = client.getCertSerialNumber();
		// The serial comes back as even-length upper-case hex.
		assertTrue(serial.matches("([0-9A-F]{2})+"), serial);
		assertEquals(cert.getSerialNumber(), new BigInteger(serial, 16));
		assertEquals(SUBJECT, client.getCertSubject());
		assertEquals("C=CN,O=Obrenor,CN=Obrenor Test CA", client.getCertIssue());
		assertEquals(cert.getNotBefore(), client.getCertBeginTime());
		assertEquals(cert.getNotAfter(), client.getCertEndTime());
		assertEquals(30, client.certExpireRemind());
		assertArrayEquals(p12, Base64.decode(client.getCertBufP12()));
	}

	@Test
	void resetPasswordRewritesTheFile() throws Exception {
		String path = pfxFile("old-pass");
		CertClient client = new CertClientImpl(path, "old-pass", KEY);

		// A wrong current password gives 0 and leaves the file still opening with the old
		// password.
		assertEquals(0, client.resetPassword("wrong-pass", "new-pass"));
		assertEquals(SUBJECT, new CertClientImpl(path, "old-pass", KEY).getCertSubject());

		assertEquals(1, client.resetPassword("old-pass", "new-pass"));
		assertEquals(SUBJECT, new CertClientImpl(path, "new-pass", KEY).getCertSubject());
		// After the reset the old password no longer opens the file, and getCertSubject gives
		// null.
		assertNull(new CertClientImpl(path, "old-pass", KEY).getCertSubject());
	}
}
