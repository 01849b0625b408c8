/*
 * Drives CaCertManager.issueCert against a RaCaStub on a local port. One request is refused for
 * lacking the organisation. The same IssueCertInfo, with organisation and validity then set,
 * yields a certificate that the test parses and checks field by field against the result, the CSR
 * key and the stub's CA certificate.
 */
package com.obrenor.ica.ca;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.cert.X509Certificate;
import com.obrenor.util.MobilePfx;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.RaCaStub;

/** A certificate issued at the CA, against the RA/CA stand-in. */
class CaCertManagerRaTest {
	private static RaCaStub stub;
	private static CaCertManager ca;

	@BeforeAll
	static void start() throws Exception {
		stub = RaCaStub.start(0, 0, "exampleorg", "RA");
		ca = new CaCertManager();
		// The path options ask for wire version 3 and GBK as the text encoding for this service.
		ca.addCaService("ica://127.0.0.1:" + stub.getPort() + "/version=3&characterEncoding=GBK");
	}

	@AfterAll
	static void stop() throws Exception {
		stub.close();
	}

	@Test
	void issueCertGivesTheCertificateAndNeedsTheOrganisation() throws Exception {
		MobilePfx pfx = new MobilePfx();
		IssueCertInfo info = new IssueCertInfo();
		info.setUserName("server-01");
		info.setUserEmail("ops@mail.example");
		info.setUserOrgUnit("RA");
		info.setUserCountry("CN");
		info.setCertReqBuffer(pfx.generateCSR("SHA1WithRSA", 1024, "server-01"));
		IssueCertResult missing = ca.issueCert(info);
		assertEquals("A002", missing.getHexCode());
		assertEquals("缺少必要参数:USER_ORGANIZATION", missing.getExtMessage());

		info.setUserOrganization("exampleorg");
		info.setCertReqOverrideValidity("10");
		IssueCertResult result = ca.issueCert(info);
		assertTrue(result.isSuccess(), result.getMessage());
		X509Certificate cert = X509Certificate.getInstance(Base64.decode(result.getCertSignBuf()));
		assertEquals("CN=server-01,E=ops@mail.example,OU=RA,O=exampleorg,C=CN", cert.getSubjectDNString());
		assertEquals(result.getCertSubjectDN(), cert.getSubjectDNString());
		assertEquals(cert.getICASerialNumber(), result.getCertSerialNumber());
		assertEquals(pfx.kp.getPublic(), cert.getPublicKey());
		assertTrue(cert.verify(X509Certificate.getInstance(stub.getCaCertificate())));
		assertEquals(info.getAccountHash(), cert.getAccountHash());
		// Compared in whole seconds because X.509 validity dates carry no milliseconds.
		assertEquals(cert.getNotAfter().getTime() / 1000, result.getCertNotAfter().getTime() / 1000);
		// This holds only when notAfter lies between 9 and 10 TestPki.DAY ahead. The override of
		// "10" set above puts it just under ten, because some time has passed since issue.
		assertEquals(9, (cert.getNotAfter().getTime() - System.currentTimeMillis()) / TestPki.DAY);
		assertNotNull(result.getCertSubjectHashSha1());
	}
}
