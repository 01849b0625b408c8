/*
 * Holds one certificate's record on top of the UserInfo fields. Each date is stored as a string
 * and can also be read and set as a Date through DateUtils' long format. The three ids are ints
 * with string views in which zero or less reads as null. Their String setters ignore input that
 * does not parse.
 */
package com.obrenor.raapi.info;

import com.obrenor.util.DateUtils;

import java.util.Date;

public class CertInfo extends UserInfo {
	/**
	 * 0 until set, which getCertIdString reports as null.
	 */
	private int certId;
	private String certIdRandom;
	private String certReqDate;
	private String certReqTransid;
	private String certReqNonce;
	private String certReqBufType;

	private String certApproveDate;
	private String certRejectDate;

	private String certSignDate;
	private String certSignBufP7;

	private String certSerialNumber;
	private String certIssuerHashMd5;
	private String certIssuerDN;
	private String certSubjectHashMd5;
	private String certSubjectDN;

	private String certSuspendDate;
	private String certRevokeDate;
	private String certRevokeReason;
	private String certRenewalDate;

	/**
	 * Both renewal links start at -1, so their string getters return null until a positive id is
	 * set.
	 */
	private int certRenewalPrevId = -1;
	private int certRenewalNextId = -1;

	private String certSignBuf;
	private String certPin;
	private String certType;
	private String certDeliverMode;
	private String certApproveAdmin1;
	private String certApproveAdmin2;
	private String certRenewEmailDeliver;
	private String certReqPublicKey;
	private String certReqPublicKeyHashMd5;

	public String getCertApproveAdmin1() {
		return certApproveAdmin1;
	}

	public void setCertApproveAdmin1(String certApproveAdmin1) {
		this.certApproveAdmin1 = certApproveAdmin1;
	}

	public String getCertApproveAdmin2() {
		return certApproveAdmin2;
	}

	public void setCertApproveAdmin2(String certApproveAdmin2) {
		this.certApproveAdmin2 = certApproveAdmin2;
	}

	public String getCertApproveDate() {
		return certApproveDate;
	}

	/**
	 * Returns null while no approve date is stored; otherwise the stored text goes through
	 * DateUtils.parseDateLongFormat.
	 */
	public Date getCertApproveDateDate() {
		if (certApproveDate != null)
			return DateUtils.parseDateLongFormat(certApproveDate);
		else
			return null;
	}

	/**
	 * A null Date is ignored and keeps any stored date; only setCertApproveDate(null) clears it.
	 */
	public void setCertApproveRawDate(Date certApproveDate) {
		if (certApproveDate != null)
			this.certApproveDate = DateUtils.getLongDateString(certApproveDate);
	}

	/**
	 * Stores the text as given, with no check against the long date format the Date getter parses.
	 */
	public void setCertApproveDate(String certApproveDate) {
		this.certApproveDate = certApproveDate;
	}

	public String getCertDeliverMode() {
		return certDeliverMode;
	}

	public void setCertDeliverMode(String certDeliverMode) {
		this.certDeliverMode = certDeliverMode;
	}

	public String getCertIdRandom() {
		return certIdRandom;
	}

	public void setCertIdRandom(String certIdRandom) {
		this.certIdRandom = certIdRandom;
	}

	public String getCertIssuerDN() {
		return certIssuerDN;
	}

	public void setCertIssuerDN(String certIssuerDN) {
		this.certIssuerDN = certIssuerDN;
	}

	public String getCertIssuerHashMd5() {
		return certIssuerHashMd5;
	}

	public void setCertIssuerHashMd5(String certIssuerHashMd5) {
		this.certIssuerHashMd5 = certIssuerHashMd5;
	}

	public String getCertPin() {
		return certPin;
	}

	public void setCertPin(String certPin) {
		this.certPin = certPin;
	}

	public String getCertRejectDate() {
		return certRejectDate;
	}

	public Date getCertRejectDateDate() {
		if (certRejectDate != null)
			return DateUtils.parseDateLongFormat(certRejectDate);
		else
			return null;
	}

	public void setCertRejectRawDate(Date certRejectDate) {
		if (certRejectDate != null)
			this.certRejectDate = DateUtils.getLongDateString(certRejectDate);
	}

	public void setCertRejectDate(String certRejectDate) {
		this.certRejectDate = certRejectDate;
	}

	public String getCertRenewalDate() {
		return certRenewalDate;
	}

	/**
	 * Null until a renewal date is stored, whether as text or through setCertRenewalRawDate.
	 */
	public Date getCertRenewalDateDate() {
		if (certRenewalDate != null)
			return DateUtils.parseDateLongFormat(certRenewalDate);
		else
			return null;
	}

	/**
	 * Null is ignored here, unlike setCertRenewalDate(null), which clears the field.
	 */
	public void setCertRenewalRawDate(Date certRenewalDate) {
		if (certRenewalDate != null)
			this.certRenewalDate = DateUtils.getLongDateString(certRenewalDate);
	}

	public void setCertRenewalDate(String certRenewalDate) {
		this.certRenewalDate = certRenewalDate;
	}

	/**
	 * Returns -1 while never set.
	 */
	public int getCertRenewalNextId() {
		return certRenewalNextId;
	}

	/**
	 * Example: id 42 gives "42", while the default -1 or an id of 0 gives null.
	 */
	public String getCertRenewalNextIdString() {
		if (certRenewalNextId > 0)
			return String.valueOf(certRenewalNextId);
		else
			return null;
	}

	/**
	 * Accepts any int, including 0 or negatives, which the string view then reports as null.
	 */
	public void setCertRenewalIntNextId(int certRenewalNextId) {
		this.certRenewalNextId = certRenewalNextId;
	}

	/**
	 * Input that Integer.parseInt rejects, such as null or " 5", is dropped silently and the
	 * previous id stays; "17" sets 17.
	 */
	public void setCertRenewalNextId(String certRenewalNextId) {
		try {
			this.certRenewalNextId = Integer.parseInt(certRenewalNextId);
		} catch (Exception e) {
		}
	}

	public int getCertRenewalPrevId() {
		return certRenewalPrevId;
	}

	public String getCertRenewalPrevIdString() {
		if (certRenewalPrevId > 0)
			return String.valueOf(certRenewalPrevId);
		else
			return null;
	}

	/**
	 * The naming differs from the next-id pair: here the int setter has the plain name and the
	 * String form is setCertRenewalPrevStrId.
	 */
	public void setCertRenewalPrevId(int certRenewalPrevId) {
		this.certRenewalPrevId = certRenewalPrevId;
	}

	/**
	 * Unparsable text leaves the previous id, -1 by default, in place.
	 */
	public void setCertRenewalPrevStrId(String certRenewalPrevId) {
		try {
			this.certRenewalPrevId = Integer.parseInt(certRenewalPrevId);
		} catch (Exception e) {
		}
	}

	public String getCertRenewEmailDeliver() {
		return certRenewEmailDeliver;
	}

	public void setCertRenewEmailDeliver(String certRenewEmailDeliver) {
		this.certRenewEmailDeliver = certRenewEmailDeliver;
	}

	public String getCertReqBufType() {
		return certReqBufType;
	}

	public void setCertReqBufType(String certReqBufType) {
		this.certReqBufType = certReqBufType;
	}

	public String getCertReqDate() {
		return certReqDate;
	}

	/**
	 * Parses the stored text on each call, so the result follows whichever setter ran last.
	 */
	public Date getCertReqDateDate() {
		if (certReqDate != null)
			return DateUtils.parseDateLongFormat(certReqDate);
		else
			return null;
	}

	/**
	 * Stores the Date as text from DateUtils.getLongDateString; a null Date changes nothing.
	 */
	public void setCertReqRawDate(Date certReqDate) {
		if (certReqDate != null)
			this.certReqDate = DateUtils.getLongDateString(certReqDate);
	}

	public void setCertReqDate(String certReqDate) {
		this.certReqDate = certReqDate;
	}

	public String getCertReqNonce() {
		return certReqNonce;
	}

	public void setCertReqNonce(String certReqNonce) {
		this.certReqNonce = certReqNonce;
	}

	public String getCertReqPublicKey() {
		return certReqPublicKey;
	}

	public void setCertReqPublicKey(String certReqPublicKey) {
		this.certReqPublicKey = certReqPublicKey;
	}

	public String getCertReqPublicKeyHashMd5() {
		return certReqPublicKeyHashMd5;
	}

	public void setCertReqPublicKeyHashMd5(String certReqPublicKeyHashMd5) {
		this.certReqPublicKeyHashMd5 = certReqPublicKeyHashMd5;
	}

	public String getCertReqTransid() {
		return certReqTransid;
	}

	public void setCertReqTransid(String certReqTransid) {
		this.certReqTransid = certReqTransid;
	}

	/**
	 * Raw text as stored, whichever setter wrote it.
	 */
	public String getCertRevokeDate() {
		return certRevokeDate;
	}

	public Date getCertRevokeDateDate() {
		return DateUtils.parseDateLongFormat(certRevokeDate);
	}

	public void setCertRevokeRawDate(Date certRevokeDate) {
		if (certRevokeDate != null)
			this.certRevokeDate = DateUtils.getLongDateString(certRevokeDate);
	}

	/**
	 * Stores the revoke date text unchanged, null included.
	 */
	public void setCertRevokeDate(String certRevokeDate) {
		this.certRevokeDate = certRevokeDate;
	}

	public String getCertRevokeReason() {
		return certRevokeReason;
	}

	public void setCertRevokeReason(String certRevokeReason) {
		this.certRevokeReason = certRevokeReason;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}

	public String getCertSignBufP7() {
		return certSignBufP7;
	}

	public void setCertSignBufP7(String certSignBufP7) {
		this.certSignBufP7 = certSignBufP7;
	}

	public String getCertSignDate() {
		return certSignDate;
	}

	/**
	 * A sign date set as text is only parsed here, when it is read.
	 */
	public Date getCertSignDateDate() {
		if (certSignDate != null)
			return DateUtils.parseDateLongFormat(certSignDate);
		else
			return null;
	}

	/**
	 * Passing null keeps the previously stored sign date.
	 */
	public void setCertSignRawDate(Date certSignDate) {
		if (certSignDate != null)
			this.certSignDate = DateUtils.getLongDateString(certSignDate);
	}

	public void setCertSignDate(String certSignDate) {
		this.certSignDate = certSignDate;
	}

	public String getCertSubjectDN() {
		return certSubjectDN;
	}

	public void setCertSubjectDN(String certSubjectDN) {
		this.certSubjectDN = certSubjectDN;
	}

	public String getCertSubjectHashMd5() {
		return certSubjectHashMd5;
	}

	public void setCertSubjectHashMd5(String certSubjectHashMd5) {
		this.certSubjectHashMd5 = certSubjectHashMd5;
	}

	public String getCertSuspendDate() {
		return certSuspendDate;
	}

	public Date getCertSuspendDateDate() {
		if (certSuspendDate != null)
			return DateUtils.parseDateLongFormat(certSuspendDate);
		else
			return null;
	}

	public void setCertSuspendRawDate(Date certSuspendDate) {
		if (certSuspendDate != null)
			this.certSuspendDate = DateUtils.getLongDateString(certSuspendDate);
	}

	public void setCertSuspendDate(String certSuspendDate) {
		this.certSuspendDate = certSuspendDate;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	/**
	 * Returns the raw int, which is 0 when never set.
	 */
	public int getCertId() {
		return certId;
	}

	/**
	 * A certId of 0 or less, including the unset default, yields null rather than "0".
	 */
	public String getCertIdString() {
		if (certId > 0)
			return String.valueOf(certId);
		else
			return null;
	}

	public void setCertId(int certId) {
		this.certId = certId;
	}

	/**
	 * As with the other String id setters, text that is not a plain int is ignored and certId
	 * keeps its value.
	 */
	public void setCertStrId(String certId) {
		try {
			this.certId = Integer.parseInt(certId);
		} catch (Exception e) {
		}
	}
}
