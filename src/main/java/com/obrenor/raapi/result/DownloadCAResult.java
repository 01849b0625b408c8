package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

import java.util.Date;

/**
 * Holder for ca certificate download operation results.
 */
public class DownloadCAResult extends OperationResult {

    /**
     * cert buffer(Base64)
     */
    private String cACertBuf;

    /**
     * keystore file buffer(PKCS7 DER Base64)
     */
    private String cACertBufP7;

    /**
     * name of issuer
     */
    private String cAIssuerDN;

    /**
     * MD5 hash string of issuer name.
     */
    private String cAIssuerHashMD5;

    /**
     * name of ca cert
     */
    private String cAName;

    /**
     * expired date
     */
    private Date cANotAfter;

    /**
     * begin date
     */
    private Date cANotBefore;

    /**
     * organization of ca
     */
    private String cAOrganization;

    /**
     * organization unit of ca
     */
    private String cAOrgUnit;

    /**
     * cert serial number(SN)(HEX)
     */
    private String cASerialNumber;

    /**
     * MD5 hash string of subject name.
     */
    private String cASubjectHashMD5;

    /**
     * SHA1 hash string of subjectname.
     */
    private String cASubjectHashSHA1;

    /**
     * @return Base64 of certificate file
     */
    public String getCACertBuf() {
        return cACertBuf;
    }

    /**
     * @param certBuf
     *            Base64 of ca certificate
     */
    public void setCACertBuf(String certBuf) {
        cACertBuf = certBuf;
    }

    /**
     * @return Base64 of certificate file in pkcs7 format.
     */
    public String getCACertBufP7() {
        return cACertBufP7;
    }

    /**
     * @param certBufP7
     *            Base64 of ca certificate in pkcs7 format.
     */
    public void setCACertBufP7(String certBufP7) {
        cACertBufP7 = certBufP7;
    }

    /**
     * @return name of issuer
     */
    public String getCAIssuerDN() {
        return cAIssuerDN;
    }

    /**
     * @param issuerDN
     *            ca issuer
     */
    public void setCAIssuerDN(String issuerDN) {
        cAIssuerDN = issuerDN;
    }

    /**
     * @return MD5 hash string of issuer name.
     */
    public String getCAIssuerHashMD5() {
        return cAIssuerHashMD5;
    }

    /**
     * @param issuerHashMD5
     *            MD5 hash string of IssuerDN
     */
    public void setCAIssuerHashMD5(String issuerHashMD5) {
        cAIssuerHashMD5 = issuerHashMD5;
    }

    /**
     * @return common name
     */
    public String getCAName() {
        return cAName;
    }

    /**
     * @param name
     *            ca common name string
     */
    public void setCAName(String name) {
        cAName = name;
    }

    /**
     * @return date when cn expire
     */
    public Date getCANotAfter() {
        return cANotAfter;
    }

    /**
     * @param notAfter
     *            cn expire date
     */
    public void setCANotAfter(Date notAfter) {
        cANotAfter = notAfter;
    }

    /**
     * @param notAfter
     *            cn expire date string
     */
    public void setCANotAfter(String notAfter) {
        cANotAfter = DateUtils.parseDateLongFormat(notAfter);
    }

    /**
     * @return date when cn available
     */
    public Date getCANotBefore() {
        return cANotBefore;
    }

    /**
     * @param notBefore
     *            the date when cn is availiable
     */
    public void setCANotBefore(Date notBefore) {
        cANotBefore = notBefore;
    }

    /**
     * @param notBefore
     *            the date string when cn is availiable
     */
    public void setCANotBefore(String notBefore) {
        cANotBefore = DateUtils.parseDateLongFormat(notBefore);
    }

    /**
     * @return company name of ca
     */
    public String getCAOrganization() {
        return cAOrganization;
    }

    /**
     * @param organization
     *            company name of ca
     */
    public void setCAOrganization(String organization) {
        cAOrganization = organization;
    }

    /**
     * @return department name of ca
     */
    public String getCAOrgUnit() {
        return cAOrgUnit;
    }

    /**
     * @param orgUnit
     *            ca department
     */
    public void setCAOrgUnit(String orgUnit) {
        cAOrgUnit = orgUnit;
    }

    /**
     * @return serial number of ca
     */
    public String getCASerialNumber() {
        return cASerialNumber;
    }

    /**
     * @param serialNumber
     *            serial number string
     */
    public void setCASerialNumber(String serialNumber) {
        cASerialNumber = serialNumber;
    }

    /**
     * @return MD5 hash string of SubjectName.
     */
    public String getCASubjectHashMD5() {
        return cASubjectHashMD5;
    }

    /**
     * @param subjectHashMD5
     *            MD5 hash string of SubjectName.
     */
    public void setCASubjectHashMD5(String subjectHashMD5) {
        cASubjectHashMD5 = subjectHashMD5;
    }

    /**
     * @return SHA1 hash string of SubjectName.
     */
    public String getCASubjectHashSHA1() {
        return cASubjectHashSHA1;
    }

    /**
     * @param subjectHashSHA1
     *            SHA1 hash string of SubjectName.
     */
    public void setCASubjectHashSHA1(String subjectHashSHA1) {
        cASubjectHashSHA1 = subjectHashSHA1;
    }
}
