/*
 * Builds property requests for issuing, renewing and revoking certificates and sends them to a CA
 * service reached through IcaManager. Callers first register service URLs with addCaService. Each
 * public operation then checks its required inputs, and if one is missing it returns an A002
 * result naming the first missing key without opening any connection. A valid request carries an
 * OPERATION key plus that operation's fields and goes out over one connection opened from all
 * registered URLs; the numeric reply code is stored on the result. Only a zero code marks success
 * and copies response properties into the result, and a connection, once opened, is closed on
 * every path.
 */
package com.obrenor.ica.ca;

import com.obrenor.ica.IcaConnection;
import com.obrenor.ica.IcaManager;
import com.obrenor.ica.IcaUnavailable;
import com.obrenor.util.CertUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaCertManager {
	private static Log log = LogFactory.getLog(CaCertManager.class);
	/**
	 * Service URLs in the order they were added. Every operation shares this list, and each call
	 * copies it into an array for IcaManager.getConnection.
	 */
	private Vector caServices = new Vector();
	
	public void addCaService(String caUrl) {
		caServices.add(caUrl);
	}
	
	/**
	 * Skips both null and empty values, so optional fields are left out of the request instead of
	 * being sent blank; for example, an empty user title adds no USER_TITLE key.
	 */
	private void ifNotNullThenAdd(Properties properties, String name, String value) {
		if (value != null && !"".equals(value)) {
			properties.setProperty(name, value);
		}
	}
	
	private void ifNotExistThenAdd(Properties properties, String name, String value) {
		if (properties.getProperty(name) == null) {
			properties.setProperty(name, value);
		}
	}
	
	/**
	 * Renews a certificate. ACCOUNT_HASH, CERT_REQ_BUF, CERT_REQ_BUF_TYPE, ORIG_CERT_SERIALNUMBER
	 * and ORIG_CERT are checked in that order, so a request missing both the hash and the original
	 * certificate reports only ACCOUNT_HASH. Only null is tested here, so an empty string passes
	 * these checks.
	 */
	public IssueCertResult renewalCert(RenewalCertInfo renewalCertInfo) throws IcaUnavailable {
		IssueCertResult issueCertResult = new IssueCertResult();
		if (renewalCertInfo.getAccountHash() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return issueCertResult;
		}
		if (renewalCertInfo.getCertReqBuf() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
			return issueCertResult;
		}
		if (renewalCertInfo.getCertReqBufType() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:CERT_REQ_BUF_TYPE");
			return issueCertResult;
		}
		if (renewalCertInfo.getOrigCertSerialNumber() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:ORIG_CERT_SERIALNUMBER");
			return issueCertResult;
		}
		if (renewalCertInfo.getOrigCert() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:ORIG_CERT");
			return issueCertResult;
		}
		
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "RenewalCert");
		in.setProperty("ACCOUNT_HASH", renewalCertInfo.getAccountHash());
		in.setProperty("CERT_REQ_BUF", renewalCertInfo.getCertReqBuf());
		in.setProperty("CERT_REQ_BUF_TYPE", renewalCertInfo.getCertReqBufType());
		// The original serial number goes through CertUtils.getICAValidSerialNumber before
		// sending, as the serial numbers in revoke and issue requests do.
		in.setProperty("ORIG_CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(renewalCertInfo.getOrigCertSerialNumber()));
		in.setProperty("ORIG_CERT", renewalCertInfo.getOrigCert());
		
		// Declared outside the try so the finally block can close it. It stays null if
		// getConnection throws, and then there is nothing to close.
		IcaConnection icaConn = null;
		long ret = 0;
		try {
			String[] caUrls = (String[]) caServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(caUrls);
			ret = icaConn.request(in, out);
			// The raw code is recorded even when it is nonzero, so callers read the service's
			// error code from the result.
			issueCertResult.setReturnCode(ret);
			if (ret == 0) {
				issueCertResult.setSuccess(true);
				setIssueCertResultCharacter(out, issueCertResult);
			}
		} catch (IOException e) {
			// An I/O failure while connecting or requesting is reported as code 1 instead of being
			// thrown.
			issueCertResult.setReturnCode(1L);
		} finally {
			if (icaConn != null) {
				icaConn.close();
			}
		}
		// Logs the result message at debug level on every path that got past validation, including
		// an I/O failure.
		log.debug(issueCertResult.getMessage());
		return issueCertResult;
	}
	
	/**
	 * Revokes a certificate after checking ACCOUNT_HASH, CERT_SERIALNUMBER and CERT_REVOKE_REASON
	 * for null, in that order. The reply's revoke date, serial number and reason are copied only
	 * when the code is zero.
	 */
	public RevokeCertResult revokeCert(RevokeCertInfo revokeCertInfo) throws IcaUnavailable {
		RevokeCertResult revokeCertResult = new RevokeCertResult();
		if (revokeCertInfo.getAccountHash() == null) {
			revokeCertResult.setReturnCode("A002");
			revokeCertResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return revokeCertResult;
		}
		if (revokeCertInfo.getCertSerialNumber() == null) {
			revokeCertResult.setReturnCode("A002");
			revokeCertResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return revokeCertResult;
		}
		if (revokeCertInfo.getCertRevokeReason() == null) {
			revokeCertResult.setReturnCode("A002");
			revokeCertResult.setExtMessage("缺少必要参数:CERT_REVOKE_REASON");
			return revokeCertResult;
		}
		
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "RevokeCert");
		in.setProperty("ACCOUNT_HASH", revokeCertInfo.getAccountHash());
		// put stores the same entry that setProperty would for these String values.
		in.put("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(revokeCertInfo.getCertSerialNumber()));
		in.put("CERT_REVOKE_REASON", revokeCertInfo.getCertRevokeReason());
		
		IcaConnection icaConn = null;
		long ret = 0;
		try {
			String[] caUrls = (String[]) caServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(caUrls);
			ret = icaConn.request(in, out);
			revokeCertResult.setReturnCode(ret);
			if (ret == 0) {
				revokeCertResult.setSuccess(true);
				revokeCertResult.setCertRevokeDate(out.getProperty("CERT_REVOKE_DATE"));
				revokeCertResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
				revokeCertResult.setCertRevokeReason(out.getProperty("CERT_REVOKE_REASON"));
			}
		} catch (IOException e) {
			revokeCertResult.setReturnCode(1L);
		} finally {
			if (icaConn != null) {
				icaConn.close();
			}
		}
		log.debug(revokeCertResult.getMessage());
		return revokeCertResult;
	}
	
	/**
	 * Issues a certificate. Organization and org unit are checked because IssueCertInfo derives
	 * ACCOUNT_HASH from them; when both are present the hash is non-null, so it needs no check of
	 * its own.
	 */
	public IssueCertResult issueCert(IssueCertInfo issueCertInfo) throws IcaUnavailable {
		IssueCertResult issueCertResult = new IssueCertResult();
		if (issueCertInfo.getUserOrganization() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:USER_ORGANIZATION");
			return issueCertResult;
		}
		if (issueCertInfo.getUserOrgUnit() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:USER_ORGUNIT");
			return issueCertResult;
		}
		if (issueCertInfo.getUserName() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:USER_NAME");
			return issueCertResult;
		}
		if (issueCertInfo.getUserEmail() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:USER_EMAIL");
			return issueCertResult;
		}
		if (issueCertInfo.getCertReqBuffer() == null) {
			issueCertResult.setReturnCode("A002");
			issueCertResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
			return issueCertResult;
		}
		
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "IssueCert");
		// Copies every non-empty user and request field into the request; empty or null fields are
		// left out.
		addUserInfoToProperties(issueCertInfo, in);
		
		IcaConnection icaConn = null;
		long ret = 0;
		try {
			String[] caUrls = (String[]) caServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(caUrls);
			ret = icaConn.request(in, out);
			issueCertResult.setReturnCode(ret);
			if (ret == 0) {
				issueCertResult.setSuccess(true);
				setIssueCertResultCharacter(out, issueCertResult);
			}
		} catch (IOException e) {
			issueCertResult.setReturnCode(1L);
		} finally {
			if (icaConn != null) {
				icaConn.close();
			}
		}
		log.debug(issueCertResult.getMessage());
		return issueCertResult;
	}
	
	/**
	 * The Properties named out is the outgoing request being filled. USER_ID and ACCOUNT_ID pass
	 * through String.valueOf, so they are sent whenever that text is non-empty. The serial number
	 * is converted with getICAValidSerialNumber, as in the other operations.
	 */
	private void addUserInfoToProperties(IssueCertInfo issueCertInfo, Properties out) {
		ifNotNullThenAdd(out, "ACCOUNT_HASH", issueCertInfo.getAccountHash());
		ifNotNullThenAdd(out, "USER_ID", String.valueOf(issueCertInfo.getUserId()));
		ifNotNullThenAdd(out, "ACCOUNT_ID", String.valueOf(issueCertInfo.getAccountId()));
		ifNotNullThenAdd(out, "USER_ID_RANDOM", issueCertInfo.getUserIdRandom());
		ifNotNullThenAdd(out, "USER_NAME", issueCertInfo.getUserName());
		ifNotNullThenAdd(out, "USER_SURNAME", issueCertInfo.getUserSurName());
		ifNotNullThenAdd(out, "CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(issueCertInfo.getUserSerialNumber()));
		ifNotNullThenAdd(out, "USER_EMAIL", issueCertInfo.getUserEmail());
		ifNotNullThenAdd(out, "USER_ORGANIZATION", issueCertInfo.getUserOrganization());
		ifNotNullThenAdd(out, "USER_ORGUNIT", issueCertInfo.getUserOrgUnit());
		ifNotNullThenAdd(out, "USER_COUNTRY", issueCertInfo.getUserCountry());
		ifNotNullThenAdd(out, "USER_STATE", issueCertInfo.getUserState());
		ifNotNullThenAdd(out, "USER_LOCALITY", issueCertInfo.getUserLocality());
		ifNotNullThenAdd(out, "USER_STREET", issueCertInfo.getUserStreet());
		ifNotNullThenAdd(out, "USER_DNS", issueCertInfo.getUserDns());
		ifNotNullThenAdd(out, "USER_IP", issueCertInfo.getUserIp());
		ifNotNullThenAdd(out, "USER_TITLE", issueCertInfo.getUserTitle());
		ifNotNullThenAdd(out, "USER_DESCRIPTION", issueCertInfo.getUserDescription());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1", issueCertInfo.getUserAdditionalField1());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2", issueCertInfo.getUserAdditionalField2());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3", issueCertInfo.getUserAdditionalField3());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4", issueCertInfo.getUserAdditionalField4());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5", issueCertInfo.getUserAdditionalField5());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6", issueCertInfo.getUserAdditionalField6());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7", issueCertInfo.getUserAdditionalField7());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8", issueCertInfo.getUserAdditionalField8());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9", issueCertInfo.getUserAdditionalField9());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10", issueCertInfo.getUserAdditionalField10());
		ifNotNullThenAdd(out, "CERT_STATUS", issueCertInfo.getCertStatus());
		ifNotNullThenAdd(out, "CERT_NOTBEFORE", issueCertInfo.getCertNotBefore());
		ifNotNullThenAdd(out, "CERT_NOTAFTER", issueCertInfo.getCertNotAfter());
		ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY", issueCertInfo.getCertReqOverrideValidity());
		ifNotNullThenAdd(out, "CERT_REQ_BUF", issueCertInfo.getCertReqBuffer());
		ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE", issueCertInfo.getCertReqChallenge());
		ifNotNullThenAdd(out, "CERT_REQ_COMMENT", issueCertInfo.getCertReqComment());
	}

	/**
	 * Copies the response's certificate fields into the result. It runs only after a zero return
	 * code, and any key the service leaves out sets that field to null. issueCert and renewalCert
	 * both call it, so both fill the same fields.
	 */
	private void setIssueCertResultCharacter(Properties in,	IssueCertResult issueCertResult) {
		issueCertResult.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
		issueCertResult.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
		issueCertResult.setCertIssuerHashMD5(in.getProperty("CERT_ISSUER_HASH_MD5"));
		issueCertResult.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
		issueCertResult.setCertSubjectHashMD5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
		issueCertResult.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
		issueCertResult.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
		issueCertResult.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
		issueCertResult.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
		issueCertResult.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		issueCertResult.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
		issueCertResult.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
		issueCertResult.setCertType(in.getProperty("CERT_TYPE"));
		issueCertResult.setCertReqOverrideValidity(in.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
		issueCertResult.setCertIssuerHashSha1(in.getProperty("CERT_ISSUER_HASH_SHA1"));
		issueCertResult.setCertSubjectHashSha1(in.getProperty("CERT_SUBJECT_HASH_SHA1"));
	}
}
