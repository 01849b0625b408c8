/*
 * Reaches a registration authority through one RaCertManager, which the constructor configures.
 * Each RA method fills a UserInfo or RenewInfo, delegates the call and converts the result into a
 * String or result object. RaServiceUnavailable is rethrown by enrollCert and both downloadCert
 * overloads. Most other exceptions become null or the exception's message. Several methods return
 * either data or message text in the same String, so callers must tell them apart by content.
 * renewCert and verifyMessage also work locally on a Base64 PKCS#12 container, loading it with the
 * caller's protect password.
 */
package com.obrenor.android;

import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.cvm.CVM;
import com.obrenor.cvm.CertificateStatus;
import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RenewResult;
import com.obrenor.util.MobilePfx;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * 接口实现类
 * 
 */
public class CertServerImpl implements CertServer {
	/**
	 * Assigned once in the constructor; every RA call in this class goes through it.
	 */
	private RaCertManager raCertManager = null;

	/**
	 * 初始化raCertManager
	 * 
	 * @param raHost
	 *            服务端地址
	 * @param raPort
	 *            端口地址
	 * @param RAO
	 *            组织信息
	 * @param RAOU
	 *            组织单位信息
	 * @param adminSN
	 *            管理员序列号
	 */
	public CertServerImpl(String raHost, int raPort, String RAO, String RAOU,
			String adminSN) {
		// The manager is scoped to the given organisation and unit. The constructor then registers
		// one service endpoint built from host and port, with protocol version 3 and GBK character
		// encoding, and sets the admin certificate serial number.
		this.raCertManager = RaFactory.getRaCertManager(RAO, RAOU);
		this.raCertManager.addRaService("ica://" + raHost + ":" + raPort
				+ "/version=3&characterEncoding=GBK");
		this.raCertManager.setAdminCertSerialNumber(adminSN);
	}

	/**
	 * 证书在线申请
	 * 
	 * @param userName用户名
	 * @param userSurname组织单位名
	 * @param emailString邮箱
	 * @param certProtectPwd证书保护口令
	 * @return OperationResult
	 * @throws RaServiceUnavailable
	 */
	@Override
	public OperationResult enrollCert(String userName, String userSurname,
			String emailString, String certProtectPwd)
			throws RaServiceUnavailable {
		EnrollResult enrollResult = null;

		try {
			// generate user info[name,surname(OU),email]
			UserInfo userInfo = new UserInfo();
			// DOWNLOAD key mode, with the protect password sent as the request challenge.
			userInfo.setKeyMode("DOWNLOAD");
			userInfo.setUserName(userName);
			userInfo.setUserSurName(userSurname);
			userInfo.setUserEmail(emailString);
			userInfo.setCertReqChallenge(certProtectPwd);
			OperationResult operationResult = this.raCertManager
					.enrollCert(userInfo);
			// Any result that is not an EnrollResult leaves enrollResult null, so null is returned
			// even though the RA answered.
			if (operationResult instanceof EnrollResult) {
				enrollResult = (EnrollResult) operationResult;
			}
		} catch (RaServiceUnavailable e) {
			// Rethrown so callers can tell an unreachable service apart from other failures, which
			// are turned into null.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			enrollResult = null;
		}
		return enrollResult;
	}

	/**
	 * 证书在线领取
	 * 
	 * @param userName	                      用户名
	 * @param certProtectPwd 	证书保护口令
	 * @param pin		如果enrollCert时使用了PIN保护，此参数必须传递PIN，如果没有使用PIN保护则不需要提供
	 * @return
	 */
	@Override
	public String pickupCert(String userName, String certProtectPwd, String pin) {
		try {
			// The RA call takes pin first, then password, then user name.
			PickupResult pickupResult = this.raCertManager.pickupCert(pin,
					certProtectPwd, userName);
			// On success the Base64 P12 is returned; otherwise the RA's message text comes back in
			// the same String.
			if (pickupResult.isSuccess()) {
				return pickupResult.getCertSignBufP12();
			} else {
				return pickupResult.getBaseMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 提供证书下载
	 * 
	 * @param userName用户名
	 * @param userSurname组织单位名称
	 * @param emailString 邮箱
	 * @param certProtectPwd证书保护口令
	 * @param certReqOverrideValidity 证书有效期
	 * @return 证书的P12数据
	 */
	@Override
	public String downloadCert(String userName, String userSurname,
			String emailString, String certProtectPwd,
			String certReqOverrideValidity) throws RaServiceUnavailable {
		UserInfo userInfo = new UserInfo();
		PickupResult pickupResult = null;
		userInfo.setCertReqChallenge(certProtectPwd);
		userInfo.setUserName(userName);
		userInfo.setUserSurName(userSurname);
		userInfo.setUserEmail(emailString);
		// The validity override string is passed to the RA unchanged.
		userInfo.setCertReqOverrideValidity(certReqOverrideValidity);
		try {
			pickupResult = this.raCertManager.generatePfx(userInfo);

		} catch (RaServiceUnavailable e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return pickupResult.getCertSignBufP12();
	}

	/**
	 * 证书更新
	 * @param certBufP12证书base64码
	 * @param userName用户名
	 * @param certProtectPwd证书保护口令
	 * @return
	 */
	@Override
	public String renewCert(String certBufP12, String userName,
			String certProtectPwd) {
		// An empty password returns null before anything else runs.
		if (certProtectPwd.equalsIgnoreCase("")) {
			return null;
		}
		// Security.addProvider returns -1 and adds nothing when a provider with that name is
		// already installed, so calling this on every renewal adds no duplicates.
		Security.addProvider(new BouncyCastleProvider());
		// 用证书更新接口时保存返回的结果
		OperationResult operationResult = null;

		// 获得p12的对象
		MobilePfx mpfx = new MobilePfx();
		ByteArrayInputStream bytesos = new ByteArrayInputStream(
				Base64.decode(certBufP12));
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] certpassword = certProtectPwd.toCharArray();
			ks.load(bytesos, certpassword);
			// The loop keeps the last alias listed. With no entries the alias stays empty,
			// getCertificate gives null, and the resulting exception's message is returned.
			String aliases = "";
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				aliases = e.nextElement();
			}

			Certificate cert = ks.getCertificate(aliases);

			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());

			RenewInfo renewInfo = new RenewInfo();
			// The renewal CSR comes from the existing keystore, using SHA256WithRSA, a 2048 size
			// argument and the user name.
			String csr = mpfx.generateRenewCSR(ks, certProtectPwd,
					"SHA256WithRSA", 2048, userName);
			renewInfo.setOrigCertSerialNumber(x509cert.getICASerialNumber());
			renewInfo.setOrigCert(new String(Base64.encode(cert.getEncoded())));
			// The CSR, prefixed with LOGONDATA:, is signed with the current certificate's key by
			// the private signMessage. If signing fails, null is stored.
			renewInfo.setPkcsInformation(signMessage(certBufP12, "LOGONDATA:"
					+ csr, certProtectPwd));
			renewInfo.setCertReqBuf(csr);
			renewInfo.setCertReqChallenge(certProtectPwd);
			renewInfo.setRenewMode("APPROVE");
			operationResult = this.raCertManager.renewCert(renewInfo);

			// A RenewResult's message is returned whether or not the renewal succeeded.
			if (operationResult instanceof RenewResult) {
				RenewResult renewResult = (RenewResult) operationResult;
				if (renewResult.isSuccess()) {
					return renewResult.getMessage();
				} else {
					return renewResult.getMessage();
				}

			} else if (operationResult instanceof PickupResult) {
				// A successful PickupResult carries the new signing certificate.
				// GetCertIntoP12File combines it with the original container and password, and
				// that result is returned. A failed PickupResult falls through to null.
				PickupResult pickupResult = (PickupResult) operationResult;
				if (pickupResult.isSuccess()) {
					System.out.println(pickupResult.getMessage());
					return mpfx.GetCertIntoP12File(certBufP12,
							pickupResult.getCertSignBuf(), certProtectPwd);
				}
			}
		} catch (Exception e) {
			// Any failure, including a wrong password while loading the keystore, returns the
			// exception message in place of certificate data.
			return e.getMessage();
		}
		return null;
	}

	/**
	 * 证书状态查询
	 * 
	 * @param certSerialNumber证书序列号
	 * @return 成功时返回证书状态，失败时返回错误信息
	 */
	@Override
	public String getCertStatus(String certSerialNumber) {
		String certStatus="";
		try {
			QueryResult queryResult = this.raCertManager
					.queryCertBySerialNumber(certSerialNumber, null);
			// A status is read only when the query succeeded and produced a result. Otherwise the
			// RA's message is returned.
			if (queryResult.isSuccess() && queryResult.getResult() != null) {

				CertInfo certInfo=(CertInfo) queryResult.getResult();
				certStatus=	certInfo.getCertStatus();
			}else {
				return queryResult.getMessage();
			}
		} catch (Exception e) {

			e.printStackTrace();
			return e.getMessage();
		}
		return certStatus;
	}

	
	
	/**
	 * 证书信息查询
	 * @param userName用户名
	 * @param queryBeginTime查询开始时间
	 * @param queryEndTime查询结束时间
	 * @return 成功时返回最后一张证书的状态，无证书时返回NOENROLL，失败时返回错误信息
	 */
	@Override
	public String getEnrollStatus(String userName, String queryBeginTime,String queryEndTime) {
		UserInfo userInfo = new UserInfo();
		String certStatus="";
		try {
			userInfo.setUserName(userName);
			userInfo.setCertNotBefore(queryBeginTime);
			userInfo.setCertNotAfter(queryEndTime);
			// Query type UserCertQueryAllStates asks for certificates in every state, bounded by
			// the given begin and end times.
			QueryResult queryResult = this.raCertManager.queryCerts(userInfo,
					1, 10, "UserCertQueryAllStates", null, null);
			if (queryResult.isSuccess()) {
				if (queryResult.getResultsCount() > 0) {
					Collection certs = queryResult.getResults();

					// Each pass overwrites certStatus, so the last certificate in iteration order
					// decides the result. For example, with three certificates the third one's
					// status is returned.
					for (Iterator<CertInfo> it = certs.iterator(); it.hasNext();) {
						CertInfo certInfo = it.next();
						 certStatus=	certInfo.getCertStatus();
						 System.out.println(certStatus);
					}
				} else {
					// A successful query with zero results gives NOENROLL.
					certStatus="NOENROLL";
				}
			}else {
				return queryResult.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
		return certStatus;
	}


	
	
	
	/**
	 * 签名接口
	 * @param certBufP12证书base64码
	 * @param oraMessage原文
	 * @param certProtectPwd证书保护口令
	 * @return
	 */
	private  String signMessage(String certBufP12,String oraMessage,
			String certProtectPwd) {
		// Same checks as the client's signMessage, but the P12 arrives Base64-encoded instead of
		// being read from a file.
		if (oraMessage.equals("") || certProtectPwd.equalsIgnoreCase("")) {
			return null;
		}
		Sender sendbc = new SenderBcImpl();
		
		try {
			sendbc.initCertWithKey(Base64.decode(certBufP12),
					certProtectPwd.toCharArray());
			return new String(Base64.encode(sendbc.signMessage(oraMessage.getBytes())));
		}  catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 证书验证（原文验证）
	 * @param certBufP12证书base64码
	 * @param oraMessage原文
	 * @param signedMessage签名值
	 * @param certProtectPwd证书保护口令
	 * @return
	 */
	@Override
	public String verifyMessage(String certBufP12, String oraMessage,
			String signedMessage, String certProtectPwd) {
		String message= "OK";
		Recipient rebc = new RecipientBcImpl();
		X509Certificate x509cert = null;

		try {
			// The recipient is loaded from the caller's P12 and password. signedMessage's bytes
			// are passed as they are, not Base64-decoded.
			rebc.initCertWithKey(Base64.decode(certBufP12),certProtectPwd.toCharArray());
			x509cert = (X509Certificate) rebc.verifySignature(oraMessage.getBytes(), signedMessage.getBytes());
			// The signer certificate returned by verifySignature is checked by CVM. Only VALID
			// keeps the OK result. Known codes map to fixed text, and any other code is reported
			// with its number.
			int ret=CVM.verifyCertificate(x509cert);
			if (ret!=CertificateStatus.VALID) {
				switch (ret) {
				case CertificateStatus.EXPIRED:
					message="证书已过期。";
					break;
				case CertificateStatus.UNKNOWN_ISSUER:
					message="不支持的颁发者。请检查cvm.xml配置文件";
					break;
				case CertificateStatus.ILLEGAL_ISSUER:
					message="非法颁发者。";
					break;
				case CertificateStatus.ACCOUNT_MISMATCH:
					message="RA账户不匹配。";
					break;
				case CertificateStatus.REVOKED:
					message="证书已吊销。";
					break;
				case CertificateStatus.CRL_UNAVAILABLE:
					message="CRL不可用，未知状态。";
					break;
				case CertificateStatus.REVOKED_AND_EXPIRED:
					message="证书被吊销且已过期。";
					break;
				case CertificateStatus.CVM_INIT_ERROR:
					message="CVM初始化错误，请检查配置文件或给CVM增加支持的CA。";
					break;
				default:
					message="证书验证失败，错误码：" + ret;
					break;
				}
			}
			return message;
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is returned instead of OK, so callers must compare the result
			// against OK.
			return e.getMessage();
		}
	}

	@Override
	public String downloadCert(UserInfo userInfo) throws RaServiceUnavailable {
		PickupResult pickupResult = null;
		try {
			// Same flow as the field-based downloadCert, using the caller's UserInfo as given.
			pickupResult = this.raCertManager.generatePfx(userInfo);

		} catch (RaServiceUnavailable e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pickupResult.getCertSignBufP12();
	}

	@Override
	public QueryResult getCertStatusBySerialNumber(String certSerialNumber)
			throws RaServiceUnavailable {
		// No exception handling here, so any exception from the query reaches the caller.
		return this.raCertManager
				.queryCertBySerialNumber(certSerialNumber, null);
	}
}
