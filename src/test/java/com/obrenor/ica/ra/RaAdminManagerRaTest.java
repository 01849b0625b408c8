/*
 * Logs the stub's administrator in through RaAdminManager, then enrols one user twice through an
 * RaCertManager for the same organisation and unit. It lists the two pending requests, approves
 * the first and rejects the second, and reads both back to check the state each decision leaves.
 */
package com.obrenor.ica.ra;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.cert.X509Certificate;
import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.QueryResult;

import java.security.KeyPair;
import java.util.Date;
import java.util.Iterator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.RaCaStub;

/** The RA administrator logs in and approves or rejects enrolments, against the RA/CA stand-in. */
class RaAdminManagerRaTest {
	private static RaCaStub stub;
	private static RaAdminManager admin;
	private static X509Certificate adminCert;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		stub = RaCaStub.start(0, 0, "exampleorg", "RA");
		admin = new RaAdminManager();
		url = "ica://127.0.0.1:" + stub.getPort() + "/version=3&characterEncoding=GBK";
		admin.addRaService(url);
		adminCert = X509Certificate.getInstance(stub.getAdminCertificate());
	}

	@AfterAll
	static void stop() throws Exception {
		stub.close();
	}

	@Test
	void adminLogsInAndApprovesOrRejects() throws Exception {
		RaAdminLoginResult login = admin.raAdminLogin(adminCert);
		assertTrue(login.isSuccess(), login.getMessage());
		// The ids 1 and 1 asserted here are the same literals passed to raQueryCert further down.
		assertEquals(1, login.getAdminId());
		assertEquals(1, login.getAccountId());
		assertEquals(stub.getAccountHash(), login.getAccountHash());
		assertEquals("exampleorg", login.getAccountOrganization());
		assertEquals("RA", login.getAccountOrgUnit());
		assertEquals(adminCert.getICASerialNumber(), login.getAdminCertSerialNumber());
		KeyPair keys = TestPki.keyPair();
		// This certificate is named like an RA admin but is signed by its own new key pair, and
		// login must refuse it with A004.
		X509Certificate stranger = X509Certificate.getInstance(TestPki.ca("CN=RA Admin,OU=RA,O=exampleorg,C=CN", keys));
		assertEquals("A004", admin.raAdminLogin(stranger).getHexCode());

		RaCertManager ra = RaFactory.getRaCertManager("exampleorg", "RA");
		ra.addRaService(url);
		UserInfo user = new UserInfo();
		user.setUserName("审批用户");
		user.setUserEmail("approve@mail.example");
		user.setCertReqChallenge("pw3");
		// Each enrolment of the same user answers A115 and leaves its own pending request, which
		// is why the listing below totals 2.
		assertEquals("A115", ra.enrollCert(user).getHexCode());
		assertEquals("A115", ra.enrollCert(user).getHexCode());
		UserInfo pending = new UserInfo();
		pending.setUserName("审批用户");
		pending.setCertStatus("PENDING");
		QueryResult listed = admin.raQueryCerts(login.getAccountId(), login.getAdminId(), pending, 1, 10,
				"UserCertQueryAllStates", "CERT_ID", "USER_TOTAL");
		assertEquals(2, listed.getTotal());
		// The two are taken in whatever order the query returns them; the test only needs two
		// distinct pending requests.
		Iterator it = listed.getResults().iterator();
		CertInfo first = (CertInfo) it.next(), second = (CertInfo) it.next();

		// Approval takes a validity of 30, which the detail query reports back as the string "30".
		assertTrue(admin.raAdminApprove(adminCert, first.getCertId(), 30).isSuccess());
		assertTrue(admin.raAdminReject(adminCert, second.getCertId()).isSuccess());
		CertInfo approved = (CertInfo) admin.raQueryCert(1, 1, first.getUserId(), first.getCertId(),
				"ra_UserCertDetail").getResult();
		assertEquals("PICKUP", approved.getCertStatus());
		// An approved request moves to PICKUP with an eight-digit PIN, and its challenge is no
		// longer returned.
		assertTrue(approved.getCertPin().matches("\\d{8}"));
		assertEquals("30", approved.getCertReqOverrideValidity());
		assertNotNull(approved.getCertApproveDateDate());
		assertNull(approved.getCertReqChallenge());
		CertInfo rejected = (CertInfo) admin.raQueryCert(1, 1, second.getUserId(), second.getCertId(),
				"ra_UserCertDetail").getResult();
		assertEquals("REJECT", rejected.getCertStatus());
		assertNull(rejected.getCertPin());
		// A rejected request cannot be approved afterwards; the refusal code is A006.
		assertEquals("A006", admin.raAdminApprove(adminCert, second.getCertId(), 0).getHexCode());
	}
}
