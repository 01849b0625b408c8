/*
 * Builds a small PKI once and reads its certificates, CRLs and a CSR back through the
 * com.obrenor.cert wrappers. Each certificate and CRL is loaded from several sources (PEM text,
 * DER bytes, file, stream or URL) and must give back the same encoding before names, serials,
 * extensions, signatures and validity are checked. ObrenorCRL, which rejects PEM text, is tested
 * on a long list and on entries of very different lengths.
 */
package com.obrenor.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.util.CertUtils;
import com.obrenor.util.MobilePfx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Certificate, CRL and CSR files read through com.obrenor.cert. */
class CertFilesTest {
	static final String CA_DN = "CN=Obrenor Test CA,O=Obrenor,C=CN";
	static final String CRL_URL = "http://127.0.0.1/crl/ca.crl";
	static KeyPair caKeys;
	/**
	 * java.security.cert is spelled out because this package has its own X509Certificate and
	 * X509CRL.
	 */
	static java.security.cert.X509Certificate ca, otherCa, user, plain;

	@TempDir
	Path dir;

	@BeforeAll
	static void pki() throws Exception {
		caKeys = TestPki.keyPair();
		ca = TestPki.ca(CA_DN, caKeys);
		otherCa = TestPki.ca("CN=Other CA,C=CN", TestPki.keyPair());
		long now = System.currentTimeMillis();
		// user is valid from a day ago to ten days ahead and carries a CRL distribution point and
		// an account hash; plain expired ten days ago and has neither.
		user = TestPki.issue("EMAILADDRESS=li@example.com,CN=Li Si,OU=Dev,OU=Ops,O=Obrenor,C=CN",
				TestPki.keyPair().getPublic(), CA_DN, caKeys.getPrivate(), new Date(now - TestPki.DAY),
				new Date(now + 10 * TestPki.DAY), CRL_URL, "acct-hash-1");
		plain = TestPki.issue("CN=Old,C=CN", TestPki.keyPair().getPublic(), CA_DN, caKeys.getPrivate(),
				new Date(now - 20 * TestPki.DAY), new Date(now - 10 * TestPki.DAY), null, null);
	}

	/**
	 * Base64 of the DER is broken into 64-character lines ending in CRLF, so a 100-character
	 * encoding becomes a line of 64 and one of 36.
	 */
	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\r\n" + new String(Base64.encode(der)).replaceAll("(.{64})", "$1\r\n")
				+ "\r\n-----END " + type + "-----\r\n";
	}

	@Test
	void certificateFromEachForm() throws Exception {
		Path der = Files.write(dir.resolve("user.cer"), user.getEncoded());
		X509Certificate[] read = { X509Certificate.getInstance(CertUtils.X509CertificateToPEM(user)),
				X509Certificate.getInstance(user.getEncoded()), X509Certificate.getInstanceFromFile(der.toString()),
				X509Certificate.getInstance(new ByteArrayInputStream(user.getEncoded())) };
		for (X509Certificate c : read) {
			assertArrayEquals(user.getEncoded(), c.getEncoded());
		}
		X509Certificate c = read[0];
		// The wrapper prints the subject in reverse order with C first and names the e-mail E; the
		// ICA form below calls it emailAddress.
		String subject = "C=CN,O=Obrenor,OU=Ops,OU=Dev,CN=Li Si,E=li@example.com";
		assertEquals(subject, c.getSubjectDNString());
		assertEquals("C=CN,O=Obrenor,CN=Obrenor Test CA", c.getIssuerDNString());
		assertEquals("C=CN,O=Obrenor,OU=Ops,OU=Dev,CN=Li Si,emailAddress=li@example.com", c.getICASubjectDNString());

		// The ICA serial is upper-case hex in whole bytes, the hex serial lower-case with a space
		// between bytes: 0A1B2C gives 0a 1b 2c.
		String ica = c.getICASerialNumber();
		assertTrue(ica.matches("([0-9A-F]{2})+"), ica);
		assertEquals(user.getSerialNumber(), new BigInteger(ica, 16));
		assertEquals(ica.toLowerCase().replaceAll("(..)(?!$)", "$1 "), c.getHexSerialNumber());

		Names names = c.getSubjectNames();
		assertEquals(Arrays.asList("Dev", "Ops"), names.getItems("OU"));
		assertEquals("Li Si", names.getItem("CN"));
		assertEquals("li@example.com", names.getItem("E"));
		assertEquals("Obrenor Test CA", c.getIssuerNames().getItem("CN"));

		assertEquals(CRL_URL, c.getCRLDistributionPointURL());
		assertEquals("acct-hash-1", c.getAccountHash());
		// The certificate ID is the MD5 of issuer string, subject string and decimal serial
		// encoded as GBK, shown as 32 lower-case hex digits with leading zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(
				("C=CN,O=Obrenor,CN=Obrenor Test CA" + subject + user.getSerialNumber()).getBytes("GBK"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), c.getCertID());

		// verify checks the signature against the CA given: true for the issuer, false for another
		// CA.
		assertTrue(c.verify(X509Certificate.getInstance(ca)));
		assertFalse(c.verify(X509Certificate.getInstance(otherCa)));
		assertTrue(c.isOnValidPeriod());
	}

	@Test
	void certificateWithoutExtensionsExpiredOrUnreadable() throws Exception {
		X509Certificate c = X509Certificate.getInstance(plain);
		assertNull(c.getCRLDistributionPointURL());
		assertNull(c.getAccountHash());
		assertFalse(c.isOnValidPeriod());
		// A PEM header followed by a truncated body cannot be read.
		assertThrows(CertificateException.class, () -> X509Certificate.getInstance("-----BEGIN CERTIFICATE-----\nAAAA"));
	}

	@Test
	void crlFromFileStringBytesAndUrl() throws Exception {
		Date now = new Date();
		// The CRL is in force from an hour ago for a day and lists only the user's serial.
		java.security.cert.X509CRL crl = TestPki.crl(ca, caKeys.getPrivate(), new Date(now.getTime() - 3600000),
				new Date(now.getTime() + TestPki.DAY), user.getSerialNumber());
		byte[] der = crl.getEncoded();
		// The same DER is served over HTTP so getInstanceFromURL can be tested; an unknown path on
		// that server gives IOException.
		HttpServer server = TestPki.serve(der);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			X509CRL[] read = { X509CRL.getInstanceFromFile(Files.write(dir.resolve("ca.crl"), der).toString()),
					X509CRL.getInstance(pem("X509 CRL", der)), X509CRL.getInstance(der),
					X509CRL.getInstanceFromURL(url + "/ca.crl") };
			for (X509CRL r : read) {
				assertArrayEquals(der, r.getEncoded());
				assertTrue(r.isOnValidPeriod());
				assertEquals("C=CN,O=Obrenor,CN=Obrenor Test CA", r.getIssuerDNString());
				assertTrue(r.isRevoked(user));
				assertFalse(r.isRevoked(plain));
			}
			assertThrows(IOException.class, () -> X509CRL.getInstanceFromURL(url + "/none.crl"));
		} finally {
			server.stop(0);
		}
		// No serials and a nextUpdate a day ago, so this CRL is out of its period.
		java.security.cert.X509CRL stale = TestPki.crl(ca, caKeys.getPrivate(), new Date(now.getTime() - 2 * TestPki.DAY),
				new Date(now.getTime() - TestPki.DAY));
		assertFalse(X509CRL.getInstance(stale).isOnValidPeriod());
	}

	@Test
	void obrenorCrlFindsEachOfManySerials() throws Exception {
		// The fixed seed 7 gives the same serials on every run.
		Random rnd = new Random(7);
		Set<BigInteger> revoked = new LinkedHashSet<>();
		while (revoked.size() < 400) {
			// nextInt(57) gives 0 to 56, so bit lengths run from 8 to 64; adding one keeps every
			// serial above zero, and the set drops repeats until 400 distinct ones remain.
			revoked.add(new BigInteger(8 + rnd.nextInt(57), rnd).add(BigInteger.ONE));
		}
		Date now = new Date();
		java.security.cert.X509CRL crl = TestPki.crl(ca, caKeys.getPrivate(), now, new Date(now.getTime() + TestPki.DAY),
				revoked.toArray(new BigInteger[0]));
		ObrenorCRL ocrl = new ObrenorCRL(new ByteArrayInputStream(crl.getEncoded()));

		assertEquals(400, ocrl.revokedCount());
		for (BigInteger sn : revoked) {
			assertTrue(ocrl.isRevoked(sn), sn.toString(16));
			// Lookup works both by number and by hex string.
			assertTrue(ocrl.isRevoked(sn.toString(16)));
		}
		assertFalse(ocrl.isRevoked(new BigInteger("123456789abcdef0123", 16)));
		assertFalse(ocrl.isRevoked(user));
		assertEquals(crl.getThisUpdate(), ocrl.getThisUpdate());
		assertEquals(crl.getNextUpdate(), ocrl.getNextUpdate());
		assertEquals("C=CN,O=Obrenor,CN=Obrenor Test CA", ocrl.getIssuerDNString());
		assertEquals(2, ocrl.getVersion());

		java.security.cert.X509CRL one = TestPki.crl(ca, caKeys.getPrivate(), now, new Date(now.getTime() + TestPki.DAY),
				user.getSerialNumber());
		assertTrue(new ObrenorCRL(new ByteArrayInputStream(one.getEncoded())).isRevoked(user));
		// PEM text is not DER, so ObrenorCRL fails with IOException.
		assertThrows(IOException.class,
				() -> new ObrenorCRL(new ByteArrayInputStream(pem("X509 CRL", crl.getEncoded()).getBytes())));

		// a long first entry, then many short ones
		BigInteger[] shortAfterLong = new BigInteger[301];
		// 2^800 is an 801-bit serial, so the first entry is far longer than the 300 small ones
		// after it.
		shortAfterLong[0] = BigInteger.ONE.shiftLeft(800);
		for (int i = 1; i < shortAfterLong.length; i++) {
			shortAfterLong[i] = BigInteger.valueOf(i);
		}
		ObrenorCRL mixed = new ObrenorCRL(new ByteArrayInputStream(TestPki.crl(ca, caKeys.getPrivate(), now,
				new Date(now.getTime() + TestPki.DAY), shortAfterLong).getEncoded()));
		for (BigInteger sn : shortAfterLong) {
			assertTrue(mixed.isRevoked(sn), sn.toString(16));
		}
	}

	@Test
	void certificationRequestSubject() throws Exception {
		// A 1024-bit SHA1WithRSA request for CN Wang Wu, returned as Base64 DER; its subject also
		// holds C=CN.
		String csr = new MobilePfx().generateCSR("SHA1WithRSA", 1024, "Wang Wu");
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(csr));
		// CertificationRequestInfo is built from the request's ASN.1 info sequence.
		CertificationRequestInfo info = new CertificationRequestInfo(
				ASN1Sequence.getInstance(req.getCertificationRequestInfo().getDERObject()));
		assertEquals("C=CN,CN=Wang Wu", info.getSubjectDNString());
		assertEquals("Wang Wu", info.getSubjectNames().getItem("CN"));
		assertEquals("CN", info.getSubjectNames().getItem("C"));
	}
}
