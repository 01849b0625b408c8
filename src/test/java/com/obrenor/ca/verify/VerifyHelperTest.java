/*
 * Exercises VerifyHelper.loginVerify in two modes: a CMS signature checked against the CA and CRL
 * of cvm.xml, or a DN string with a gateway digest, which a GatewayStub checks when the DN holds a
 * GIP. The last argument picks the result: "yes" returns the certificate CN, "no" looks up the
 * app's accounts in the in-memory LDAP directory. @BeforeAll builds the PKI and directory once,
 * and @BeforeEach rewrites cvm.xml so each test starts from the same settings.
 */
package com.obrenor.ca.verify;

import static com.obrenor.TestConf.file;
import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestConf;
import com.obrenor.TestPki;
import com.obrenor.ca.Exception.VerifyException;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.GatewayStub;

/** Login by signature or through the gateway, accounts from LDAP, and VerifyHelper.main. */
class VerifyHelperTest {
	static final String CA = "CN=Login Test CA,C=CN", SECRET = "<GATEWAY_SECRET>", TO_SIGN = "LOGONDATA:1234567890";
	/**
	 * Expected results: the CN for "yes", and the accounts of CN 7654321 in app 012300 for "no".
	 */
	static final String[] CN = { "7654321" }, ACCOUNTS = { "acc1", "acc2" };
	static InMemoryDirectoryServer ldap;
	static KeyPair caKeys, otherKeys;
	static String caFile, crlFile;
	/**
	 * signer is valid, revoked is on the CRL, and stranger has the same CN but comes from a CA
	 * that is not in the CA file.
	 */
	static SenderBcImpl signer, revoked, stranger;
	VerifyHelper helper = new VerifyHelper();

	@BeforeAll
	static void pkiAndDirectory() throws Exception {
		ldap = TestConf.ldap(new byte[] { 1 });
		caKeys = TestPki.keyPair();
		otherKeys = TestPki.keyPair();
		X509Certificate ca = TestPki.ca(CA, caKeys);
		signer = sender("CN=7654321,O=Obrenor,C=CN", CA, caKeys.getPrivate());
		revoked = sender("CN=revoked,O=Obrenor,C=CN", CA, caKeys.getPrivate());
		stranger = sender("CN=7654321,O=Other,C=CN", "CN=Other CA,C=CN", otherKeys.getPrivate());
		caFile = file("login-ca.cer", ca.getEncoded());
		// thisUpdate is a minute back so the CRL is already in force when checked.
		crlFile = file("login.crl", TestPki.crl(ca, caKeys.getPrivate(), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + TestPki.DAY), revoked.getSignerCert().getSerialNumber())
				.getEncoded());
	}

	/**
	 * Issues a one-day certificate and loads it with its key into a SenderBcImpl through a PKCS#12
	 * protected by "pwd".
	 */
	static SenderBcImpl sender(String dn, String issuer, PrivateKey issuerKey) throws Exception {
		KeyPair keys = TestPki.keyPair();
		X509Certificate cert = TestPki.issue(dn, keys.getPublic(), issuer, issuerKey, new Date(),
				new Date(System.currentTimeMillis() + TestPki.DAY), null, null);
		SenderBcImpl sender = new SenderBcImpl();
		sender.initCertWithKey(TestPki.pkcs12(keys.getPrivate(), cert, "pwd"), "pwd".toCharArray());
		return sender;
	}

	static String sign(SenderBcImpl sender, String text) throws Exception {
		return new String(Base64.encode(sender.signMessage(text.getBytes())));
	}

	@BeforeEach
	void cvmXml() throws Exception {
		TestConf.writeCvmXml(TestConf.ldapContext(ldap, "DEFAULT", "CAFilePath", caFile, "CRLFilePath", crlFile));
	}

	@AfterAll
	static void stop() {
		GatewayStub.close();
		ldap.shutDown(true);
	}

	// login by signature

	@Test
	void signatureLoginGivesTheCnOrTheLdapAccounts() throws Exception {
		String signature = sign(signer, TO_SIGN);
		assertArrayEquals(CN, helper.loginVerify("012300", TO_SIGN, signature, "yes"));
		assertArrayEquals(ACCOUNTS, helper.loginVerify("012300", TO_SIGN, signature, null, "no"));
	}

	@Test
	void badSignatureOrInvalidCertificateIsRefused() throws Exception {
		String other = sign(signer, "LOGONDATA:other");
		assertThrows(VerifyException.class, () -> helper.loginVerify("012300", TO_SIGN, other, "yes"));
		String byRevoked = sign(revoked, TO_SIGN);
		// The revocation refusal is told apart by its message text.
		assertTrue(assertThrows(VerifyException.class, () -> helper.loginVerify("012300", TO_SIGN, byRevoked, "yes"))
				.getMessage().contains("已吊销"));
		String byStranger = sign(stranger, TO_SIGN);
		// The stranger's certificate is refused in the account mode too.
		assertThrows(VerifyException.class, () -> helper.loginVerify("012300", TO_SIGN, byStranger, null, "no"));
	}

	@Test
	void emptyInputIsLoginVerify1() {
		// An empty app id with empty text, or with an empty signature, fails with the loginVerify1
		// error.
		assertTrue(assertThrows(VerifyException.class, () -> helper.loginVerify("", "", "c2ln", "yes")).getMessage()
				.contains("loginVerify1"));
		assertTrue(assertThrows(VerifyException.class, () -> helper.loginVerify("", TO_SIGN, "", null, "yes"))
				.getMessage().contains("loginVerify1"));
	}

	// login through the gateway

	@Test
	void gatewayLoginGivesTheCnOrTheLdapAccounts() throws Exception {
		// Without a GIP part the DN and its digest under SECRET are accepted, while a changed
		// digest is refused.
		String toSign = "CN=7654321,O=Obrenor,C=CN";
		String digest = GatewayStub.digest(toSign, SECRET);
		assertArrayEquals(CN, helper.loginVerify("012300", toSign, digest, "yes"));
		// The cvm.xml path can also be passed as a StringBuffer.
		assertArrayEquals(ACCOUNTS, helper.loginVerify("012300", toSign, digest,
				new StringBuffer(TestConf.cvmXml().getPath()), "no"));
		assertThrows(VerifyException.class, () -> helper.loginVerify("012300", toSign, digest + "x", "yes"));
		assertEquals("7654321", helper.getCertCN(toSign));
	}

	@Test
	void gatewayWithGipAsksTheGateway() throws Exception {
		// The stub listens on port 4430 with SECRET and the truststore file; pointing the JVM
		// trust store at the same file lets the TLS connection to the stub be trusted.
		File truststore = new File(TestConf.cvmXml().getParentFile(), file("gateway-trust.p12", null));
		GatewayStub.start(4430, SECRET, truststore.getPath(), "changeit");
		System.setProperty("javax.net.ssl.trustStore", truststore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		String toSign = "CN=7654321,O=Obrenor,GIP=127.0.0.1";
		String digest = GatewayStub.digest(toSign, SECRET);
		assertArrayEquals(CN, helper.loginVerify("", toSign, digest, "yes"));

		// A stub restarted with another secret rejects the digest with loginVerify4-2.
		GatewayStub.start(4430, "another secret", null, null);
		assertTrue(assertThrows(VerifyException.class, () -> helper.loginVerify("", toSign, digest, "yes"))
				.getMessage().contains("loginVerify4-2"));

		// With no stub listening the call fails with loginVerify4-1.
		GatewayStub.close();
		assertTrue(assertThrows(VerifyException.class, () -> helper.loginVerify("", toSign, digest, "yes"))
				.getMessage().contains("loginVerify4-1"));
	}

	// VerifyHelper.main

	@Test
	void mainPrintsTheAccountsOf7654321InApp012300() throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failure in main
		// cannot leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			VerifyHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Both directory accounts must appear in the printed text.
		assertTrue(printed.toString("UTF-8").contains("account is =acc1"));
		assertTrue(printed.toString("UTF-8").contains("account is =acc2"));
	}
}
