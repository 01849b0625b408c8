/*
 * Builds test key pairs, certificates signed by a given key, CRLs, PKCS#12 bytes and a one-path
 * HTTP server, with the BouncyCastle provider registered on class load. ca and issue share one
 * generator path. crl signs with the CA key and names the CA's subject as issuer, and pkcs12
 * bundles a key with its certificate. The serial counter is shared by every certificate made in
 * one JVM.
 */
package com.obrenor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys, certificates, CRLs and PKCS#12 files made in the tests with BouncyCastle. */
public class TestPki {
	public static final long DAY = 24L * 3600 * 1000;
	/**
	 * Seeded from the clock and raised before each use, so the certificates in one run get
	 * distinct serials.
	 */
	private static long serial = System.currentTimeMillis();

	static {
		// Registers BouncyCastle once, so that the "BC" provider name in the generate calls
		// resolves.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/** A self-signed CA certificate. */
	public static X509Certificate ca(String dn, KeyPair caKeys) throws Exception {
		// Starts a day back so the CA is already valid, and stays valid for 365 days.
		return issue(dn, caKeys.getPublic(), dn, caKeys.getPrivate(), new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + 365 * DAY), null, null);
	}

	/**
	 * A certificate for subjectDn and key, signed by issuerKey in the name of issuerDn; crlUrl and accountHash
	 * (extension 1.2.156.112535.1.2.1, raw bytes) are left out when null.
	 */
	public static X509Certificate issue(String subjectDn, PublicKey key, String issuerDn, PrivateKey issuerKey,
			Date notBefore, Date notAfter, String crlUrl, String accountHash) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(++serial));
		gen.setIssuerDN(new X500Principal(issuerDn));
		gen.setSubjectDN(new X500Principal(subjectDn));
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA1WithRSA");
		if (crlUrl != null) {
			// One distribution point holding a full name with a single URI, which is the shape
			// CertUtils.getCRLDistributionPointURL reads.
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
					new DERIA5String(crlUrl)));
			gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		if (accountHash != null) {
			// The string's bytes in the platform charset become the extension content.
			gen.addExtension("1.2.156.112535.1.2.1", false, accountHash.getBytes());
		}
		return gen.generate(issuerKey, "BC");
	}

	/** A CRL of the CA listing the given serial numbers. */
	public static X509CRL crl(X509Certificate ca, PrivateKey caKey, Date thisUpdate, Date nextUpdate,
			BigInteger... revoked) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(ca.getSubjectX500Principal());
		gen.setThisUpdate(thisUpdate);
		gen.setNextUpdate(nextUpdate);
		gen.setSignatureAlgorithm("SHA1WithRSA");
		for (BigInteger sn : revoked) {
			// Each serial is revoked as of thisUpdate with reason code 1.
			gen.addCRLEntry(sn, thisUpdate, 1);
		}
		return gen.generate(caKey, "BC");
	}

	public static byte[] pkcs12(PrivateKey key, X509Certificate cert, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store, which setKeyEntry needs.
		ks.load(null, null);
		// One password guards both the key entry, under alias "user", and the whole store.
		ks.setKeyEntry("user", key, password.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	/** A started HTTP server on 127.0.0.1 (free port) answering /ca.crl with body. */
	public static HttpServer serve(byte[] body) throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any other path gets the server's default 404.
		server.createContext("/ca.crl", exchange -> {
			// The content length is body.length, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
