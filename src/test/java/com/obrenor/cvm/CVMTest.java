/*
 * Checks the status code CVM.verifyCertificate gives for certificates of one CA under various
 * cvm.xml settings. Each test writes cvm.xml before verifying and expects the new settings to
 * apply, deletion of the file included. When no CRL file exists, the CRL is fetched from a
 * distribution point or CRLUrl and saved to CRLFilePath; until then verification gives
 * CRL_UNAVAILABLE, so those tests poll.
 */
package com.obrenor.cvm;

import static com.obrenor.TestConf.context;
import static com.obrenor.TestConf.file;
import static com.obrenor.TestConf.writeCvmXml;
import static com.obrenor.TestPki.DAY;
import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestConf;
import com.obrenor.TestPki;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CVM.verifyCertificate against the CAs and CRLs of cvm.xml. */
class CVMTest {
	static final String CA = "CN=CVM Test CA,O=Obrenor,C=CN";
	/**
	 * userKeys is shared by every user certificate; otherKeys signs certificates the CA file
	 * cannot vouch for.
	 */
	static KeyPair caKeys, otherKeys, userKeys;
	static X509Certificate ca, valid, expired, revoked, revokedExpired, hashed;
	static byte[] crl;

	@BeforeAll
	static void pki() throws Exception {
		caKeys = TestPki.keyPair();
		otherKeys = TestPki.keyPair();
		userKeys = TestPki.keyPair();
		ca = TestPki.ca(CA, caKeys);
		valid = user("CN=valid", -DAY, 365 * DAY, null, null);
		expired = user("CN=expired", -10 * DAY, -DAY, null, null);
		revoked = user("CN=revoked", -DAY, 365 * DAY, null, null);
		revokedExpired = user("CN=revoked expired", -10 * DAY, -DAY, null, null);
		hashed = user("CN=hashed", -DAY, 365 * DAY, null, "HASH-A");
		// The CRL lists revoked, revokedExpired and hashed; valid and expired are not on it.
		crl = TestPki.crl(ca, caKeys.getPrivate(), new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + DAY), revoked.getSerialNumber(),
				revokedExpired.getSerialNumber(), hashed.getSerialNumber()).getEncoded();
	}

	/**
	 * from and to are millisecond offsets from now: -DAY and 365 * DAY give validity from
	 * yesterday to a year ahead.
	 */
	static X509Certificate user(String dn, long from, long to, String crlUrl, String hash) throws Exception {
		long now = System.currentTimeMillis();
		return TestPki.issue(dn + ",O=Obrenor,C=CN", userKeys.getPublic(), CA, caKeys.getPrivate(),
				new Date(now + from), new Date(now + to), crlUrl, hash);
	}

	static String caFile() throws Exception {
		return file("cvm-ca.cer", ca.getEncoded());
	}

	/** Verifies until the CRL download is done (CRL_UNAVAILABLE meanwhile), at most 20 s. */
	static int verifyAfterDownload(X509Certificate cert) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		int code;
		// Polls every 50 ms; after 20 s the last code is returned even if it is still
		// CRL_UNAVAILABLE.
		while ((code = CVM.verifyCertificate(cert)) == CertificateStatus.CRL_UNAVAILABLE
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return code;
	}

	@Test
	void givesEachCodeFromTheCaFileAndTheCrlFile() throws Exception {
		writeCvmXml(context("CAFilePath", caFile(), "CRLFilePath", file("cvm.crl", crl)));
		// unknownIssuer names an issuer that is not in the CA file; forged names the configured CA
		// but is signed with another key.
		X509Certificate unknownIssuer = TestPki.issue("CN=stranger", userKeys.getPublic(), "CN=Other CA,C=CN",
				otherKeys.getPrivate(), ca.getNotBefore(), ca.getNotAfter(), null, null);
		X509Certificate forged = TestPki.issue("CN=forged", userKeys.getPublic(), CA, otherKeys.getPrivate(),
				ca.getNotBefore(), ca.getNotAfter(), null, null);

		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(valid));
		assertEquals(CertificateStatus.EXPIRED, CVM.verifyCertificate(expired));
		assertEquals(CertificateStatus.REVOKED, CVM.verifyCertificate(revoked));
		// Revocation and expiry together give their own code.
		assertEquals(CertificateStatus.REVOKED_AND_EXPIRED, CVM.verifyCertificate(revokedExpired));
		assertEquals(CertificateStatus.UNKNOWN_ISSUER, CVM.verifyCertificate(unknownIssuer));
		assertEquals(CertificateStatus.ILLEGAL_ISSUER, CVM.verifyCertificate(forged));
	}

	@Test
	void accountHashMustMatchAndNotCheckCrlSkipsRevocation() throws Exception {
		writeCvmXml(context("CAFilePath", caFile(), "CRLFilePath", file("cvm.crl", crl), "AccountHash", "HASH-B"));
		// hashed is on the CRL, yet a different AccountHash gives ACCOUNT_MISMATCH rather than
		// REVOKED.
		assertEquals(CertificateStatus.ACCOUNT_MISMATCH, CVM.verifyCertificate(hashed));

		writeCvmXml(context("CAFilePath", caFile(), "CRLFilePath", file("cvm.crl", crl), "AccountHash", "HASH-A",
				"NotCheckCRL", "true"));
		// With the matching hash and NotCheckCRL true the CRL is not consulted, so this listed
		// certificate is VALID.
		assertEquals(CertificateStatus.VALID, CVM.verifyCertificate(hashed));
	}

	@Test
	void noCrlIsCrlUnavailableAndNoConfigurationIsInitError() throws Exception {
		writeCvmXml(context("CAFilePath", caFile(), "CRLFilePath", file("none.crl", null)));
		// A CRL file that does not exist, with neither a CRLUrl nor a distribution point to fetch
		// from, gives CRL_UNAVAILABLE.
		assertEquals(CertificateStatus.CRL_UNAVAILABLE, CVM.verifyCertificate(valid));

		writeCvmXml(context("CAFilePath", file("none.cer", null)));
		// A CA file that does not exist, or no cvm.xml at all, gives CVM_INIT_ERROR.
		assertEquals(CertificateStatus.CVM_INIT_ERROR, CVM.verifyCertificate(valid));

		Files.delete(TestConf.cvmXml().toPath());
		assertEquals(CertificateStatus.CVM_INIT_ERROR, CVM.verifyCertificate(valid));
	}

	@Test
	void downloadsAMissingCrlAndSavesIt() throws Exception {
		HttpServer http = TestPki.serve(crl);
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
			File cvmDir = TestConf.cvmXml().getParentFile();

			// from the certificate's CRL distribution point
			X509Certificate withDp = user("CN=with dp", -DAY, 365 * DAY, url, null);
			// A null content names a path beside cvm.xml where no CRL exists yet; the download is
			// expected to save it there.
			String saved = file("from-dp.crl", null);
			writeCvmXml(context("CAFilePath", caFile(), "CRLFilePath", saved));
			assertEquals(CertificateStatus.VALID, verifyAfterDownload(withDp));
			assertArrayEquals(crl, Files.readAllBytes(new File(cvmDir, saved).toPath()));

			// from the configured CRLUrl
			saved = file("from-url.crl", null);
			// This certificate has no distribution point, so the CRL must come from CRLUrl.
			writeCvmXml(context("CAFilePath", caFile(), "CRLFilePath", saved, "CRLUrl", url, "RetryPolicy", "1,1"));
			assertEquals(CertificateStatus.REVOKED, verifyAfterDownload(revoked));
			assertArrayEquals(crl, Files.readAllBytes(new File(cvmDir, saved).toPath()));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void callsDuringADownloadStartNoOther() throws Exception {
		// The handler counts requests and takes 300 ms to answer, keeping the download in progress
		// while the context is polled.
		AtomicInteger asked = new AtomicInteger();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/ca.crl", exchange -> {
			asked.incrementAndGet();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// answer now
			}
			exchange.sendResponseHeaders(200, crl.length);
			exchange.getResponseBody().write(crl);
			exchange.close();
		});
		// A thread pool serves concurrent requests at once, so a second download would be counted.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		try {
			File dir = TestConf.cvmXml().getParentFile();
			CRLContextConfInfo conf = new CRLContextConfInfo();
			conf.setCAFilePath(new File(dir, caFile()).getPath());
			conf.setCRLFilePath(new File(dir, file("once.crl", null)).getPath());
			conf.setCRLUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl");
			// With no CRL file the new CRLContext fetches from CRLUrl, and the polls below fall
			// within that fetch.
			CRLContext context = new CRLContext(conf);
			long end = System.currentTimeMillis() + 20000;
			while (context.getX509CRL() == null && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertNotNull(context.getX509CRL());
			// One request in total shows the calls made during the download started none of their
			// own.
			assertEquals(1, asked.get());
		} finally {
			http.stop(0);
		}
	}
}
