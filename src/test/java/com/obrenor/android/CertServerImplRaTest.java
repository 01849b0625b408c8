/*
 * Starts a RaCaStub server and points CertServerImpl, an RaCertManager and an RaAdminManager at
 * it. The tests drive a user's certificate through enrolment, admin approval or rejection, PIN
 * pickup, direct PKCS#12 generation, status and paged queries, revocation and renewal. Returned
 * PKCS#12 strings are opened with open and cert, and the admin's view of the records, through
 * records and detail, is checked against them. The server and managers are static and shared by
 * every test, so each test uses its own user names to keep records apart.
 */
package com.obrenor.android;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.cert.X509Certificate;
import com.obrenor.ica.ca.CaCertManager;
import com.obrenor.ica.ca.IssueCertResult;
import com.obrenor.ica.ca.RenewalCertInfo;
import com.obrenor.ica.ra.AdminEnrollResult;
import com.obrenor.ica.ra.RaAdminManager;
import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.util.DateUtils;
import com.obrenor.util.MobilePfx;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.RaCaStub;

/** A user's certificate through CertServer and the managers behind it, against the RA/CA stand-in. */
class CertServerImplRaTest {
	private static RaCaStub stub;
	private static String url;
	private static X509Certificate adminCert;
	private static CertServer server;
	private static RaCertManager ra;
	private static RaAdminManager admin;

	@BeforeAll
	static void start() throws Exception {
		// Started with the same organisation and "RA" names that CertServerImpl and RaFactory are
		// given below.
		stub = RaCaStub.start(0, 0, "exampleorg", "RA");
		// One ica URL is registered with both managers, so every client reaches the same server.
		url = "ica://127.0.0.1:" + stub.getPort() + "/version=3&characterEncoding=GBK";
		adminCert = X509Certificate.getInstance(stub.getAdminCertificate());
		// CertServerImpl acts with the admin certificate's ICA-form serial.
		server = new CertServerImpl("127.0.0.1", stub.getPort(), "exampleorg", "RA", adminCert.getICASerialNumber());
		ra = RaFactory.getRaCertManager("exampleorg", "RA");
		ra.addRaService(url);
		admin = new RaAdminManager();
		admin.addRaService(url);
	}

	@AfterAll
	static void stop() throws Exception {
		stub.close();
	}

	/** The user's records as the admin lists them (all states, by id). */
	private static List<CertInfo> records(String userName) throws Exception {
		UserInfo who = new UserInfo();
		who.setUserName(userName);
		// Fetches page 1 of up to 100 records in any state; the copy lets the tests pick records
		// by position.
		QueryResult found = admin.raQueryCerts(1, 1, who, 1, 100, "UserCertQueryAllStates", "CERT_ID", "USER_TOTAL");
		assertTrue(found.isSuccess(), found.getMessage());
		return new ArrayList<CertInfo>(found.getResults());
	}

	private static CertInfo detail(CertInfo record) throws Exception {
		// The tests read the PIN after approval, and the current status, from this detail query.
		return (CertInfo) admin.raQueryCert(1, 1, record.getUserId(), record.getCertId(), "ra_UserCertDetail")
				.getResult();
	}

	private static KeyStore open(String p12, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(Base64.decode(p12)), password.toCharArray());
		return ks;
	}

	private static X509Certificate cert(KeyStore ks) throws Exception {
		// Only the first alias is read.
		return X509Certificate.getInstance(ks.getCertificate(ks.aliases().nextElement()).getEncoded());
	}

	/** Keys of 2048 bits, requests signed with SHA-256. */
	private static void strong(X509Certificate cert, String csr) {
		// Applied to certificates from downloadCert and renewCert, whose requests are read back
		// from the RA record.
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, new PKCS10CertificationRequest(Base64.decode(csr))
				.getSignatureAlgorithm().getObjectId());
	}

	@Test
	void enrolmentWaitsForApprovalAndNeedsAnEmail() throws Exception {
		// The arguments are name, department, e-mail and challenge; the department shows up as the
		// record's surname.
		OperationResult result = server.enrollCert("张三", "研发部", "zhangsan@mail.example", "pw2");
		assertTrue(result instanceof EnrollResult);
		assertTrue(result.isSuccess());
		// A115 comes with success while the record is still PENDING.
		assertEquals("A115", result.getHexCode());
		CertInfo pending = records("张三").get(0);
		assertEquals("PENDING", pending.getCertStatus());
		assertEquals("研发部", pending.getUserSurName());

		UserInfo noMail = new UserInfo();
		noMail.setUserName("张三");
		noMail.setCertReqChallenge("pw2");
		// Enrolling straight through the RA manager without an e-mail is refused with A002 and a
		// message naming USER_EMAIL.
		OperationResult refused = ra.enrollCert(noMail);
		assertFalse(refused.isSuccess());
		assertEquals("A002", refused.getHexCode());
		assertEquals("缺少必要参数:USER_EMAIL", refused.getExtMessage());
	}

	@Test
	void pickupGivesThePkcs12AndAWrongPinIsRefused() throws Exception {
		server.enrollCert("lisi", "Sales", "lisi@mail.example", "pw4");
		CertInfo pending = records("lisi").get(0);
		// After approval the detail record holds the pickup PIN.
		assertTrue(admin.raAdminApprove(adminCert, pending.getCertId(), 0).isSuccess());
		String pin = detail(pending).getCertPin();

		// A wrong PIN gives back the error text in place of a PKCS#12.
		assertEquals("证书领取码(PIN)无效", server.pickupCert("lisi", "pw4", "00000000"));
		String p12 = server.pickupCert("lisi", "pw4", pin);
		// The PKCS#12 is protected by the enrolment challenge.
		KeyStore ks = open(p12, "pw4");
		String alias = ks.aliases().nextElement();
		X509Certificate cert = cert(ks);
		assertTrue(ks.isKeyEntry(alias));
		// The subject is built from the name, e-mail and department, in that order.
		assertEquals("CN=lisi,E=lisi@mail.example,OU=Sales", cert.getSubjectDNString());
		// The certificate chains to the server's CA and carries its account hash and CRL URL.
		assertTrue(cert.verify(X509Certificate.getInstance(stub.getCaCertificate())));
		assertEquals(stub.getAccountHash(), cert.getAccountHash());
		assertEquals(stub.getCrlUrl(), cert.getCRLDistributionPointURL());
		// Signing with the stored key and verifying with the certificate shows that the two belong
		// together.
		java.security.Signature sig = java.security.Signature.getInstance("SHA1WithRSA");
		sig.initSign((java.security.PrivateKey) ks.getKey(alias, "pw4".toCharArray()));
		sig.update(new byte[] { 1 });
		byte[] signature = sig.sign();
		sig.initVerify(cert);
		sig.update(new byte[] { 1 });
		assertTrue(sig.verify(signature));
		CertInfo issued = detail(pending);
		assertEquals("VALID", issued.getCertStatus());
		// The RA record stores the serial in the same ICA form.
		assertEquals(cert.getICASerialNumber(), issued.getCertSerialNumber());
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		// The PIN works only once, so a second pickup is refused.
		assertEquals("证书领取码(PIN)无效", server.pickupCert("lisi", "pw4", pin));

		// a request made by the user at enrolment is picked up with the PIN alone
		UserInfo own = new UserInfo();
		own.setUserName("lisi-own");
		own.setUserEmail("lisi@mail.example");
		own.setCertReqChallenge("pw4b");
		// With keyMode ENROLL the user's own request is sent; pickup needs only the PIN and
		// returns a signed certificate instead of a PKCS#12.
		own.setKeyMode("ENROLL");
		MobilePfx pfx = new MobilePfx();
		own.setCertReqBuffer(pfx.generateCSR("SHA256WithRSA", 2048, "lisi-own"));
		assertEquals("A115", ra.enrollCert(own).getHexCode());
		CertInfo ownPending = records("lisi-own").get(0);
		assertTrue(admin.raAdminApprove(adminCert, ownPending.getCertId(), 0).isSuccess());
		PickupResult picked = ra.pickupCert(detail(ownPending).getCertPin());
		assertTrue(picked.isSuccess(), picked.getMessage());
		// The issued key is the one MobilePfx generated for the request.
		assertEquals(pfx.kp.getPublic(), X509Certificate.getInstance(Base64.decode(picked.getCertSignBuf())).getPublicKey());
	}

	@Test
	void certificatesMadeOnTheUsersBehalfAreKeptInFieldTen() throws Exception {
		// The last argument, "30", is checked below as the validity in days.
		String p12 = server.downloadCert("wangwu", "Support", "wangwu@mail.example", "pw5", "30");
		UserInfo user = new UserInfo();
		user.setUserName("zhaoliu");
		user.setUserEmail("zhaoliu@mail.example");
		user.setUserOrganization("exampleorg");
		user.setCertReqChallenge("pw5b");
		// The UserInfo form adds the organisation, which appears as O= in the subject.
		String p12b = server.downloadCert(user);
		for (String[] made : new String[][] { { p12, "pw5", "CN=wangwu,E=wangwu@mail.example,OU=Support" },
				{ p12b, "pw5b", "CN=zhaoliu,E=zhaoliu@mail.example,O=exampleorg" } }) {
			X509Certificate cert = cert(open(made[0], made[1]));
			assertEquals(made[2], cert.getSubjectDNString());
			QueryResult kept = ra.queryCertBySerialNumber(cert.getICASerialNumber(), "ra_UserCertDetail");
			// The RA record keeps the exact Base64 PKCS#12 that was returned, in additional field
			// 10.
			assertEquals(made[0], ((CertInfo) kept.getResult()).getUserAdditionalField10());
			strong(cert, ((CertInfo) kept.getResult()).getCertReqBuffer());
		}
		// A validity of 30 days from issue leaves slightly under 30 days by now, and integer
		// division by DAY gives 29.
		long days = (cert(open(p12, "pw5")).getNotAfter().getTime() - System.currentTimeMillis()) / TestPki.DAY;
		assertEquals(29, days);

		// without a challenge the RA's default protects the PKCS#12; a refusal comes back as the result
		UserInfo noChallenge = new UserInfo();
		noChallenge.setUserName("zhengshi");
		noChallenge.setUserEmail("zhengshi@mail.example");
		// With no challenge set, the PKCS#12 opens with "password".
		assertEquals("CN=zhengshi,E=zhengshi@mail.example",
				cert(open(server.downloadCert(noChallenge), "password")).getSubjectDNString());
		RaCertManager notAdmin = RaFactory.getRaCertManager("exampleorg", "RA");
		notAdmin.addRaService(url);
		// A serial that is not the admin's makes generatePfx fail with A004 and no PKCS#12.
		notAdmin.setAdminCertSerialNumber("0123");
		PickupResult refused = notAdmin.generatePfx(user);
		assertEquals("A004", refused.getHexCode());
		assertNull(refused.getCertSignBufP12());

		UserInfo byAdmin = new UserInfo();
		byAdmin.setUserName("qianba");
		byAdmin.setUserEmail("qianba@mail.example");
		byAdmin.setCertReqChallenge("pw5c");
		MobilePfx pfx = new MobilePfx();
		// The admin enrolment takes a 1024-bit SHA1 request and answers with the signed
		// certificate directly, so strong is not applied.
		byAdmin.setCertReqBuffer(pfx.generateCSR("SHA1WithRSA", 1024, "qianba"));
		AdminEnrollResult enrolled = admin.raAdminEnrollUser(adminCert, byAdmin);
		assertTrue(enrolled.isSuccess(), enrolled.getMessage());
		X509Certificate cert = X509Certificate.getInstance(Base64.decode(enrolled.getCertSignBuf()));
		assertEquals(pfx.kp.getPublic(), cert.getPublicKey());
		assertEquals("CN=qianba,E=qianba@mail.example", enrolled.getCertSubjectDN());
	}

	@Test
	void statusBySerialIsValidThenRevokedAndUnknownSerialsAreNotFound() throws Exception {
		// A null validity still yields a certificate.
		String serial = cert(open(server.downloadCert("sunqi", "Ops", "sunqi@mail.example", "pw6", null), "pw6"))
				.getICASerialNumber();
		assertEquals("VALID", server.getCertStatus(serial));
		// A lower-case serial is accepted and finds the same record.
		CertInfo record = (CertInfo) server.getCertStatusBySerialNumber(serial.toLowerCase()).getResult();
		assertEquals("VALID", detail(record).getCertStatus());

		// Revocation is authorised with the enrolment challenge.
		assertTrue(ra.revokeCert(serial, "pw6", "keyCompromise").isSuccess());
		assertEquals("REVOKE", server.getCertStatus(serial));
		assertEquals("REVOKE", ((CertInfo) ra.queryCertBySerialNumber(serial, null).getResult()).getCertStatus());
		assertEquals("REVOKE", detail(record).getCertStatus());

		// An unknown serial comes back as a message naming it in upper case.
		assertTrue(server.getCertStatus("0123abcd").contains("没有找到序列号为0123ABCD的数字证书"));
		// The odd-length "123abcd" is named as "0123ABCD", padded to even length and upper-cased,
		// and there is no result object.
		QueryResult none = server.getCertStatusBySerialNumber("123abcd");
		assertNull(none.getResult());
		assertEquals("没有找到序列号为0123ABCD的数字证书", none.getExtMessage());
	}

	@Test
	void usersCertificatesLastStatusTotalsAndPages() throws Exception {
		// A user with no records reports NOENROLL when no time range is given.
		assertEquals("NOENROLL", server.getEnrollStatus("zhouba", null, null));
		for (int i = 0; i < 3; i++) {
			server.enrollCert("zhouba", "Dept", "zhouba@mail.example", "pw7");
		}
		List<CertInfo> all = records("zhouba");
		// Rejecting the third listed record makes the status in the current window REJECT, though
		// the other two were not rejected.
		assertTrue(admin.raAdminReject(adminCert, all.get(2).getCertId()).isSuccess());
		long now = System.currentTimeMillis();
		String hourAgo = DateUtils.getLongDateString(new Date(now - 3600000L));
		String inAnHour = DateUtils.getLongDateString(new Date(now + 3600000L));
		assertEquals("REJECT", server.getEnrollStatus("zhouba", hourAgo, inAnHour));
		// A window ending an hour ago holds none of these enrolments, so the status is NOENROLL.
		assertEquals("NOENROLL", server.getEnrollStatus("zhouba", "2020-01-01 00:00:00", hourAgo));

		UserInfo who = new UserInfo();
		who.setUserName("zhouba");
		// Page 2 of size 2 over 3 records gives 1 result, total 3 and ceil(3/2) = 2 pages; its one
		// record is the third.
		QueryResult page2 = ra.queryCerts(who, 2, 2, "UserCertQueryAllStates", null, null);
		assertEquals(1, page2.getResultsCount());
		assertEquals(3, page2.getTotal());
		assertEquals(2, page2.getPageCount());
		assertEquals(all.get(2).getUserId(), ((CertInfo) page2.getResults().iterator().next()).getUserId());
		// With no query name the RA manager returns no rows.
		assertEquals(0, ra.queryCerts(who, 1, 10, null, null, null).getResultsCount());

		QueryResult page1 = admin.raQueryCerts(1, 1, who, 1, 2, "UserCertQueryAllStates", "CERT_ID", "USER_TOTAL");
		assertEquals(2, page1.getResultsCount());
		assertEquals(3, page1.getTotal());
		// The SQL record count is the number of rows on this page, as a string.
		assertEquals("2", page1.getSqlRecordsCount());
	}

	@Test
	void renewalGivesANewCertificateForTheSameKey() throws Exception {
		String p12 = server.downloadCert("wujiu", "Dept", "wujiu@mail.example", "pw8", "365");
		KeyStore ks = open(p12, "pw8");
		X509Certificate old = cert(ks);
		// An empty password gives null instead of a renewal.
		assertNull(server.renewCert(p12, "wujiu", ""));

		X509Certificate renewed = cert(open(server.renewCert(p12, "wujiu", "pw8"), "pw8"));
		// Renewal keeps the key and subject but assigns a new serial, and the new record links
		// back to the old one through CertRenewalPrevId.
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
		assertEquals(old.getPublicKey(), renewed.getPublicKey());
		assertEquals(old.getSubjectDNString(), renewed.getSubjectDNString());
		CertInfo next = (CertInfo) ra.queryCertBySerialNumber(renewed.getICASerialNumber(), null).getResult();
		CertInfo prev = (CertInfo) ra.queryCertBySerialNumber(old.getICASerialNumber(), null).getResult();
		assertEquals("VALID", next.getCertStatus());
		assertEquals(prev.getCertId(), next.getCertRenewalPrevId());
		strong(renewed, next.getCertReqBuffer());

		RenewalCertInfo info = new RenewalCertInfo();
		info.setAccountHash("exampleorg", "RA");
		// A renewal request signed from the existing key store is sent straight to the CA manager,
		// typed PKCS10, with the old certificate.
		info.setCertReqBuf(new MobilePfx().generateRenewCSR(ks, "pw8", "SHA1WithRSA", 1024, "wujiu"));
		info.setCertReqBufType("PKCS10");
		info.setOrigCertSerialNumber(old.getICASerialNumber());
		info.setOrigCert(new String(Base64.encode(old.getEncoded())));
		CaCertManager ca = new CaCertManager();
		ca.addCaService(url);
		IssueCertResult atCa = ca.renewalCert(info);
		assertTrue(atCa.isSuccess(), atCa.getMessage());
		PublicKey key = X509Certificate.getInstance(Base64.decode(atCa.getCertSignBuf())).getPublicKey();
		// The CA's certificate keeps the old public key.
		assertEquals(old.getPublicKey(), key);
		assertEquals(old.getSubjectDNString(), atCa.getCertSubjectDN());
	}
}
