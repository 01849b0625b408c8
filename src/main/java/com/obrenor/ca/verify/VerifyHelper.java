/*
 * Checks a login by one of two routes chosen from the plain text. Text beginning with "CN=" is a
 * gateway login: the Base64 SHA-1 digest of the text plus a fixed suffix must equal the supplied
 * value, with an extra HTTPS check when the text carries "GIP=". Any other text has its signature
 * verified by SVM, and the returned signing certificate is checked by CVM. Both routes then take
 * the CN value, either parsed from the text or read from the certificate subject. The
 * five-argument loginVerify can then look that CN up through AccountHelper and return the matching
 * account strings, with failures raised as VerifyException tagged loginVerify1 to loginVerify9.
 */
package com.obrenor.ca.verify;

import com.obrenor.ca.Exception.AccountException;
import com.obrenor.ca.Exception.VerifyException;
import com.obrenor.ca.account.AccountHelper;
import com.obrenor.ca.info.AppAccountInfo;
import com.obrenor.ca.util.HttpsClient;
import com.obrenor.cert.Names;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cvm.CVM;
import com.obrenor.cvm.CertificateStatus;
import com.obrenor.svm.SVM;
import com.obrenor.util.CertUtils;
import com.obrenor.util.RegexUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Has no fields; each method works only from its arguments and locals.
 */
public class VerifyHelper {

	/**
	 * 登录验证接口 <p>
	 * 原文以"CN="开头时按网关方式验证（校验网关摘要，原文含GIP时再经HTTPS校验），
	 * 否则验证登录签名和签名证书。
	 * 
	 * @param appid String 业务系统的ID（此方法中未使用）
	 * @param toSignStr String 登录签名源串（即原文）
	 * @param signedDataStr String 登录签名
	 * @param isSame String 为"yes"时返回CN信息
	 * @return String[] CN信息；isSame不为"yes"时返回null
	 * @throws VerifyException 1)参数为空
	 *                         2)网关验证失败
	 *                         3)登录签名或证书验证失败
	 */
	public String[] loginVerify(String appid, String toSignStr,String signedDataStr,String isSame) throws VerifyException{

		String ldapCertDN = null;
		// Starts as a one-element array holding the empty string, which the gateway route
		// overwrites with the parsed CN.
		String[] CN = { "" };
		X509Certificate signCert=null;
		System.out.println("进入示例CA接口文件");
		System.out.println("toSign:"+toSignStr);
		System.out.println("Signature:"+signedDataStr);
		List appAccount = new ArrayList();
		String[] app=null;
		// Both strings must be non-null and non-empty; otherwise control drops to the loginVerify1
		// error at the end.
		if (toSignStr != null && !"".equals(toSignStr) && signedDataStr!=null && !"".equals(signedDataStr)) {

			// The prefix alone picks the route: "CN=user01,O=dept" goes through the gateway digest
			// check, while text without that prefix is treated as signed data.
			if (toSignStr.startsWith("CN=")){
				System.out.println("通过网关方式进行系统登录!");
				try{
					//1.验证签名的有效性
					boolean verifyResult = verifyVPN(toSignStr,signedDataStr);
					if(!verifyResult){
						throw new VerifyException("网关验证失败(loginVerify2)，请重新登录或联系管理员");
					}
				}catch(VerifyException ex){
					// This catch also receives the loginVerify2 exception thrown just above, so a
					// digest mismatch reaches the caller as loginVerify3.
					throw new VerifyException("网关验证异常，请重新登录或联系管理员！(loginVerify3)");
				}

				//对于传过来的GIP头信息进行判断
				if(toSignStr.indexOf("GIP=")!=-1){
					String err=null;
					System.out.println("开始连接https**************");
					// GetGIP is called on port 4430 with the same text and digest; a null reply is
					// treated as failure.
					if((err=HttpsClient.GetGIP(4430,toSignStr,signedDataStr))==null){
						throw new VerifyException("网关验证失败，请重新登录或联系管理员(loginVerify4-1):"+err);
					}
					else if(err!="") 
						throw new VerifyException("网关验证失败，请重新登录或联系管理员(loginVerify4-2):"+err);

					System.out.println("结束连接https**************"+err);
				}

				// The CN here is parsed from the text itself, not from a certificate. isSame must
				// not be null, since equalsIgnoreCase is called on it.
				CN[0]=getLdapCertDn(toSignStr);
				if(isSame.equalsIgnoreCase("yes"))
					return CN;
				else
					return null;
			} 
			else 
			{
				// Every exception inside this block, including the VerifyException raised for a
				// bad signature or certificate status, is rewrapped as loginVerify9 with the inner
				// message appended.
				try {

					/** *****验证签名有效性*********** */
					signCert = verifySignature(toSignStr, signedDataStr);
					if (signCert == null || "".equals(signCert)) {
						throw new VerifyException("验证登录签名失败(loginVerify8)");
					}

					/** *****验证证书的有效期********** */
					int ret = verifyCertificate(signCert);
					System.out.println("ret:"+ret);
					if (ret != CertificateStatus.VALID) {
						String errorMsg="验证证书失败：";
						// A status with no case here, for instance one added to CertificateStatus
						// later, leaves only the common prefix in the message.
						switch (ret){
						case CertificateStatus.EXPIRED:
							errorMsg+="过期但没有被吊销过";
							break;
						case CertificateStatus.REVOKED:
							errorMsg+="已吊销但还没有过期";
							break;
						case CertificateStatus.UNKNOWN_ISSUER:
							errorMsg+="不是系统所支持的CA所颁发";
							break;
						case CertificateStatus.ILLEGAL_ISSUER:
							errorMsg+="非法CA所颁发证书";
							break;
						case CertificateStatus.CRL_UNAVAILABLE:
							errorMsg+="没有可供查询的CRL";
							break;
						case CertificateStatus.REVOKED_AND_EXPIRED:
							errorMsg+="过期而且被吊销";
							break;  
						case CertificateStatus.ACCOUNT_MISMATCH:
							errorMsg+="账户不匹配";
							break;  

						}
						throw new VerifyException(errorMsg);
					}

					// Replaced by a new array whose single slot is null until filled, so the CN
					// from the certificate is returned only when isSame is "yes".
					CN=new String[1];
					ldapCertDN = getLdapCertDn(signCert);
					if(!isSame.equalsIgnoreCase("yes"))
						return null;
					else
					{
						CN[0]=ldapCertDN;
					}

				} catch (Exception e) {
					throw new VerifyException("登录异常(loginVerify9):"+e.getMessage());
				}
			}
		} else {
			throw new VerifyException("参数值异常(loginVerify1)：toSign或Signature为空");
		}
		// Reached only from the signature route with isSame equal to "yes".
		return CN;
	}



	/**
	 * 登录验证接口 <p>
	 * 原文以"CN="开头时按网关方式验证（校验网关摘要，原文含GIP时再经HTTPS校验），
	 * isSame为"yes"时直接返回CN，否则按cvmpath读取LDAP配置查询帐号；
	 * 其他情况验证登录签名和签名证书，再用证书CN查询LDAP帐号。
	 * 
	 * @param appid String 业务系统的ID (如果传入了该参数，则返回与该ID相关的账号信息.可为 null)
	 * @param toSignStr String 登录签名源串（即原文）
	 * @param signedDataStr String 登录签名
	 * @param cvmpath StringBuffer 网关方式下读取LDAP配置的路径
	 * @param isSame String 网关方式下为"yes"时直接返回CN信息
	 * @return String[] 用户的LDAP应用程序账号信息，没有账号时为null
	 * @throws VerifyException 1)参数为空
	 *                         2)网关验证失败
	 *                         3)登录签名或证书验证失败
	 *                         4)LDAP帐号查询失败
	 */
	public String[] loginVerify(String appid, String toSignStr,String signedDataStr,StringBuffer cvmpath,String isSame) throws VerifyException{

		String ldapCertDN = null;
		X509Certificate signCert=null;
		System.out.println("进入示例CA接口文件");
		System.out.println("toSign:"+toSignStr);
		System.out.println("Signature:"+signedDataStr);
		// Starts as an empty list so the size check before the return still works when no LDAP
		// lookup ran, for instance when isSame is "yes" on the gateway route or accountInfo is
		// null.
		List appAccount = new ArrayList();
		String[] app=null;
		if (toSignStr != null && !"".equals(toSignStr) && signedDataStr!=null && !"".equals(signedDataStr)) {

			if (toSignStr.startsWith("CN=")){
				System.out.println("通过网关方式进行系统登录!");
				try{
					//1.验证签名的有效性
					boolean verifyResult = verifyVPN(toSignStr,signedDataStr);
					if(!verifyResult){
						throw new VerifyException("网关验证失败(loginVerify2)，请重新登录或联系管理员");
					}
				}catch(VerifyException ex){
					throw new VerifyException("网关验证异常，请重新登录或联系管理员！(loginVerify3)");
				}

				//对于传过来的GIP头信息进行判断
				if(toSignStr.indexOf("GIP=")!=-1){
					String err=null;
					System.out.println("开始连接https**************");
					if((err=HttpsClient.GetGIP(4430,toSignStr,signedDataStr))==null){
						throw new VerifyException("网关验证失败，请重新登录或联系管理员(loginVerify4-1):"+err);
					}
					else if(err!="") 
						throw new VerifyException("网关验证失败，请重新登录或联系管理员(loginVerify4-2):"+err);

					System.out.println("结束连接https**************"+err);
				}

				// On the gateway route with isSame "yes", the parsed CN is returned at once and no
				// LDAP lookup is made.
				String[] CN = { "" };
				CN[0]=getLdapCertDn(toSignStr);
				if(isSame.equalsIgnoreCase("yes"))
					return CN;
				else
				{
					//2.根据网关传入的证书信息,得到该证书的DN信息,来取该客户LDAP中的帐号信息
					ldapCertDN = getLdapCertDn(toSignStr);

					//如果通过网关的方式进行系统登录,则下面则是对LDAP帐号信息进行验证
					try {
						AccountHelper accHelper = new AccountHelper();
						AppAccountInfo accountInfo = new AppAccountInfo();

						try {
							// If reading the settings throws any of the three caught exceptions,
							// the assignment does not happen and the lookup below runs with the
							// blank defaults of a new AppAccountInfo (empty URL, port 389).
							accountInfo =accHelper.getLdapInfo(cvmpath.toString());
						} catch(SAXException ex){
						} catch (IOException e) {
						} catch (ParserConfigurationException e) {
						}

						if (accountInfo != null) {
							// A non-empty appid selects the three-argument search, which narrows
							// the accounts to that application.
							if (!"".equals(appid) && appid != null) {
								appAccount = accHelper.searchEntryStringAttr(accountInfo, ldapCertDN,appid);
							} else {
								appAccount = accHelper
								.searchEntryStringAttr(accountInfo, ldapCertDN);
							}
							// A null result fails as loginVerify5. That VerifyException is not
							// caught by the AccountException handler below, so it reaches the
							// caller unchanged.
							if (appAccount == null || "".equals(appAccount)) {
								throw new VerifyException("登录异常：LDAP获取从账号信息失败(loginVerify5)");
							}else{
								System.out.println("Authenticate Successful!");
							}
						}
					} catch (AccountException ex) {
						// Only AccountException from the lookup becomes loginVerify6.
						throw new VerifyException("登录异常：LDAP获取从账号信息失败(loginVerify6)");
					}
				}
			} 
			else 
			{
				try {

					/** *****验证签名有效性*********** */
					signCert = verifySignature(toSignStr, signedDataStr);
					if (signCert == null || "".equals(signCert)) {
						throw new VerifyException("验证登录签名失败(loginVerify8)");
					}

					/** *****验证证书的有效期********** */
					int ret = verifyCertificate(signCert);
					System.out.println("ret:"+ret);
					if (ret != CertificateStatus.VALID) {
						String errorMsg="验证证书失败：";
						switch (ret){
						case CertificateStatus.EXPIRED:
							errorMsg+="过期但没有被吊销过";
							break;
						case CertificateStatus.REVOKED:
							errorMsg+="已吊销但还没有过期";
							break;
						case CertificateStatus.UNKNOWN_ISSUER:
							errorMsg+="不是系统所支持的CA所颁发";
							break;
						case CertificateStatus.ILLEGAL_ISSUER:
							errorMsg+="非法CA所颁发证书";
							break;
						case CertificateStatus.CRL_UNAVAILABLE:
							errorMsg+="没有可供查询的CRL";
							break;
						case CertificateStatus.REVOKED_AND_EXPIRED:
							errorMsg+="过期而且被吊销";
							break;  
						case CertificateStatus.ACCOUNT_MISMATCH:
							errorMsg+="账户不匹配";
							break;  

						}
						throw new VerifyException(errorMsg);
					}

					// On this route the LDAP settings are read with an empty path rather than
					// cvmpath.
					try {
						ldapCertDN = getLdapCertDn(signCert);

						//如果通过切换的方式进行系统登录,则下面则是对LDAP帐号信息进行验证
						AccountHelper accHelper = new AccountHelper();
						AppAccountInfo accountInfo = new AppAccountInfo();
						accountInfo =accHelper.getLdapInfo("");

						if (accountInfo != null) {
							if (!"".equals(appid) && appid != null) {
								appAccount = accHelper.searchEntryStringAttr(accountInfo, ldapCertDN,appid);
							} else {
								appAccount = accHelper
								.searchEntryStringAttr(accountInfo, ldapCertDN);
							}
							if (appAccount == null || "".equals(appAccount)) {
								throw new VerifyException("登录异常：LDAP获取从账号信息失败(loginVerify7)");
							}
						}
					} catch (AccountException ex) {
						// An AccountException here is only printed, so the login still succeeds.
						// appAccount then stays empty and the method returns null.
						System.out.println(ex.getMessage());
					}

				} catch (Exception e) {
					// Also rewraps the loginVerify7 exception above, so the caller sees
					// loginVerify9 with loginVerify7's text appended.
					throw new VerifyException("登录异常(loginVerify9):"+e.getMessage());
				}
			}
		} else {
			throw new VerifyException("参数值异常(loginVerify1)：toSign或Signature为空");
		}
		// Turns the account list into an array. Two accounts give a two-element array, and an
		// empty list leaves app null.
		if(appAccount.size()!=0){
			app = new String[appAccount.size()];
			appAccount.toArray(app);
		}
		return app;
	}

	/**
	 * 验证登录签名
	 * 
	 * @param toSignStr
	 *            签名源串
	 * @param signedDataStr
	 *            签名值
	 * @return signCert 签名证书（签名成功）
	 * @throws VerifyException
	 */
	public static X509Certificate verifySignature(String toSignStr,
			String signedDataStr) throws VerifyException {
		X509Certificate signCert = null;
		try {
			// SVM both checks the signature and yields the signing certificate. Its two exception
			// types are turned into VerifyException that keeps the original message.
			signCert = SVM.verifySignature(toSignStr, signedDataStr);
		} catch (SignatureVerifyException e) {
			throw new VerifyException(e.getMessage());
		} catch (CryptoException e) {
			throw new VerifyException(e.getMessage());
		}

		return signCert;
	}

	/**
	 * 验证证书的有效性
	 * 
	 * @param signCert
	 *            验证签名的证书
	 * @return int 0:成功 1:验证证书失败 过期但没有被吊销过 2：验证证书失败 已吊销但还没有过期 3：验证证书失败 不是系统所支持的CA所颁发
	 *         4：验证证书失败 非法CA所颁发证书。 5：没有可供查询的CRL。
	 *         6：验证证书失败 证书过期而且被吊销。 8:证书账户不匹配。
	 */
	public static int verifyCertificate(X509Certificate signCert) {
		// signCert must not be null, because getSubjectDN is called before delegating to CVM,
		// whose status code is returned unchanged.
		String subject = signCert.getSubjectDN().toString();
		System.out.println(subject);
		return CVM.verifyCertificate(signCert);

	}

	/**
	 * 从以"CN="开头的DN中取出CN的值
	 * 
	 * @param certDN
	 * @return CN的值，没有时为空串
	 */
	public String getCertCN(String certDN) {
		// Splits on commas, then on "=", and keeps the last CN value seen: "CN=a,OU=b,CN=c" gives
		// "c". Text not starting with "CN=" gives "", a null argument throws, and a value
		// containing "=" is cut at that sign.
		String cn = "";
		System.out.println("通过网关登录!");
		String[] tmp = certDN.split(",");
		String[] tmp2 = null;
		String str = null;
		if (certDN.startsWith("CN=") && tmp != null) {
			for (int i = 0; i < tmp.length; i++) {
				str = tmp[i];
				if (str != null && !"".equals(str)) {
					tmp2 = str.split("=");
					if (tmp2 != null) {
						for (int j = 0; j < tmp2.length; j++) {
							if ("CN".equals(tmp2[j]) && j + 1 < tmp2.length) {
								cn = tmp2[j + 1];
							}
						}
					}
				}
			}
			return cn;
		} else {
			return cn;
		}

	}
	/**
	 * Walks the subject names that CertUtils reads with provider "BC" and returns the last CN
	 * value found, or null when the subject has no CN or the certificate is null.
	 */
	private static String getLdapCertDn(X509Certificate signCert)
	{
		String ldapCertDN = null;
		if (signCert != null && !"".equals(signCert)) {
			Names certNames = null;
			certNames = CertUtils.getSubjectNames(signCert, "BC");
			Enumeration e = certNames.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Vector values = certNames.getItems(key);
				for (int i = 0; i < values.size(); i++) {
					if ("CN".equals(key)) {
						ldapCertDN = (String) values.elementAt(i);
					}

				}

			}
			return ldapCertDN;
		} else {
			return null;
		}
	}

	/**
	 * 验证时间有效性
	 * @param loginTime
	 * @return 当前时间与登录时间（按yyyyMMddHHmmss数字）的差值
	 */
	private static long verifyTime(String loginTime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
		Calendar date = Calendar.getInstance();
		Date currentDate = date.getTime();
		String sysDate = formatter.format(currentDate);

		DateFormat format1 = new SimpleDateFormat("HHmmss");
		Date time = new Date();
		String sysTime = format1.format(time);
		String currentTime = sysDate+sysTime;

		// Removes date and time separators, so "2024-01-02 03:04:05" style input becomes fourteen
		// digits. Any other non-digit makes Long.parseLong throw NumberFormatException.
		loginTime = RegexUtils.exceptMatchesIgnoreCase(loginTime,"-");
		loginTime = RegexUtils.exceptMatches(loginTime,":");
		loginTime = RegexUtils.exceptMatches(loginTime," ");

		long ct = Long.parseLong(currentTime);
		long lt = Long.parseLong(loginTime);
		return ct - lt;

	}

	/**
	 * 通过网关的方式进行用户验证：校验encryptMsg是否为原文加网关密钥后SHA-1摘要的Base64编码
	 * @param msg String 需要验证的登录原文
	 * @param encryptMsg String 网关传入的摘要
	 * @return 校验通过时为true
	 * @throws VerifyException
	 */
	private boolean verifyVPN(String msg,String encryptMsg)throws VerifyException{

		boolean result = false;
		try
		{
			byte toByte[] = Base64.decode(encryptMsg);

			MessageDigest alga = null;
			// Hashes the text with the fixed suffix appended, using the platform default charset
			// from getBytes, then compares the Base64 form of that digest with the supplied value
			// byte by byte.
			alga = MessageDigest.getInstance("SHA-1");
			String enMsg = msg + "<GATEWAY_SECRET>";
			alga.update(enMsg.getBytes());
			byte digesta[] = alga.digest();
			String base64Digesta = new String(Base64.encode(digesta));

			if(MessageDigest.isEqual(base64Digesta.getBytes(), encryptMsg.getBytes())){
				result = true;
			}
		}catch(Exception ex){
			String msgTemp = ex.getMessage();
		}

		return result;
	}

	/**
	 * Same parsing as getCertCN, but without the "CN=" prefix test, and it returns null when no CN
	 * pair exists: "O=x,CN=a" gives "a".
	 */
	private static String getLdapCertDn(String toSignStr) {
		String ldapCertDN = null;
		String[] tmp = toSignStr.split(",");
		String[] tmp2 = null;
		String str = null;
		if (tmp != null) {
			for (int i = 0; i < tmp.length; i++) {
				str = tmp[i];
				if (str != null && !"".equals(str)) {
					tmp2 = str.split("=");
					if (tmp2 != null) {
						for (int j = 0; j < tmp2.length; j++) {
							if ("CN".equals(tmp2[j]) && j + 1 < tmp2.length) {
								ldapCertDN = tmp2[j + 1];
							}
						}
					}
				}
			}
			return ldapCertDN;
		} else {
			return ldapCertDN;
		}
	}
	/**
	 * Test
	 */
	public static void main(String[] args) throws ParserConfigurationException, IOException, SAXException, AccountException, VerifyException {
		VerifyHelper verifyhelper = new VerifyHelper();

		List appAccount = new ArrayList();
		String[] app=null;

		String ldapCertDN = "7654321";
		AccountHelper accHelper = new AccountHelper();
		AppAccountInfo accountInfo = new AppAccountInfo();
		// An empty path is passed, as in the signature route of loginVerify.
		accountInfo =accHelper.getLdapInfo("");

		String appid = "012300";
		if (accountInfo != null) {
			if (!"".equals(appid) && appid != null) {
				appAccount = accHelper.searchEntryStringAttr(accountInfo, ldapCertDN,appid);
			} else {
				appAccount = accHelper
				.searchEntryStringAttr(accountInfo, ldapCertDN);
			}
			if (appAccount == null || "".equals(appAccount)) {
				throw new VerifyException("登录异常：LDAP获取从账号信息失败(loginVerify7)");
			}
		}

		for(int i=0;i<appAccount.size();i++){
			System.out.println("account is ="+appAccount.get(i));
		}

	}

}
