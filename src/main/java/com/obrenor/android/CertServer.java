/*
 * Server-side operations against a registration authority: enrolling, picking up, generating and
 * renewing certificates, verifying signatures and querying certificate status.
 */
package com.obrenor.android;

import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.QueryResult;

public interface CertServer {

	public OperationResult enrollCert(String userName, String userSurname,String emailString,String pass) throws RaServiceUnavailable;

	/**
	 * The argument order here differs from the order RaCertManager.pickupCert expects in the
	 * implementation.
	 */
	public String pickupCert(String userName,String certProtectPwd,String pin);
	
	public String downloadCert(String userName, String userSurname,String emailString,String pass,String validTime) throws RaServiceUnavailable;
	
	public String renewCert(String certBufP12,String userName,String certProtectPwd);

	public String verifyMessage(String certBufP12,String oraMessage,String signedMessage,String certProtectPwd);
	
	public String getCertStatus(String certSerialNumber);
	
	public String getEnrollStatus(String userName,String queryBeginTime,String queryEndTime);

	/**
	 * Overload that takes a caller-filled UserInfo instead of separate fields.
	 */
	public String downloadCert(UserInfo userInfo) throws RaServiceUnavailable;

	/**
	 * Returns the raw QueryResult rather than the status string that getCertStatus gives.
	 */
	public QueryResult getCertStatusBySerialNumber(String certSerialNumber)throws RaServiceUnavailable;


}
