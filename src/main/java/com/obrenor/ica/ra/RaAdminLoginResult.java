/*
 * Result of an administrator login. It extends OperationResult with administrator, account,
 * feature and record-paging fields. Almost all of them are stored as strings and exposed through
 * plain getters and setters. Only the two ids differ: adminId and accountId are ints that can be
 * set from an int or from decimal text. Each also has a String getter that reports 0 as null, so 0
 * serves as the not-set marker.
 */
package com.obrenor.ica.ra;

import com.obrenor.raapi.result.OperationResult;

/**
 * 管理员登录后返回结果，成员说明参考《USBKey格式》中"登录后返回"表格
 * 
 * 
 */
public class RaAdminLoginResult extends OperationResult {
	/**
	 * Stays 0 until a setter runs, and getAdminIdString reads 0 as not set.
	 */
	private int adminId;
	private String adminCertSerialNumber;
	private String adminStatus;
	private String adminSecurity;
	private String adminCert;
	private String adminName;
	private String adminEmail;
	private String adminFieldName;
	private String adminFieldValue;
	/**
	 * Follows the same 0-as-unset convention as adminId, and getAccountIdString reads it that way.
	 */
	private int accountId;
	private String accountHash;
	private String parentHash;
	private String accountOrganization;
	private String accountOrgUnit;
	private String accountMinAdmin;
	private String accountCertDeliver;
	private String accountType;
	private String accountServiceEndDate;
	private String accountServiceUrl;
	private String accountStatus;
	private String featurePasscode;
	private String featureKMC;
	private String featureAutoAdmin;
	/**
	 * Kept as raw text, and unlike the ids these paging values are never parsed. Any string,
	 * including null, is stored exactly as given.
	 */
	private String sqlRecordsIndex;
	private String sqlRecordsCount;

	public int getAdminId() {
		return adminId;
	}

	/**
	 * 以字符串形式返回adminId，未设置（为0）时返回null
	 */
	public String getAdminIdString() {
		// An unset id and an id explicitly set to 0 both return null. Any other value returns its
		// decimal text, so -3 returns "-3" and 57 returns "57".
		if (this.adminId == 0) {
			return null;
		} else {
			return String.valueOf(this.adminId);
		}
	}

	/**
	 * Passing 0 puts the id back into the not-set state that getAdminIdString reports as null.
	 */
	public void setAdminId(int adminId) {
		this.adminId = adminId;
	}

	/**
	 * Overload for an id that arrives as text. The int overload stores its argument without any
	 * check.
	 */
	public void setAdminId(String adminId) {
		// Integer.parseInt accepts only an optional sign followed by decimal digits. "42" stores
		// 42, while null, "", " 42", "4.2" or a value beyond the int range throws
		// NumberFormatException, and the previous id stays unchanged.
		this.adminId = Integer.parseInt(adminId);
	}

	public String getAdminCertSerialNumber() {
		return adminCertSerialNumber;
	}

	public void setAdminCertSerialNumber(String adminCertSerialNumber) {
		this.adminCertSerialNumber = adminCertSerialNumber;
	}

	public String getAdminStatus() {
		return adminStatus;
	}

	public void setAdminStatus(String adminStatus) {
		this.adminStatus = adminStatus;
	}

	public String getAdminSecurity() {
		return adminSecurity;
	}

	public void setAdminSecurity(String adminSecurity) {
		this.adminSecurity = adminSecurity;
	}

	public String getAdminCert() {
		return adminCert;
	}

	public void setAdminCert(String adminCert) {
		this.adminCert = adminCert;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public String getAdminFieldName() {
		return adminFieldName;
	}

	public void setAdminFieldName(String adminFieldName) {
		this.adminFieldName = adminFieldName;
	}

	public String getAdminFieldValue() {
		return adminFieldValue;
	}

	public void setAdminFieldValue(String adminFieldValue) {
		this.adminFieldValue = adminFieldValue;
	}

	public int getAccountId() {
		return accountId;
	}

	/**
	 * 以字符串形式返回accountId，未设置（为0）时返回null
	 */
	public String getAccountIdString() {
		// Mirrors getAdminIdString: an accountId of 0 gives null, and an accountId of 1024 gives
		// "1024".
		if (this.accountId == 0) {
			return null;
		} else {
			return String.valueOf(this.accountId);
		}
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setAccountId(String accountId) {
		// Follows the same parsing rules as setAdminId(String). "+7" stores 7, while non-numeric
		// or out-of-range text throws before the field changes.
		this.accountId = Integer.parseInt(accountId);
	}

	public String getAccountHash() {
		return accountHash;
	}

	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}

	public String getParentHash() {
		return parentHash;
	}

	public void setParentHash(String parentHash) {
		this.parentHash = parentHash;
	}

	public String getAccountOrganization() {
		return accountOrganization;
	}

	public void setAccountOrganization(String accountOrganization) {
		this.accountOrganization = accountOrganization;
	}

	public String getAccountOrgUnit() {
		return accountOrgUnit;
	}

	public void setAccountOrgUnit(String accountOrgUnit) {
		this.accountOrgUnit = accountOrgUnit;
	}

	public String getAccountMinAdmin() {
		return accountMinAdmin;
	}

	public void setAccountMinAdmin(String accountMinAdmin) {
		this.accountMinAdmin = accountMinAdmin;
	}

	public String getAccountCertDeliver() {
		return accountCertDeliver;
	}

	public void setAccountCertDeliver(String accountCertDeliver) {
		this.accountCertDeliver = accountCertDeliver;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountServiceEndDate() {
		return accountServiceEndDate;
	}

	public void setAccountServiceEndDate(String accountServiceEndDate) {
		this.accountServiceEndDate = accountServiceEndDate;
	}

	public String getAccountServiceUrl() {
		return accountServiceUrl;
	}

	public void setAccountServiceUrl(String accountServiceUrl) {
		this.accountServiceUrl = accountServiceUrl;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getFeaturePasscode() {
		return featurePasscode;
	}

	public void setFeaturePasscode(String featurePasscode) {
		this.featurePasscode = featurePasscode;
	}

	public String getFeatureKMC() {
		return featureKMC;
	}

	public void setFeatureKMC(String featureKMC) {
		this.featureKMC = featureKMC;
	}

	public String getFeatureAutoAdmin() {
		return featureAutoAdmin;
	}

	public void setFeatureAutoAdmin(String featureAutoAdmin) {
		this.featureAutoAdmin = featureAutoAdmin;
	}


	public String getSqlRecordsIndex() {
		return sqlRecordsIndex;
	}

	public void setSqlRecordsIndex(String sqlRecordsIndex) {
		this.sqlRecordsIndex = sqlRecordsIndex;
	}

	public String getSqlRecordsCount() {
		return sqlRecordsCount;
	}

	public void setSqlRecordsCount(String sqlRecordsCount) {
		this.sqlRecordsCount = sqlRecordsCount;
	}

}
