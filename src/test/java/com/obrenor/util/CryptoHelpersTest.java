/*
 * Checks CipherUtils digests and symmetric encryption, including a key written to a file and read
 * back. It then takes MobilePfx through a key's life: CSR, PKCS#12 bundle, renewal CSR from that
 * bundle, and the renewed certificate swapped into the bundle. The bundle is then saved encrypted
 * under KEY, read, re-passworded, and a PKCS#7 certificate path is split into its certificates.
 */
package com.obrenor.util;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestPki;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Digests, symmetric keys, CSRs, PKCS#12 and the 3DES-encrypted PFX file. */
class CryptoHelpersTest {
	static final String CA_DN = "CN=Obrenor Test CA,O=Obrenor,C=CN";
	static final String KEY = "abcdefghijklmnop01234567";

	@TempDir
	Path dir;

	@Test
	void digestsAndSymmetricRoundTrip() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CipherUtils.md5("abc"));
		assertEquals("bcce109775e8e1972e9f5fcda3e12895", CipherUtils.md5("中文"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CipherUtils.sha1("abc"));

		Key desede = CipherUtils.createSymmetricKey("DESede");
		byte[] plain = "明文 plain text".getBytes("UTF-8");
		assertArrayEquals(plain, CipherUtils.decrypt(CipherUtils.encrypt(plain, desede), desede));

		String file = dir.resolve("default.key").toString();
		// Given null, the call still writes a key, which reads back as AES.
		CipherUtils.serializeKeyObjectToFile(file, null);
		Key key = CipherUtils.recoverKeyObjectFromFile(file);
		assertEquals("AES", key.getAlgorithm());
		byte[] sealed = CipherUtils.encrypt(plain, key);
		assertFalse(Arrays.equals(plain, sealed));
		// The key is read from the file a second time, so the check shows that the file itself
		// yields a key that decrypts the ciphertext.
		assertArrayEquals(plain, CipherUtils.decrypt(sealed, CipherUtils.recoverKeyObjectFromFile(file)));
	}

	private static X509Certificate issue(String dn, java.security.PublicKey key, KeyPair caKeys) throws Exception {
		long now = System.currentTimeMillis();
		// Valid from a day before to a day after now, so the certificate is in date whenever the
		// test runs.
		return TestPki.issue(dn, key, CA_DN, caKeys.getPrivate(), new Date(now - TestPki.DAY),
				new Date(now + TestPki.DAY), null, null);
	}

	private static KeyStore open(byte[] p12, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(p12), password.toCharArray());
		return ks;
	}

	@Test
	void csrPkcs12RenewalAndEncryptedFile() throws Exception {
		KeyPair caKeys = TestPki.keyPair();
		X509Certificate ca = TestPki.ca(CA_DN, caKeys);
		MobilePfx pfx = new MobilePfx();
		// A null algorithm and zero key size still give a verifiable CSR, and the subject gets
		// C=CN added to the given name.
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(pfx.generateCSR(null, 0, "Sun Qi")));
		assertTrue(csr.verify());
		assertEquals("CN=Sun Qi,C=CN", new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded())
				.getName());
		assertEquals(pfx.kp.getPublic(), csr.getPublicKey());

		X509Certificate cert = issue("CN=Sun Qi,C=CN", csr.getPublicKey(), caKeys);
		String p12 = pfx.generatePkcs12("pw1", pfx.kp, new String(Base64.encode(cert.getEncoded())));
		KeyStore ks = open(Base64.decode(p12), "pw1");
		String alias = ks.aliases().nextElement();
		assertEquals(cert, ks.getCertificate(alias));
		assertEquals(pfx.kp.getPrivate(), ks.getKey(alias, "pw1".toCharArray()));

		// The renewal CSR is built from the key in the keystore, so its public key is the original
		// one.
		PKCS10CertificationRequest renew = new PKCS10CertificationRequest(
				Base64.decode(new MobilePfx().generateRenewCSR(ks, "pw1", null, 0, "Sun Qi")));
		assertTrue(renew.verify());
		assertEquals(cert.getPublicKey(), renew.getPublicKey());

		X509Certificate renewed = issue("CN=Sun Qi,C=CN", renew.getPublicKey(), caKeys);
		// The Base64 certificate is prefixed with CRLF and is still accepted. The private key and
		// alias stay the same; only the certificate changes.
		KeyStore ks2 = open(Base64.decode(new MobilePfx().GetCertIntoP12File(p12,
				"\r\n" + new String(Base64.encode(renewed.getEncoded())), "pw1")), "pw1");
		assertEquals(renewed, ks2.getCertificate(alias));
		assertEquals(pfx.kp.getPrivate(), ks2.getKey(alias, "pw1".toCharArray()));
		// A wrong password gives null, not an exception.
		assertNull(new MobilePfx().GetCertIntoP12File(p12, new String(Base64.encode(renewed.getEncoded())), "bad"));

		// cryptCertFile returns the encrypted bytes, which the test writes to the file;
		// decryptCertFile with the same KEY must give back the PKCS#12 bytes.
		Path file = Files.write(dir.resolve("user.pfx"), pfx.cryptCertFile(Base64.decode(p12), KEY));
		assertArrayEquals(Base64.decode(p12), pfx.decryptCertFile(file.toString(), KEY));
		assertEquals(cert, pfx.getCertBuf(file.toString(), "pw1", KEY));
		assertNull(pfx.getCertBuf(file.toString(), "wrong", KEY));
		// changePWD returns the bundle in Base64 under the new password, and gives null when the
		// old one is wrong.
		String changed = pfx.changePWD(file.toString(), "pw1", "pw2", KEY);
		assertEquals(cert, open(Base64.decode(changed), "pw2").getCertificate(alias));
		assertNull(pfx.changePWD(file.toString(), "wrong", "pw2", KEY));

		byte[] p7b = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(cert, ca))
				.getEncoded("PKCS7");
		Certificate[] path = pfx.getCertPath(p7b);
		assertEquals(2, path.length);
		// Compared as sets of Base64 encodings, so the order getCertPath returns is not tested.
		HashSet<String> got = new HashSet<>();
		for (Certificate c : path) {
			got.add(new String(Base64.encode(c.getEncoded())));
		}
		assertEquals(new HashSet<>(Arrays.asList(new String(Base64.encode(cert.getEncoded())),
				new String(Base64.encode(ca.getEncoded())))), got);
	}
}
