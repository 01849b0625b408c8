/*
 * Client-side view of one stored certificate: read its fields and validity, count the days left,
 * change its password, sign messages and export the container.
 */
package com.obrenor.android;

import java.util.Date;

public interface CertClient {

	public String getCertSerialNumber();

	public int certExpireRemind();

	public int resetPassword(String oldPwd, String newPwd);

	public String getCertSubject();

	public String getCertIssue();

	public Date getCertBeginTime();

	public Date getCertEndTime();

	public String signMessage(String oraMessage,String certProtectPwd);

	public String getCertBufP12();


}
