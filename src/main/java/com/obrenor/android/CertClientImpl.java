/*
 * Works on one certificate container file at a path, protected by a password and a separate key.
 * The constructor loads the certificate once through MobilePfx.getCertBuf and caches it in cert.
 * The field getters and certExpireRemind re-parse that cached copy on every call. signMessage and
 * getCertBufP12 instead read the file again through decryptCertFile with the key, and
 * resetPassword rewrites the file. Failures are printed and reported as null, or as 0 for the int
 * methods.
 */
package com.obrenor.android;

import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.util.MobilePfx;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

public class CertClientImpl implements CertClient {
	private String savePfxPath = "";
	private String key = "";

	/**
	 * If getCertBuf gives null, each getter's cert.getEncoded() throws and the getter returns null
	 * or 0.
	 */
	private Certificate cert = null;

	public CertClientImpl(String certPath, String certProtectPwd, String key) {
		this.savePfxPath = certPath;
		this.key = key;
		getPfxCertBuf(certProtectPwd);
	}

	@Override
	public String getCertSerialNumber() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getICASerialNumber();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public int certExpireRemind() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());

			java.util.Date now = new java.util.Date();
			// Milliseconds left until notAfter are cut toward zero to whole days of 86,400,000 ms:
			// 36 hours left gives 1, 12 hours past expiry gives 0, and 30 hours past gives -1.
			long time = (x509cert.getNotAfter().getTime() - now.getTime());
			return (int) (time / (1000 * 60 * 60 * 24));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int resetPassword(String oldPwd, String newPwd) {
		MobilePfx mpfx = new MobilePfx();
		String ret = mpfx.changePWD(this.savePfxPath, oldPwd, newPwd, this.key);
		// A null or empty reply from changePWD counts as failure and leaves the file untouched.
		if (ret == null || ret.equalsIgnoreCase("")) {
			return 0;
		} else {
			// The new container is Base64-decoded, passed through cryptCertFile with the key and
			// written over the file. With an empty path nothing is written, but 1 is still
			// returned.
			if (!this.savePfxPath.equalsIgnoreCase("")) {
				File file = new File(this.savePfxPath);
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(mpfx.cryptCertFile(Base64.decode(ret), this.key));
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}
		}
		return 1;

	}

	@Override
	public String getCertSubject() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getSubjectDNString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getCertIssue() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getIssuerDNString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Date getCertBeginTime() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getNotBefore();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Date getCertEndTime() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());

			return x509cert.getNotAfter();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String signMessage(String oraMessage, String certProtectPwd) {
		// Null arguments throw here, outside the try; empty ones return null.
		if (oraMessage.equals("") || certProtectPwd.equalsIgnoreCase("")) {
			return null;
		}
		Sender sendbc = new SenderBcImpl();

		try {
			MobilePfx mpfx = new MobilePfx();
			byte[] certBuff = mpfx.decryptCertFile(this.savePfxPath, this.key);
			sendbc.initCertWithKey(certBuff, certProtectPwd.toCharArray());
			// getBytes uses the platform default charset, so a verifier must encode the text the
			// same way. The signature is returned Base64-encoded.
			return new String(Base64.encode(sendbc.signMessage(oraMessage
					.getBytes())));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getCertBufP12() {
		String certString = null;
		try {

			MobilePfx mpfx = new MobilePfx();
			byte[] certBuff = mpfx.decryptCertFile(this.savePfxPath, this.key);
			certString = new String(Base64.encode(certBuff));
		} catch (Exception e) {
			e.printStackTrace();
			certString = null;
		}
		return certString;
	}

	private void getPfxCertBuf(String certProtectPwd) {
		MobilePfx mpfx = new MobilePfx();
		this.cert = mpfx.getCertBuf(this.savePfxPath, certProtectPwd, this.key);

	}

}
