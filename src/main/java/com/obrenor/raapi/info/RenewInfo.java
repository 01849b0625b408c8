/*
 * Carries the data of a certificate renewal request. The two-argument constructor hands certReqBuf
 * and pkcsInformation to SVM.verifySignature. From the X509Certificate it returns, the constructor
 * records the certificate as Base64 text and its serial number, read through
 * com.obrenor.cert.X509Certificate. All other fields, and all fields after the no-argument
 * constructor, are filled by setters.
 */
package com.obrenor.raapi.info;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.svm.SVM;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class RenewInfo {
	private String origCertSerialNumber;
	private String origCert;
	private String pkcsInformation;

	private String certReqBuf;
	private String certReqBufType;
	private String certReqChallenge;
	private String certReqChallengeOld;
	private String certReqComment;
	private String certReqOverrideValidity;

	private String renewMode;
	private String passcode;

	public RenewInfo() {

	}

	/**
	 * If verification or conversion throws, no object is created, so an instance built here starts
	 * with origCert and origCertSerialNumber taken from the returned certificate.
	 */
	public RenewInfo(String certReqBuf, String pkcsInformation)
			throws SignatureVerifyException, CryptoException,
			CertificateException {

		// verify pkcs information signature
		X509Certificate x509Cert = SVM.verifySignature(certReqBuf,
				pkcsInformation);

		// The JDK certificate is converted to com.obrenor.cert.X509Certificate, whose
		// getICASerialNumber supplies origCertSerialNumber.
		com.obrenor.cert.X509Certificate cert = com.obrenor.cert.X509Certificate
				.getInstance(x509Cert);

		this.certReqBuf = certReqBuf;
		this.pkcsInformation = pkcsInformation;

		// Base64 output is ASCII, so the platform default charset used by new String does not
		// change the text.
		this.origCert = new String(Base64.encode(cert.getEncoded()));
		this.origCertSerialNumber = cert.getICASerialNumber();
	}

	public String getCertReqBuf() {
		return certReqBuf;
	}

	public void setCertReqBuf(String certReqBuf) {
		this.certReqBuf = certReqBuf;
	}

	public String getCertReqBufType() {
		return certReqBufType;
	}

	public void setCertReqBufType(String certReqBufType) {
		this.certReqBufType = certReqBufType;
	}

	public String getCertReqChallenge() {
		return certReqChallenge;
	}

	public void setCertReqChallenge(String certReqChallenge) {
		this.certReqChallenge = certReqChallenge;
	}

	public String getCertReqChallengeOld() {
		return certReqChallengeOld;
	}

	public void setCertReqChallengeOld(String certReqChallengeOld) {
		this.certReqChallengeOld = certReqChallengeOld;
	}

	public String getCertReqComment() {
		return certReqComment;
	}

	public void setCertReqComment(String certReqComment) {
		this.certReqComment = certReqComment;
	}

	public String getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public void setCertReqOverrideValidity(String certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}

	public String getOrigCert() {
		return origCert;
	}

	/**
	 * Replaces the Base64 certificate text with no check against origCertSerialNumber.
	 */
	public void setOrigCert(String origCert) {
		this.origCert = origCert;
	}

	public String getOrigCertSerialNumber() {
		return origCertSerialNumber;
	}

	public void setOrigCertSerialNumber(String origCertSerialNumber) {
		this.origCertSerialNumber = origCertSerialNumber;
	}

	public String getPkcsInformation() {
		return pkcsInformation;
	}

	/**
	 * Sets the same field the constructor fills, but makes no signature check.
	 */
	public void setPkcsInformation(String pkcsInfomation) {
		this.pkcsInformation = pkcsInfomation;
	}

	public String getRenewMode() {
		return renewMode;
	}

	public void setRenewMode(String renewMode) {
		this.renewMode = renewMode;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

}
