/*
 * Verifies detached PKCS#7 signatures with BouncyCastle. It decodes the Base64 data, pairs it with
 * the supplied original bytes, takes the first signer and its matching embedded certificate, and
 * checks the signature with that certificate's public key. Parse problems and a mismatch raise
 * different exceptions, and the mismatch exception still carries the signer certificate.
 */
package com.obrenor.svm;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * 签名验证
 */
public class SVM {

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * 校验不含原文的PKCS#7签名
	 * 
	 * @param originalMessage
	 *            原文
	 * @param base64Pkcs7
	 *            Base64编码的PKCS#7签名数据
	 * @return 签名证书（com.obrenor.cert.X509Certificate）
	 * @throws SignatureVerifyException
	 *             签名与原文不符，异常中带有签名证书
	 * @throws CryptoException
	 *             签名数据无法解析
	 */
	public static X509Certificate verifySignature(String originalMessage, String base64Pkcs7)
			throws SignatureVerifyException, CryptoException {
		// Both strings are turned into bytes with the platform default charset, so the original
		// must equal the signed bytes under that charset.
		return verifySignature(originalMessage.getBytes(), base64Pkcs7.getBytes());
	}

	public static X509Certificate verifySignature(byte[] originalMessage, byte[] base64Pkcs7)
			throws SignatureVerifyException, CryptoException {
		SignerInformation signer;
		X509Certificate signerCert;
		try {
			CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(originalMessage),
					Base64.decode(base64Pkcs7));
			// Only the first signer is checked; any further signers in the data are ignored.
			signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
			// The signer certificate must be embedded in the data; if none matches, next() throws
			// and the call ends in CryptoException.
			Collection certs = signedData.getCertificates().getMatches(signer.getSID());
			signerCert = com.obrenor.cert.X509Certificate
					.getInstance(((X509CertificateHolder) certs.iterator().next()).getEncoded());
		} catch (Exception e) {
			throw new CryptoException("签名数据无法解析：" + e.getMessage(), e);
		}
		boolean verified;
		try {
			// Any exception during verification counts as a mismatch rather than a parse error.
			verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
					.build(signerCert.getPublicKey()));
		} catch (Exception e) {
			verified = false;
		}
		if (!verified) {
			SignatureVerifyException ex = new SignatureVerifyException("签名与原文不符");
			ex.setSigner(signerCert);
			throw ex;
		}
		return signerCert;
	}
}
