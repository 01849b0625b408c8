/*
 * Issue and renewal result that adds certificate type, override validity, and SHA-1 issuer and
 * subject hashes to the fields inherited from PickupResult. CaCertManager sets these from the
 * service response only when the return code is zero, so they stay null otherwise.
 */
package com.obrenor.ica.ca;

import com.obrenor.raapi.result.PickupResult;

public class IssueCertResult extends PickupResult {
	private String certType = null;
	private String certReqOverrideValidity = null;
	private String certIssuerHashSha1 = null;
	private String certSubjectHashSha1 = null;
	
	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public void setCertReqOverrideValidity(String certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}

	public String getCertIssuerHashSha1() {
		return certIssuerHashSha1;
	}

	public void setCertIssuerHashSha1(String certIssuerHashSha1) {
		this.certIssuerHashSha1 = certIssuerHashSha1;
	}

	public String getCertSubjectHashSha1() {
		return certSubjectHashSha1;
	}

	public void setCertSubjectHashSha1(String certSubjectHashSha1) {
		this.certSubjectHashSha1 = certSubjectHashSha1;
	}

}
