/*
 * Wraps certificate-authority administration calls into request/response exchanges with the ICA
 * service: user enrolment, administrator login, approve, reject, revoke, suspend and resume, plus
 * single and paged certificate queries. Each request method checks some of its arguments first and
 * returns code A002 with a message naming the first missing or bad one. Otherwise it builds an
 * input Properties map, connects over the URLs registered through addRaService, sends the map and
 * copies response keys into a result object. The connection is closed in a finally block, an
 * IOException becomes return code 1, and the result message is logged at debug level.
 */
package com.obrenor.ica.ra;

import com.obrenor.cert.Names;
import com.obrenor.cert.X509Certificate;
import com.obrenor.ica.IcaConnection;
import com.obrenor.ica.IcaManager;
import com.obrenor.ica.IcaUnavailable;
import com.obrenor.ica.PipeInteger;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.SqlResult;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The only state is the list of service URLs; every request method reads it and otherwise works on
 * local maps, so one call's results never leak into another.
 */
public class RaAdminManager {
	/**
	 * Each request method logs its result message here at debug level just before returning.
	 */
	private static Log log = LogFactory.getLog(RaAdminManager.class);
	
	/**
	 * Holds the URL strings appended by addRaService, in insertion order. Each request turns the
	 * list into an array with toArray(new String[1]) for IcaManager.getConnection. With no URLs
	 * added, that one-slot array is returned with its slot set to null.
	 */
	private Vector raServices = new Vector();
	
	/**
	 * Appends without checking for null or duplicates, so a URL added twice appears twice in the
	 * array given to the connection manager.
	 */
	public void addRaService(String raUrl){
		raServices.add(raUrl);
	}
	
	/**
	 * Skips both null and the empty string, so a blank value leaves the key out of the request
	 * instead of sending an empty field. An existing value under the key is replaced only by a
	 * non-blank one.
	 */
	private void ifNotNullThenAdd(Properties properties, String property_name, String value){
		if(value != null && !"".equals(value)) properties.setProperty(property_name, value);
	}
	/**
	 * Writes only when the key has no value yet, so an earlier setting always wins. Unlike
	 * ifNotNullThenAdd it does not inspect the value, and Properties, being a Hashtable, throws on
	 * a null value.
	 */
	private void ifNotExistThenAdd(Properties properties, String property_name, String value){
		if(properties.getProperty(property_name)==null) properties.setProperty(property_name, value);
	}
	
	/**
	 * Sends AdminEnrollUser for the administrator in cert, with the user's details and a PKCS10
	 * request. Name, email and challenge must be non-empty, but the request buffer only has to be
	 * non-null. An empty buffer therefore passes this check and is then dropped by
	 * addUserInfoToProperties. On return code 0 the issued certificate's fields are copied into
	 * the result.
	 */
	public AdminEnrollResult raAdminEnrollUser(X509Certificate cert, UserInfo userInfo) throws IcaUnavailable{
		AdminEnrollResult result = new AdminEnrollResult();
		
		if(userInfo.getUserName()==null || "".equals(userInfo.getUserName())) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
			return result;
		}
		if(userInfo.getUserEmail()==null || "".equals(userInfo.getUserEmail())) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:USER_EMAIL");
			return result;
		}
		if(userInfo.getCertReqChallenge()==null || "".equals(userInfo.getCertReqChallenge())) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
			return result;
		}
		if(userInfo.getCertReqBuffer()==null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:CERT_REQ_BUF");
			return result;
		}
		
		// parameters
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "AdminEnrollUser");
		// The administrator is identified by subject DN, issuer DN and serial. The serial is sent
		// twice, as returned and lower-cased, e.g. "0A1B" and "0a1b".
		in.setProperty("ICA_ADMIN_SUBJECT", cert.getICASubjectDNString());
		in.setProperty("ICA_ADMIN_ISSUER", cert.getICAIssuerDNString() );
		in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", cert.getICASerialNumber() );
		in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER_0", cert.getICASerialNumber().toLowerCase());
		
		// account hash is the MD5 of the admin's O and OU
		Names subject = cert.getSubjectNames();
		// O and OU are joined with no separator, so O="AB", OU="C" and O="A", OU="BC" hash the
		// same. If getItem gives null for a part, string concatenation inserts the text "null".
		String orgAndOrgUnit = subject.getItem("O") + subject.getItem("OU");
		// The digest string is upper-cased before sending, whatever case md5 returns.
		String accountHash = CipherUtils.md5(orgAndOrgUnit).toUpperCase();
		in.setProperty("ACCOUNT_HASH", accountHash);
		// addUserInfoToProperties writes none of the keys set above, so the administrator identity
		// and ACCOUNT_HASH are not overwritten by user data.
		addUserInfoToProperties(userInfo, in);
		in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		in.setProperty("KEYMODE", "ENROLL");
		
		IcaConnection icaConn = null;
		long ret=0;
		try {
			String[] raUrls = (String[])raServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(raUrls);
			// request fills out with the response keys and returns the service's numeric code.
			// That code is stored as-is, and only 0 leads to reading the response.
			ret = icaConn.request(in, out);
			result.setReturnCode(ret);
			if (ret == 0) {
				setPickupResultCharacter(out, result);
			}
		} catch (IOException e) {
			// An I/O failure while connecting or exchanging is reported as return code 1 instead
			// of being thrown to the caller.
			result.setReturnCode(1L);
		} finally {
			// Closing in finally releases the connection after success, a non-zero code or an I/O
			// failure. It is skipped when getConnection did not return one and icaConn is still
			// null.
			if(icaConn!=null) icaConn.close();
		}
		log.debug(result.getMessage());
		return result;
	}
	
	/**
	 * Logs an RA administrator in by certificate through OnSiteAdminLogin. Only a null cert is
	 * rejected locally. On code 0 the administrator, account and feature fields are copied from
	 * the response, each left null when the service omits that key.
	 */
	public RaAdminLoginResult raAdminLogin(X509Certificate cert) throws IcaUnavailable{
		RaAdminLoginResult result = new RaAdminLoginResult();
		if(cert==null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:ICA_ADMIN_CERT");
			return result;
		}
		// parameters
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "OnSiteAdminLogin");
		in.setProperty("ADMIN_TYPE", "RA");
		in.setProperty("ICA_ADMIN_SUBJECT", cert.getICASubjectDNString());
		in.setProperty("ICA_ADMIN_ISSUER", cert.getICAIssuerDNString() );
		in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", cert.getICASerialNumber() );
		in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER_0", cert.getICASerialNumber().toLowerCase());
		
		IcaConnection icaConn = null;
		long ret=0;
		try {
			String[] raUrls = (String[])raServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(raUrls);
			ret = icaConn.request(in, out);
			result.setReturnCode(ret);
			if (ret == 0) {
				result.setAdminId(out.getProperty("ADMIN_ID"));
				result.setAdminCertSerialNumber(out.getProperty("ADMIN_CERT_SERIALNUMBER"));
				result.setAdminStatus(out.getProperty("ADMIN_STATUS"));
				result.setAdminSecurity(out.getProperty("ADMIN_SECURITY"));
				result.setAdminCert(out.getProperty("ADMIN_CERT"));
				result.setAdminName(out.getProperty("ADMIN_NAME"));
				result.setAdminEmail(out.getProperty("ADMIN_EMAIL"));
				result.setAdminFieldName(out.getProperty("ADMIN_FIELD_NAME"));
				result.setAdminFieldValue(out.getProperty("ADMIN_FIELD_VALUE"));
				result.setAccountId(out.getProperty("ACCOUNT_ID"));
				result.setAccountHash(out.getProperty("ACCOUNT_HASH"));
				result.setParentHash(out.getProperty("PARENT_HASH"));
				result.setAccountOrganization(out.getProperty("ACCOUNT_ORGANIZATION"));
				result.setAccountOrgUnit(out.getProperty("ACCOUNT_ORGUNIT"));
				result.setAccountMinAdmin(out.getProperty("ACCOUNT_MIN_ADMIN"));
				result.setAccountCertDeliver(out.getProperty("ACCOUNT_CERT_DELIVER"));
				result.setAccountType(out.getProperty("ACCOUNT_TYPE"));
				result.setAccountServiceEndDate(out.getProperty("ACCOUNT_SERVICE_END_DATE"));
				result.setAccountServiceUrl(out.getProperty("ACCOUNT_SERVICE_URL"));
				result.setAccountStatus(out.getProperty("ACCOUNT_STATUS"));
				result.setFeaturePasscode(out.getProperty("FEATURE_PASSCODE"));
				result.setFeatureKMC(out.getProperty("FEATURE_KMC"));
				result.setFeatureAutoAdmin(out.getProperty("FEATURE_AUTO_ADMIN"));
				// The SQL paging keys come back in the same flat response and are stored as
				// strings.
				result.setSqlRecordsIndex(out.getProperty("SQL_RECORDS_INDEX"));
				result.setSqlRecordsCount(out.getProperty("SQL_RECORDS_COUNT"));
			}
		} catch (IOException e) {
			result.setReturnCode(1L);
		} finally {
			if(icaConn!=null) icaConn.close();
		}
		log.debug(result.getMessage());
		return result;
	}
	
	/**
	 * certId must be positive. certReqOverrideValidity is sent only when positive, so 0 or less
	 * sends no override: (5, 0) sends just CERT_ID=5. The admin keys and the exchange itself are
	 * handled by raAdminOperation.
	 */
	public AdminOperationResult raAdminApprove(X509Certificate cert, int certId, int certReqOverrideValidity) throws IcaUnavailable{
		if(certId<=0) {
			AdminOperationResult result = new AdminOperationResult();
			result.setReturnCode("A002");
			result.setExtMessage("参数不正确:CERT_ID");
			return result;
		}
		Properties properties = new Properties();
		properties.setProperty("CERT_ID", String.valueOf(certId));
		if(certReqOverrideValidity>0){
			properties.setProperty("CERT_REQ_OVERRIDE_VALIDITY", String.valueOf(certReqOverrideValidity));
		}
		return raAdminOperation(cert, "AdminApprove", properties);
	}
	
	/**
	 * Same positivity rule as raAdminApprove, with CERT_ID as the only operation key.
	 */
	public AdminOperationResult raAdminReject(X509Certificate cert, int certId) throws IcaUnavailable{
		if(certId<=0) {
			AdminOperationResult result = new AdminOperationResult();
			result.setReturnCode("A002");
			result.setExtMessage("参数不正确:CERT_ID");
			return result;
		}
		Properties properties = new Properties();
		properties.setProperty("CERT_ID", String.valueOf(certId));
		return raAdminOperation(cert, "AdminReject", properties);
	}

	/**
	 * Serial and reason are only checked for null, so empty strings pass through. The serial is
	 * sent exactly as given.
	 */
	public AdminOperationResult raAdminRevoke(X509Certificate cert, String serialNumber, String certRevokeReason) throws IcaUnavailable{
		if(serialNumber==null) {
			AdminOperationResult result = new AdminOperationResult();
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return result;
		}
		if(certRevokeReason==null) {
			AdminOperationResult result = new AdminOperationResult();
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:CERT_REVOKE_REASON");
			return result;
		}
		Properties properties = new Properties();
		properties.setProperty("CERT_SERIALNUMBER", serialNumber );
		properties.setProperty("CERT_REVOKE_REASON", certRevokeReason);
		return raAdminOperation(cert, "AdminRevoke", properties);
	}
	
	/**
	 * Unlike revoke and resume, this method passes the serial through
	 * CertUtils.getICAValidSerialNumber before sending it.
	 */
	public AdminOperationResult raAdminSuspend(X509Certificate cert, String serialNumber) throws IcaUnavailable{
		if(serialNumber==null) {
			AdminOperationResult result = new AdminOperationResult();
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return result;
		}
		Properties properties = new Properties();
		properties.setProperty("CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(serialNumber) );
		return raAdminOperation(cert, "AdminSuspend", properties);
	}
	
	/**
	 * The serial is sent as given, after a null check only.
	 */
	public AdminOperationResult raAdminResume(X509Certificate cert, String serialNumber) throws IcaUnavailable{
		if(serialNumber==null) {
			AdminOperationResult result = new AdminOperationResult();
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return result;
		}
		Properties properties = new Properties();
		properties.setProperty("CERT_SERIALNUMBER", serialNumber );
		return raAdminOperation(cert, "AdminResume", properties);
	}
	
	/**
	 * This is the shared path for single-step admin operations. It checks cert, operation and the
	 * property set for null, adds the administrator identity, merges the caller's keys and reports
	 * only the return code. The response map is never read.
	 */
	public AdminOperationResult raAdminOperation(X509Certificate cert, String operation, Properties properties) throws IcaUnavailable{
		AdminOperationResult result = new AdminOperationResult();
		
		if(cert==null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:ICA_ADMIN_CERT");
			return result;
		}
		if(operation==null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:OPERATION");
			return result;
		}
		if(properties==null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少参数集合");
			return result;
		}
		
		// parameters
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", operation );
		in.setProperty("ICA_ADMIN_SUBJECT", cert.getICASubjectDNString());
		in.setProperty("ICA_ADMIN_ISSUER", cert.getICAIssuerDNString());
		in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", cert.getICASerialNumber());
		in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER_0", cert.getICASerialNumber().toLowerCase());

		// Caller keys are copied after the fixed ones, so a caller key such as OPERATION or
		// ICA_ADMIN_SUBJECT replaces the value set above. The loop takes one name from
		// propertyNames() per counted entry.
		Enumeration names = properties.propertyNames();
		for(int i=0;i<properties.size();i++){
			String name = (String)names.nextElement();
			String value = properties.getProperty(name);
			in.setProperty(name, value);
		}
		
		IcaConnection icaConn = null;
		long ret=0;
		try {
			String[] raUrls = (String[])raServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(raUrls);
			ret = icaConn.request(in, out);
			result.setReturnCode(ret);
		} catch (IOException e) {
			result.setReturnCode(1L);
		} finally {
			if(icaConn!=null) icaConn.close();
		}
		log.debug(result.getMessage());
		return result;
	}
	/**
	 * Fetches one certificate by account, admin, user and certificate id, all of which must be
	 * positive, using the named SQL template. It asks for all records from index 0. On code 0 it
	 * copies the SQL statistics, and when SQL_RECORDS_COUNT is above zero it reads the certificate
	 * from the same flat response and sets the total to 1, even if the count is larger.
	 */
	public QueryResult raQueryCert(int accountId, int adminId, int userId, int certId, String sqlTemplateFileName) throws IcaUnavailable{
		QueryResult queryResult = new QueryResult();

		if(accountId<=0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("参数不正确:ACCOUNT_ID");
			return queryResult;
		}
		if(adminId<=0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("参数不正确:ADMIN_ID");
			return queryResult;
		}
		if(userId<=0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("参数不正确:USER_ID");
			return queryResult;
		}
		if(certId<=0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("参数不正确:CERT_ID");
			return queryResult;
		}
		if(sqlTemplateFileName==null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:SQL_TEMPLATE_FILENAME");
			return queryResult;
		}
		
		// parameters
		Properties in = new Properties();
		Properties out = new Properties();
		
		in.setProperty("OPERATION", "Query");
		in.setProperty("ACCOUNT_ID", String.valueOf(accountId));
		in.setProperty("ADMIN_ID", String.valueOf(adminId));
		in.setProperty("USER_ID", String.valueOf(userId));
		in.setProperty("CERT_ID", String.valueOf(certId));
		in.setProperty("SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		in.setProperty("SQL_RECORDS_INDEX", "0");
		in.setProperty("SQL_RECORDS_ALL", "YES");
		
		IcaConnection icaConn = null;
		long ret=0;
		try {
			String[] raUrls = (String[])raServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(raUrls);
			ret = icaConn.request(in, out);
			queryResult.setReturnCode(ret);
			if (ret == 0) {
				this.setSqlResultCharacter(out, queryResult);
				String sqlRecordsCount = out.getProperty("SQL_RECORDS_COUNT");
				// The count is parsed with Integer.valueOf, so a non-numeric value throws
				// NumberFormatException, which the IOException handler does not catch. A missing
				// count or 0 leaves the result without a certificate.
				if(sqlRecordsCount!=null && Integer.valueOf(sqlRecordsCount)>0) {
					queryResult.setResult(getCertInfo(out));
					queryResult.setTotal(1);
				}
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1L);
		} finally {
			if(icaConn!=null) icaConn.close();
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}
	
	/**
	 * Fetches one page of certificates for the account and admin, adding any non-blank userInfo
	 * fields to the query. The three tag arguments must be non-null and are forwarded unchanged.
	 * Rows, total and SQL statistics come back through separate outputs of a four-argument
	 * request.
	 */
	public QueryResult raQueryCerts(int accountId, int adminId, UserInfo userInfo, int pageIndex, int pageSize, String sqlTemplateFileName, String nextResultTag, String totalTag) throws IcaUnavailable{
		QueryResult queryResult = new QueryResult();
		if(accountId<=0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("参数不正确:ACCOUNT_ID");
			return queryResult;
		}
		if(adminId<=0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("参数不正确:ADMIN_ID");
			return queryResult;
		}
		if(sqlTemplateFileName==null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:SQL_TEMPLATE_FILENAME");
			return queryResult;
		}
		if(nextResultTag==null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:NEXT_RESULT_TAG");
			return queryResult;
		}
		if(totalTag==null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:USER_TOTAL");
			return queryResult;
		}
		// parameters
		Properties in = new Properties();
		Vector out = new Vector();
		
		in.setProperty("ACCOUNT_ID", String.valueOf(accountId));
		in.setProperty("ADMIN_ID", String.valueOf(adminId));
		in.setProperty("NEXT_RESULT_TAG", nextResultTag);
		in.setProperty("TOTAL_TAG", totalTag);
		
		
		// A page index of 0 or less becomes page 1. The offset is (pageIndex-1)*pageSize, so page
		// 3 with size 20 starts at record 40 and asks for 20 records. pageSize is not checked, and
		// the int product wraps on overflow.
		if(pageIndex<=0) pageIndex = 1;
		int recordsIndex = (pageIndex-1)*pageSize;
		// put is used here instead of setProperty; for String values the map ends up the same.
		in.put("SQL_CONTINUE","YES");
		in.put("SQL_RECORDS_INDEX", String.valueOf(recordsIndex));
		in.put("SQL_WANTTOGET_RECORDS", String.valueOf(pageSize));
		
		// The template is already known to be non-null, so this only drops an empty name.
		this.ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		// User fields are merged after ACCOUNT_ID, so a non-blank account id in userInfo replaces
		// the accountId argument. userInfo must be non-null because its getters are called
		// directly.
		this.addUserInfoToProperties(userInfo, in);
		// OPERATION is set last, so no user field can change it.
		in.setProperty("OPERATION", "Query");
		IcaConnection icaConn = null;
		long ret=0;
		try {
			String[] raUrls = (String[])raServices.toArray(new String[1]);
			icaConn = IcaManager.getConnection(raUrls);

			PipeInteger total = new PipeInteger();
			Properties sqlOut = new Properties();
			// Each result row arrives as one Properties element of out, the overall match count
			// goes into total, and the SQL statistics go into sqlOut.
			ret = icaConn.request(in, out, total, sqlOut);
			queryResult.setReturnCode(ret);
			if (ret == 0) {
				this.setSqlResultCharacter(sqlOut, queryResult);
				
				Vector certs = new Vector();
				// Rows are converted one by one with getCertInfo in the order of out, so the
				// OVERDUE adjustment applies to each row.
				for(int i=0;i<out.size();i++){
					Properties result = (Properties)out.elementAt(i);
					CertInfo certInfo = getCertInfo(result);
					certs.add(certInfo);
				}
				queryResult.setPageSize(pageSize);
				// The total is the full match count reported by the service, not the number of
				// rows on this page.
				queryResult.setTotal(total.getValue());
				log.debug("满足条件的记录一共有["+total.getValue()+"]条");
				queryResult.setResults(certs);
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1L);
		} finally {
			if (icaConn != null) icaConn.close();
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}
	
	/**
	 * Copies the user's fields under the service's key names, skipping each null or empty value.
	 * The serial is normalized through CertUtils before the blank check. getCertInfo reads back
	 * the same key spellings, including USER_ADDTIONAL_FIELD, so renaming a key on only one side
	 * breaks the round trip.
	 */
	private void addUserInfoToProperties(UserInfo userInfo, Properties out){
		this.ifNotNullThenAdd(out, "USER_ID", userInfo.getUserIdString());
		this.ifNotNullThenAdd(out, "ACCOUNT_ID", userInfo.getAccountIdString());
		this.ifNotNullThenAdd(out, "USER_ID_RANDOM", userInfo.getUserIdRandom());
		this.ifNotNullThenAdd(out, "USER_NAME", userInfo.getUserName());
		this.ifNotNullThenAdd(out, "USER_SURNAME", userInfo.getUserSurName());
		this.ifNotNullThenAdd(out, "CERT_SERIALNUMBER", CertUtils.getICAValidSerialNumber(userInfo.getUserSerialNumber()));
		this.ifNotNullThenAdd(out, "USER_EMAIL", userInfo.getUserEmail());
		this.ifNotNullThenAdd(out, "USER_ORGANIZATION", userInfo.getUserOrganization());
		this.ifNotNullThenAdd(out, "USER_ORGUNIT", userInfo.getUserOrgUnit());
		this.ifNotNullThenAdd(out, "USER_COUNTRY", userInfo.getUserCountry());
		this.ifNotNullThenAdd(out, "USER_STATE", userInfo.getUserState());
		this.ifNotNullThenAdd(out, "USER_LOCALITY", userInfo.getUserLocality());
		this.ifNotNullThenAdd(out, "USER_STREET", userInfo.getUserStreet());
		this.ifNotNullThenAdd(out, "USER_DNS", userInfo.getUserDns());
		this.ifNotNullThenAdd(out, "USER_IP", userInfo.getUserIp());
		this.ifNotNullThenAdd(out, "USER_TITLE", userInfo.getUserTitle());
		this.ifNotNullThenAdd(out, "USER_DESCRIPTION", userInfo.getUserDescription());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1", userInfo.getUserAdditionalField1());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2", userInfo.getUserAdditionalField2());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3", userInfo.getUserAdditionalField3());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4", userInfo.getUserAdditionalField4());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5", userInfo.getUserAdditionalField5());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6", userInfo.getUserAdditionalField6());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7", userInfo.getUserAdditionalField7());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8", userInfo.getUserAdditionalField8());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9", userInfo.getUserAdditionalField9());
		this.ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10", userInfo.getUserAdditionalField10());
		this.ifNotNullThenAdd(out, "CERT_STATUS", userInfo.getCertStatus());
		this.ifNotNullThenAdd(out, "CERT_NOTBEFORE", userInfo.getCertNotBefore());
		this.ifNotNullThenAdd(out, "CERT_NOTAFTER", userInfo.getCertNotAfter());
		this.ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY", userInfo.getCertReqOverrideValidity());
		this.ifNotNullThenAdd(out, "CERT_REQ_BUF", userInfo.getCertReqBuffer());
		this.ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE", userInfo.getCertReqChallenge());
		this.ifNotNullThenAdd(out, "CERT_REQ_COMMENT", userInfo.getCertReqComment());
	}
	
	/**
	 * Copies the three SQL statistics keys into any SqlResult; absent keys become null. The single
	 * query passes its flat response here, and the paged query passes its separate sqlOut map.
	 */
	private void setSqlResultCharacter(Properties sqlIn, SqlResult out){
		out.setSqlRecordsCount(sqlIn.getProperty("SQL_RECORDS_COUNT"));
		out.setSqlRecordsIndex(sqlIn.getProperty("SQL_RECORDS_INDEX"));
		out.setSqlScriptRuntime(sqlIn.getProperty("SQL_SCRIPT_RUNTIME"));
	}
	
	/**
	 * Builds a CertInfo from one response row. Where two key names exist, the short one wins:
	 * getProperty(short, default) returns the value under NAME, EMAIL or STATUS when present, and
	 * otherwise keeps the value read from the longer key. For example, USER_NAME="a" with NAME="b"
	 * gives "b".
	 */
	private CertInfo getCertInfo(Properties in){
		CertInfo certInfo = new CertInfo();
		// USER
		certInfo.setUserStrId(in.getProperty("USER_ID"));
		certInfo.setAccountStrId(in.getProperty("ACCOUNT_ID"));
		certInfo.setUserIdRandom(in.getProperty("USER_ID_RANDOM"));
		certInfo.setUserName(in.getProperty("USER_NAME"));
		certInfo.setUserName(in.getProperty("NAME", certInfo.getUserName()));
		certInfo.setUserSurName(in.getProperty("USER_SURNAME"));
		certInfo.setUserSerialNumber(in.getProperty("USER_SERIALNUMBER"));
		certInfo.setUserEmail(in.getProperty("USER_EMAIL"));
		certInfo.setUserEmail(in.getProperty("EMAIL", certInfo.getUserEmail()));
		certInfo.setUserOrganization(in.getProperty("USER_ORGANIZATION"));
		certInfo.setUserOrgUnit(in.getProperty("USER_ORGUNIT"));
		certInfo.setUserCountry(in.getProperty("USER_COUNTRY"));
		certInfo.setUserState(in.getProperty("USER_STATE"));
		certInfo.setUserLocality(in.getProperty("USER_LOCALITY"));
		certInfo.setUserStreet(in.getProperty("USER_STREET"));
		certInfo.setUserDns(in.getProperty("USER_DNS"));
		certInfo.setUserIp(in.getProperty("USER_IP"));
		certInfo.setUserTitle(in.getProperty("USER_TITLE"));
		certInfo.setUserDescription(in.getProperty("USER_DESCRIPTION"));
		certInfo.setUserAdditionalField1(in.getProperty("USER_ADDTIONAL_FIELD1"));
		certInfo.setUserAdditionalField2(in.getProperty("USER_ADDTIONAL_FIELD2"));
		certInfo.setUserAdditionalField3(in.getProperty("USER_ADDTIONAL_FIELD3"));
		certInfo.setUserAdditionalField4(in.getProperty("USER_ADDTIONAL_FIELD4"));
		certInfo.setUserAdditionalField5(in.getProperty("USER_ADDTIONAL_FIELD5"));
		certInfo.setUserAdditionalField6(in.getProperty("USER_ADDTIONAL_FIELD6"));
		certInfo.setUserAdditionalField7(in.getProperty("USER_ADDTIONAL_FIELD7"));
		certInfo.setUserAdditionalField8(in.getProperty("USER_ADDTIONAL_FIELD8"));
		certInfo.setUserAdditionalField9(in.getProperty("USER_ADDTIONAL_FIELD9"));
		certInfo.setUserAdditionalField10(in.getProperty("USER_ADDTIONAL_FIELD10"));
		// CERT
		certInfo.setCertStrId(in.getProperty("CERT_ID"));
		certInfo.setCertIdRandom(in.getProperty("CERT_ID_RANDOM"));
		certInfo.setCertStatus(in.getProperty("CERT_STATUS"));
		// STATUS must be resolved before the validity check below, because that check looks at the
		// final status.
		certInfo.setCertStatus(in.getProperty("STATUS", certInfo.getCertStatus()));
		certInfo.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
		certInfo.setCertReqTransid(in.getProperty("CERT_REQ_TRANSID"));
		certInfo.setCertReqNonce(in.getProperty("CERT_REQ_NONCE"));
		certInfo.setCertReqBufType(in.getProperty("CERT_REQ_BUF_TYPE"));
		certInfo.setCertReqChallenge(in.getProperty("CERT_REQ_CHALLENGE"));
		certInfo.setCertReqComment(in.getProperty("CERT_REQ_COMMENT"));
		certInfo.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
		certInfo.setCertRejectDate(in.getProperty("CERT_REJECT_DATE"));
		certInfo.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
		certInfo.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
		certInfo.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
		certInfo.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
		certInfo.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
		// a valid certificate outside its validity period is reported as overdue
		Date notBefore = certInfo.getCertNotBeforeDate();
		Date notAfter = certInfo.getCertNotAfterDate();
		if(notBefore!=null && notAfter!=null ){
			Date now = new Date();
			if(now.before(notBefore) || now.after(notAfter) ){
				if( "VALID".equals(certInfo.getCertStatus()) ){
					certInfo.setCertStatus("OVERDUE");
				}
			}
		}
		certInfo.setCertIssuerHashMd5(in.getProperty("CERT_ISSUER_HASH_MD5"));
		certInfo.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
		certInfo.setCertSubjectHashMd5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
		certInfo.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
		certInfo.setCertSuspendDate(in.getProperty("CERT_SUSPEND_DATE"));
		certInfo.setCertRevokeDate(in.getProperty("CERT_REVOKE_DATE"));
		certInfo.setCertRevokeReason(in.getProperty("CERT_REVOKE_REASON"));
		certInfo.setCertRenewalDate(in.getProperty("CERT_RENEWAL_DATE"));
		certInfo.setCertRenewalPrevStrId(in.getProperty("CERT_RENEWAL_PREV_ID"));
		certInfo.setCertRenewalNextId(in.getProperty("CERT_RENEWAL_NEXT_ID"));
		certInfo.setCertReqOverrideValidity(in.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
		certInfo.setCertReqBuffer(in.getProperty("CERT_REQ_BUF"));
		certInfo.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		certInfo.setCertPin(in.getProperty("CERT_PIN"));
		certInfo.setCertType(in.getProperty("CERT_TYPE"));
		certInfo.setCertDeliverMode(in.getProperty("CERT_DELIVER_MODE"));
		certInfo.setCertApproveAdmin1(in.getProperty("CERT_APPROVE_ADMIN1"));
		certInfo.setCertApproveAdmin2(in.getProperty("CERT_APPROVE_ADMIN2"));
		
		certInfo.setCertRenewEmailDeliver(in.getProperty("CERT_RENEWEMAIL_DELIVER"));
		
		certInfo.setCertReqPublicKey(in.getProperty("CERT_REQ_PUBLICKEY"));
		certInfo.setCertReqPublicKeyHashMd5(in.getProperty("CERT_REQ_PUBLICKEY_HASH_MD5"));
		
		return certInfo;
	}
	/**
	 * Copies the issued certificate's fields from a successful AdminEnrollUser response into the
	 * enroll result; missing keys become null.
	 */
	private void setPickupResultCharacter(Properties in, AdminEnrollResult pickupResult){
		pickupResult.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
		pickupResult.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
		pickupResult.setCertIssuerHashMD5(in.getProperty("CERT_ISSUER_HASH_MD5"));
		pickupResult.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
		pickupResult.setCertSubjectHashMD5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
		pickupResult.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
		pickupResult.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
		pickupResult.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
		pickupResult.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
		pickupResult.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		pickupResult.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
		pickupResult.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
	}
}
