/*
 * Inputs for a renewal request. CaCertManager.renewalCert requires every field to be non-null
 * before it sends anything.
 */
package com.obrenor.ica.ca;

import com.obrenor.util.CipherUtils;

public class RenewalCertInfo {
	private String accountHash;
	private String certReqBuf;
	private String certReqBufType;
	private String origCertSerialNumber;
	private String origCert;
	
	public String getAccountHash() {
		return accountHash;
	}
	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}
	/**
	 * Computes the hash the same way as IssueCertInfo.getAccountHash, so equal organization and
	 * unit strings give the same ACCOUNT_HASH in issue and renewal requests.
	 */
	public void setAccountHash(String accountOrganization, String accountOrgUnit) {
		this.accountHash = CipherUtils.md5(new StringBuilder().append(accountOrganization).append(accountOrgUnit).toString()).toUpperCase();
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
	public String getOrigCertSerialNumber() {
		return origCertSerialNumber;
	}
	public void setOrigCertSerialNumber(String origCertSerialNumber) {
		this.origCertSerialNumber = origCertSerialNumber;
	}
	public String getOrigCert() {
		return origCert;
	}
	public void setOrigCert(String origCert) {
		this.origCert = origCert;
	}
}
