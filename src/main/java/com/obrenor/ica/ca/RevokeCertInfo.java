/*
 * Carries the fields of a revoke request: account hash, certificate serial number and revoke
 * reason, all as text.
 */
package com.obrenor.ica.ca;

import com.obrenor.util.CipherUtils;

public class RevokeCertInfo {
	private String accountHash;
	private String certSerialNumber;
	private String certRevokeReason;

	public String getAccountHash() {
		return accountHash;
	}
	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}
	/**
	 * Sets the hash to the upper-cased CipherUtils.md5 of organization followed directly by unit;
	 * for example "org" and "RA" hash the text "orgRA".
	 */
	public void setAccountHash(String accountOrganization, String accountOrgUnit) {
		this.accountHash = CipherUtils.md5(new StringBuilder().append(accountOrganization).append(accountOrgUnit).toString()).toUpperCase();
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}
	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}
	public String getCertRevokeReason() {
		return certRevokeReason;
	}
	public void setCertRevokeReason(String certRevokeReason) {
		this.certRevokeReason = certRevokeReason;
	}
}
