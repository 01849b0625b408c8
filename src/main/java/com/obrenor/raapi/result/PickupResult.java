package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

import java.util.Date;

/**
 * Holder for  certificate pickup operation results.
 */
public class PickupResult extends OperationResult {
	
	
	
	/**
	 * MD5 hash string of SubjectDN
	 */
	private String certSubHashMD5;
	
	/**
	 * MD5 hash string of IssuerDN
	 */
	private String certIssHashMD5;
	
	private Date certApproveDate;

    /**
     * certificate subject string
     */
    private String certSubjectDN;
    
    /**
     * certificate issuer string
     */
    private String certIssuerDN;

    /**
     * timestamp
     */
    private Date certNotAfter;

    /**
     * timestamp
     */
    private Date certNotBefore;

    /**
     * date for DBadmin to operate
     */
    private Date certReqDate;
    
    /**
     * certificate serial number
     */
    private String certSerialNumber;
    
    /**
     * certificate buffer(Base64)
     */
    private String certSignBuf;
    
    /**
     * p7b buffer
     */
    private String certSignBufP7;
    
    /**
     * date for operator to operate
     */
    private Date certSignDate;
    
    /**
     * cert P12
     */
    private String certSignBufP12;
    public String getCertSignBufP12() {
		return certSignBufP12;
	}

	public void setCertSignBufP12(String certSignBufP12) {
		this.certSignBufP12 = certSignBufP12;
	}

	/**
     * @return certificate approve date
     */
    public Date getCertApproveDate() {
        return certApproveDate;
    }

    public void setCertApproveDate(Date certApproveDate) {
        this.certApproveDate = certApproveDate;
    }

    /**
     * @param certApproveDate string
     */
    public void setCertApproveDate(String certApproveDate) {
        this.certApproveDate = DateUtils.parseDateLongFormat(certApproveDate);
    }
    
    /**
     * @return certificate issuer string
     */
    public String getCertIssuerDN() {
    	return certIssuerDN;
    }
    
    public void setCertIssuerDN(String certIssuerDN) {
    	this.certIssuerDN = certIssuerDN;
    }
    
    /**
     * @return MD5 hash string of IssuerDN. 
     */
    public String getCertIssuerHashMD5() {
        return certIssHashMD5;
    }
    
    /**
     * @param certIssuerHashMD5 MD5 hash string of IssuerDN.
     */
    public void setCertIssuerHashMD5(String certIssuerHashMD5) {
        this.certIssHashMD5 = certIssuerHashMD5;
    }
    
    /**
     * @return timestamp
     */
    public Date getCertNotAfter() {
    	return certNotAfter;
    }
    
    /**
     * @param certNotAfter time stamp
     */
    public void setCertNotAfter(Date certNotAfter) {
    	this.certNotAfter = certNotAfter;
    }
    
    /**
     * @param certNotAfter time string
     */
    public void setCertNotAfter(String certNotAfter) {
    	this.certNotAfter = DateUtils.parseDateLongFormat(certNotAfter);
    }
    
    /**
     * @return timestamp
     */
    public Date getCertNotBefore() {
    	return certNotBefore;
    }

    /**
     * @param certNotBefore timestamp
     */
    public void setCertNotBefore(Date certNotBefore) {
    	this.certNotBefore = certNotBefore;
    }
    
    /**
     * @param certNotBefore time string
     */
    public void setCertNotBefore(String certNotBefore) {
    	this.certNotBefore = DateUtils.parseDateLongFormat(certNotBefore);
    }
    
    /**
     * @return date for DBadmin to operate
     */
    public Date getCertReqDate() {
    	return certReqDate;
    }
    
    public void setCertReqDate(Date certReqDate) {
    	this.certReqDate = certReqDate;
    }
    
    /**
     * @param certReqDate date string
     */
    public void setCertReqDate(String certReqDate) {
    	this.certReqDate = DateUtils.parseDateLongFormat(certReqDate);
    }
    
    /**
     * @return certificate serial number
     */
    public String getCertSerialNumber() {
    	return certSerialNumber;
    }
    
    public void setCertSerialNumber(String certSerialNumber) {
    	this.certSerialNumber = certSerialNumber;
    }
    
    /**
     * @return certificate buffer(Base64)
     */
    public String getCertSignBuf() {
    	return certSignBuf;
    }
    
    public void setCertSignBuf(String certSignBuf) {
    	this.certSignBuf = certSignBuf;
    }
    
    /**
     * @return p7b buffer
     */
    public String getCertSignBufP7() {
    	return certSignBufP7;
    }
    
    public void setCertSignBufP7(String certSignBufP7) {
    	this.certSignBufP7 = certSignBufP7;
    }
    
    /**
     * @return date for system operation
     */
    public Date getCertSignDate() {
    	return certSignDate;
    }
    
    public void setCertSignDate(Date certSignDate) {
    	this.certSignDate = certSignDate;
    }
    
    /**
     * @param certSignDate date string
     */
    public void setCertSignDate(String certSignDate) {
    	this.certSignDate = DateUtils.parseDateLongFormat(certSignDate);
    }
    
    /**
     * @return certificate subject string
     */
    public String getCertSubjectDN() {
    	return certSubjectDN;
    }
    
    public void setCertSubjectDN(String certSubjectDN) {
    	this.certSubjectDN = certSubjectDN;
    }
    
    /**
     * @return MD5 hash string of SubjectDN
     */
    public String getCertSubjectHashMD5() {
    	
        return certSubHashMD5;
    }
    
    /**
     * @param certSubjectHashMD5 MD5 hash string of SubjectDN
     */
    public void setCertSubjectHashMD5(String certSubjectHashMD5) {
    	this.certSubHashMD5 = certSubjectHashMD5;
    }
}
