/*
 * Implements the signer role with BouncyCastle. It registers the BC provider when absent, loads a
 * key and certificate from PKCS#12 bytes, and produces detached CMS/PKCS#7 signatures that embed
 * the signer certificate. signMessage uses the key and certificate that initCertWithKey stores.
 * loadPkcs12 is package-visible and is shared with RecipientBcImpl.
 */
package com.obrenor.cryptorole.bc;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Sender;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * 基于BouncyCastle的发送者（签名者）
 */
public class SenderBcImpl extends Sender {

	static {
		// SVM runs the same check, so whichever class loads first registers the provider and the
		// other finds it present.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public void initCertWithKey(byte[] certByte, char[] keyPassword)
			throws NotSupportException, CryptoException {
		KeyStore.PrivateKeyEntry entry = loadPkcs12(certByte, keyPassword);
		this.keyOfSigner = entry.getPrivateKey();
		this.certOfSigner = (X509Certificate) entry.getCertificate();
	}

	/**
	 * 从PKCS12数据中取出第一个证书及密钥
	 */
	static KeyStore.PrivateKeyEntry loadPkcs12(byte[] certByte, char[] keyPassword) throws CryptoException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(certByte), keyPassword);
			// Returns the entry for the first alias that holds a key; certificate-only aliases are
			// skipped, and the same password opens both the store and the entry.
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				if (ks.isKeyEntry(alias)) {
					return (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
							new KeyStore.PasswordProtection(keyPassword));
				}
			}
		} catch (Exception e) {
			throw new CryptoException("读取PKCS12证书失败：" + e.getMessage(), e);
		}
		// Reached only when the store loads but has no key entry, for example a PKCS#12 holding
		// just a CA certificate.
		throw new CryptoException("PKCS12数据中没有证书及密钥");
	}

	/**
	 * 对原文做不含原文的PKCS#7签名，签名中带有签名证书
	 * 
	 * @return DER编码的PKCS#7签名数据
	 */
	public byte[] signMessage(byte[] originalMessage) throws NotSupportException, CryptoException {
		getSignerCert();
		try {
			// signAlgorithm comes from Sender and names the JCA signature algorithm applied with
			// keyOfSigner.
			ContentSigner signer = new JcaContentSignerBuilder(signAlgorithm).setProvider("BC").build(keyOfSigner);
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, certOfSigner));
			generator.addCertificates(new JcaCertStore(Collections.singletonList(certOfSigner)));
			// Passing false leaves the message out of the output, so a verifier must supply the
			// same bytes again, as SVM.verifySignature does.
			return generator.generate(new CMSProcessableByteArray(originalMessage), false).getEncoded();
		} catch (Exception e) {
			throw new CryptoException("签名失败：" + e.getMessage(), e);
		}
	}
}
