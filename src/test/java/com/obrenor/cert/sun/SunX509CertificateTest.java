/*
 * Reads a certificate through com.obrenor.cert.sun.X509Certificate and checks its DN strings,
 * names, CRL distribution points, validity and ID, using an organisation name that contains a
 * comma, then checks an expired certificate without extensions.
 */
package com.obrenor.cert.sun;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;
import com.obrenor.cert.Names;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Certificates read through the package's own X500Name, RDN and AVA. */
class SunX509CertificateTest {

	@Test
	void namesDistributionPointsValidityAndId() throws Exception {
		KeyPair caKeys = TestPki.keyPair();
		String caDn = "CN=Obrenor Test CA,O=Obrenor,C=CN";
		long now = System.currentTimeMillis();
		// The O value is quoted because it holds a comma.
		java.security.cert.X509Certificate user = TestPki.issue("CN=Zhao Liu,OU=Dev,OU=Ops,O=\"Obrenor, Ltd\",C=CN",
				TestPki.keyPair().getPublic(), caDn, caKeys.getPrivate(), new Date(now - TestPki.DAY),
				new Date(now + TestPki.DAY), "http://127.0.0.1/crl/ca.crl", null);
		X509Certificate c = new X509Certificate(new ByteArrayInputStream(user.getEncoded()));

		// This reader keeps the certificate's order, separates RDNs with ", " and keeps the
		// quotes, while getItem returns the value unquoted.
		String subject = "CN=Zhao Liu, OU=Dev, OU=Ops, O=\"Obrenor, Ltd\", C=CN";
		assertEquals(subject, c.getSubjectDNString());
		assertEquals(caDn.replace(",", ", "), c.getIssuerDNString());
		Names names = c.getSubjectNames();
		assertEquals(Arrays.asList("Ops", "Dev"), names.getItems("OU"));
		assertEquals("Obrenor, Ltd", names.getItem("O"));
		assertEquals("Zhao Liu", names.getItem("CN"));
		assertEquals("Obrenor Test CA", c.getIssuerNames().getItem("CN"));

		assertEquals(Collections.singletonList("URIName: http://127.0.0.1/crl/ca.crl"), c.getCRLDistributionPoints());
		assertTrue(c.isValid());
		// The ID is the MD5 of these ", "-separated issuer and subject strings plus the decimal
		// serial in GBK, as 32 hex digits.
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest((caDn.replace(",", ", ") + subject + user.getSerialNumber()).getBytes("GBK"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), c.getCertID());

		// Expired since yesterday and without a distribution point, so isValid is false and the
		// list is null.
		X509Certificate old = new X509Certificate(TestPki.issue("CN=Old,C=CN", caKeys.getPublic(), caDn,
				caKeys.getPrivate(), new Date(now - 3 * TestPki.DAY), new Date(now - TestPki.DAY), null, null)
				.getEncoded());
		assertFalse(old.isValid());
		assertNull(old.getCRLDistributionPoints());
	}
}
