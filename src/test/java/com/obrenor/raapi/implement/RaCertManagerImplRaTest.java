/*
 * Issues certificates through RaCertManager.generatePfx and takes each down a different path: user
 * revocation with its challenge, admin suspend, resume and revoke through RaAdminManager, and
 * revocation at the CA through CaCertManager. Status by serial and the CRL are read after each
 * step. A second test downloads the CA certificate in plain and PKCS#7 form, then the CRL, and
 * checks signature, dates and revoked serials. Both tests share one RaCaStub, so certificates
 * revoked by one can also appear on the CRL the other reads.
 */
package com.obrenor.raapi.implement;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;
import com.obrenor.ica.ca.CaCertManager;
import com.obrenor.ica.ca.RevokeCertInfo;
import com.obrenor.ica.ca.RevokeCertResult;
import com.obrenor.ica.ra.RaAdminManager;
import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.RevokeResult;

import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.RaCaStub;

/** Revocation by the user, the RA admin and the CA, and the CA certificate and CRL downloads. */
class RaCertManagerImplRaTest {
	private static RaCaStub stub;
	private static String url;
	private static X509Certificate adminCert;
	private static RaCertManager ra;

	@BeforeAll
	static void start() throws Exception {
		stub = RaCaStub.start(0, 0, "exampleorg", "RA");
		url = "ica://127.0.0.1:" + stub.getPort() + "/version=3&characterEncoding=GBK";
		adminCert = X509Certificate.getInstance(stub.getAdminCertificate());
		ra = RaFactory.getRaCertManager("exampleorg", "RA");
		ra.addRaService(url);
		ra.setAdminCertSerialNumber(adminCert.getICASerialNumber());
	}

	@AfterAll
	static void stop() throws Exception {
		stub.close();
	}

	/** A VALID certificate made on the user's behalf; its serial. */
	private static String issued(String name, String challenge) throws Exception {
		UserInfo user = new UserInfo();
		user.setUserName(name);
		user.setUserEmail(name + "@mail.example");
		user.setCertReqChallenge(challenge);
		return ra.generatePfx(user).getCertSerialNumber();
	}

	private static String status(String serial) throws Exception {
		return ((CertInfo) ra.queryCertBySerialNumber(serial, null).getResult()).getCertStatus();
	}

	private static X509CRL crl() throws Exception {
		DownloadCRLResult result = ra.downloadCRL();
		assertTrue(result.isSuccess(), result.getMessage());
		return X509CRL.getInstance(Base64.decode(result.getCRLBuf()));
	}

	/**
	 * Serials travel as hex strings, so they are parsed in base 16 to match the CRL's BigInteger
	 * serials. A fresh CRL is fetched on each call, so the entry reflects the latest revoke,
	 * suspend or resume and is null once a serial is off the list.
	 */
	private static X509CRLEntry entry(String serial) throws Exception {
		return crl().getRevokedCertificate(new BigInteger(serial, 16));
	}

	@Test
	void revokeSuspendAndResumeReachTheCrlAndAWrongChallengeIsRefused() throws Exception {
		String byUser = issued("revoke-user", "pw9"), byAdmin = issued("revoke-admin", "pw9"),
				byCa = issued("revoke-ca", "pw9");

		RevokeResult refused = ra.revokeCert(byUser, "not-the-challenge", null);
		assertEquals("A008", refused.getHexCode());
		// A missing challenge is refused with the same A008 as a wrong one, and neither changes
		// the status.
		assertEquals("A008", ra.revokeCert(byUser, null, null).getHexCode());
		assertEquals("VALID", status(byUser));
		RevokeResult revoked = ra.revokeCert(byUser, "pw9", "keyCompromise");
		assertTrue(revoked.isSuccess(), revoked.getMessage());
		assertEquals(byUser, revoked.getCertSerialNumber());
		assertEquals("keyCompromise", revoked.getCertRevokeReason());
		assertEquals("REVOKE", status(byUser));
		// The reason string keyCompromise comes out as the KEY_COMPROMISE reason of the CRL entry.
		assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE, entry(byUser).getRevocationReason());

		RaAdminManager admin = new RaAdminManager();
		admin.addRaService(url);
		assertTrue(admin.raAdminSuspend(adminCert, byAdmin).isSuccess());
		assertEquals("SUSPEND", status(byAdmin));
		// A suspended certificate stays on the CRL with reason CERTIFICATE_HOLD.
		assertEquals(java.security.cert.CRLReason.CERTIFICATE_HOLD, entry(byAdmin).getRevocationReason());
		// The serial is sent in lower case, so the lookup by serial must ignore case.
		assertTrue(admin.raAdminResume(adminCert, byAdmin.toLowerCase()).isSuccess());
		assertEquals("VALID", status(byAdmin));
		// Resuming takes the entry off the CRL.
		assertNull(entry(byAdmin));
		assertTrue(admin.raAdminRevoke(adminCert, byAdmin, "superseded").isSuccess());
		assertEquals("REVOKE", status(byAdmin));
		// Once revoked, a certificate cannot be resumed.
		assertFalse(admin.raAdminResume(adminCert, byAdmin).isSuccess());

		RevokeCertInfo info = new RevokeCertInfo();
		// The account hash is built from the same organisation and unit the stub was started with.
		info.setAccountHash("exampleorg", "RA");
		info.setCertSerialNumber(byCa);
		info.setCertRevokeReason("cessationOfOperation");
		CaCertManager ca = new CaCertManager();
		ca.addCaService(url);
		RevokeCertResult atCa = ca.revokeCert(info);
		assertTrue(atCa.isSuccess(), atCa.getMessage());
		assertEquals("REVOKE", status(byCa));
		assertNotNull(entry(byCa));
		// Revoking another certificate at the CA must leave the earlier admin revocation listed.
		assertNotNull(entry(byAdmin));
	}

	@Test
	void caCertificateAndCrlParseWithTheirDatesAndRevokedSerials() throws Exception {
		DownloadCAResult ca = ra.downloadCA();
		assertTrue(ca.isSuccess(), ca.getMessage());
		X509Certificate caCert = X509Certificate.getInstance(Base64.decode(ca.getCACertBuf()));
		assertEquals(stub.getCaCertificate(), caCert);
		assertEquals("CN=Stub RA CA,OU=RA,O=exampleorg,C=CN", caCert.getSubjectDNString());
		assertEquals(caCert.getICASerialNumber(), ca.getCASerialNumber());
		assertEquals("RA", ca.getCAOrgUnit());
		assertEquals(caCert.getNotAfter().getTime() / 1000, ca.getCANotAfter().getTime() / 1000);
		// The PKCS#7 form is parsed with the JDK CertificateFactory, and its first certificate
		// must equal the plain one.
		assertEquals(caCert, CertificateFactory.getInstance("X.509").generateCertificates(
				new java.io.ByteArrayInputStream(Base64.decode(ca.getCACertBufP7()))).iterator().next());

		// One revoked and one still-valid serial are checked in the same CRL, showing it lists
		// only revoked certificates.
		String revoked = issued("crl-revoked", "pw11"), valid = issued("crl-valid", "pw11");
		assertTrue(ra.revokeCert(revoked, "pw11", null).isSuccess());
		// Now is truncated to whole seconds because thisUpdate carries no milliseconds: 12345678
		// ms becomes 12345000, so a thisUpdate in that same second still passes the check below.
		long before = System.currentTimeMillis() / 1000 * 1000;
		DownloadCRLResult result = ra.downloadCRL();
		X509CRL crl = X509CRL.getInstance(Base64.decode(result.getCRLBuf()));
		crl.verify(caCert.getPublicKey());
		assertEquals(caCert.getSubjectDNString(), crl.getIssuerDNString());
		assertTrue(crl.isOnValidPeriod());
		assertFalse(crl.getThisUpdate().before(new Date(before)));
		assertEquals(TestPki.DAY, crl.getNextUpdate().getTime() - crl.getThisUpdate().getTime());
		assertEquals(crl.getThisUpdate(), result.getCRLLastUpdate());
		assertEquals(crl.getNextUpdate(), result.getCRLNextUpdate());
		assertEquals(ca.getCASerialNumber(), result.getCASerialNumber());
		// isRevoked is given the certificate itself, fetched with the ra_UserCertDetail query,
		// whose CertInfo carries the Base64 certificate.
		assertTrue(crl.isRevoked(X509Certificate.getInstance(Base64.decode(((CertInfo) ra.queryCertBySerialNumber(
				revoked, "ra_UserCertDetail").getResult()).getCertSignBuf()))));
		assertNotNull(crl.getRevokedCertificate(new BigInteger(revoked, 16)));
		assertNull(crl.getRevokedCertificate(new BigInteger(valid, 16)));
	}
}
