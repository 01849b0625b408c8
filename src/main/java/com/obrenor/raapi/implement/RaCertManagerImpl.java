/*
 * Turns certificate lifecycle calls (enroll, pickup, admin-side PKCS#12 generation, revoke, renew,
 * query, and CA and CRL download) into key/value Properties requests sent to an RA service picked
 * at random from a configured URL list. Most operations first check their required inputs and,
 * when one is missing, return a result with code A002 and a message without contacting any server.
 * For this reason accountHash, at least one service URL and, for generatePfx,
 * adminCertSerialNumber must be set before calls are made. A valid request goes out over a
 * connection from getRaConnection, and private mapper methods copy the reply map field by field
 * into the returned result object. Every connection is closed in a finally block. In most
 * operations an IOException becomes return code 1, while an empty or fully failing service list
 * raises RaServiceUnavailable.
 */
package com.obrenor.raapi.implement;

import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RenewResult;
import com.obrenor.raapi.result.RevokeResult;
import com.obrenor.raapi.result.SqlResult;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;
import com.obrenor.util.MobilePfx;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数字证书管理工具。
 * 管理证照的申请、领取、更新和撤销等全部工作。
 * 在应用程序中使用这个API之前，要现创建这个类的对象。
 */
public class RaCertManagerImpl implements RaCertManager {

	private static Log log = LogFactory.getLog(RaCertManagerImpl.class);

	// 操作超时时间
	private int timeOut = 30;

	// 当前应用的 HASH 值
	private String accountHash;

	// 管理员证书的序列号
	private String adminCertSerialNumber;
	
	
	
	public String getAdminCertSerialNumber() {
		return adminCertSerialNumber;
	}

	/**
	 * Must be set before generatePfx, which sends it as ICA_ADMIN_CERT_SERIALNUMBER and throws
	 * RaServiceUnavailable with A0001 while it is null.
	 */
	public void setAdminCertSerialNumber(String adminCertSerialNumber) {
		this.adminCertSerialNumber = adminCertSerialNumber;
	}

	// 可访问的ICA服务列表
	private Vector availableIcaServices= new Vector();

	/**
	 * 设置超时时间，不设则默认30秒
	 * @param timeOutSeconds
	 * 
	 */
	public void setTimeOut(int timeOutSeconds) {
		// The value is not validated and is sent unchanged as the TIMEOUT property of every
		// request built afterwards. Each operation reads the field when it builds its map, so a
		// change only affects later calls.
		this.timeOut=timeOutSeconds;
	}

    /**
	 * 在已创建好的列表中增加一条RA服务
	 * addRaService("10.98.123.45",8056)
	 * 
	 * @param icaHost
	 * @param icaPort
	 */	
	public void addRaService(String icaHost, int icaPort) {
		StringBuilder sbl=new StringBuilder();
		sbl.append("ica://");
		sbl.append(icaHost);
		sbl.append(":");
		sbl.append(icaPort);
		availableIcaServices.add(sbl.toString());
	}
	
	/**
	 * 从前面创建的对象增加一条RA服务
	 * addRaService("ica://10.98.123.45:8056")
	 * 
	 * @param raUrl
	 */
	public void addRaService(String raUrl) {
		// The URL is stored without any check. A malformed entry only shows up when
		// getRaConnection tries it, and after that it is skipped for that call.
		availableIcaServices.add(raUrl);
	}
	
	/**
	 * 获取当前应用的 HASH 值
	 * 
	 * @return
	 */
	public String getAccountHash() {
		return accountHash;
	}

	/**
	 * 设置当前应用的 HASH 值 根据这个HASH值来区分不同的应用，每个应用有自己的 HASH 值。
	 * 
	 * @param accountHash
	 */
	public void setAccountHash(String accountHash) {
		// Most operations refuse to run while this is null, and they send it as the ACCOUNT_HASH
		// property.
		this.accountHash = accountHash;
	}

	/**
	 * 设置当前应用的 HASH 值 根据这个HASH值来区分不同的应用，每个应用有自己的 HASH 值。
	 * 
	 * @param organization
	 * @param organizationUnit
	 */
	public void setAccountHash(String organization, String organizationUnit) {
		// The hash is the upper-case MD5 of the plain concatenation, so organization "ab" with
		// unit "c" yields the same hash as "a" with "bc". By Java string rules, a null argument is
		// concatenated as the text null.
		accountHash = CipherUtils.md5(organization + organizationUnit)
				.toUpperCase();
		// The inputs and the resulting hash go to standard output, not to the class logger.
		System.out.println("organization: " + organization);
		System.out.println("organizationUnit: " + organizationUnit);
		System.out.println("accountHash: " + accountHash);
	}

	/**
	 * 获取可访问的RA服务列表
	 * 
	 * @return
	 */
	public Vector getAvailableRaServices() {
		// Returns the live vector rather than a copy, so changes the caller makes to it affect
		// later service selection.
		return availableIcaServices;
	}

	/**
	 * 设置可访问的RA服务列表
	 * 
	 * @param availableRaServices
	 */
	public void setAvailableRaServices(Vector availableRaServices) {
		// Replaces the list reference. Elements must be String URLs, because getRaConnection casts
		// each one to String.
		this.availableIcaServices = availableRaServices;
	}

	/**
	 * 随机的取得RA服务列表中的一个可用的服务对象，并与服务进行连接。
	 * 
	 * @param timeOut
	 *            超时时间
	 * @return 可用的通道
	 * @throws RaServiceUnavailable
	 */
	public RaConnection getRaConnection(int timeOut) throws RaServiceUnavailable {
		RaConnection raConnection = null;
		// Works on a clone so that a failing URL can be dropped for this call only while the
		// shared list stays intact.
		Vector v = (Vector) (availableIcaServices.clone());
		int range = v.size();
		Random randrom = new Random();
		while (v.size() > 0) {
			// Picks an index in [0, size). Math.abs keeps negative nextInt values in range: with 3
			// entries, nextInt -7 gives -7 % 3 = -1, and abs turns that into index 1.
			int randIndex = Math.abs(randrom.nextInt() % range);
			String icaUrl = (String) v.elementAt(randIndex);
			try {
				// A null connection, an UnknownHostException and an IOException all fall through
				// to removing this URL. Other runtime exceptions from RaFactory are not caught and
				// leave the method.
				raConnection = RaFactory.getConnection(icaUrl);
				if (raConnection != null) {
					log.debug("连接[" + icaUrl + "]成功");
					return raConnection;
				}
			} catch (UnknownHostException e) {
				log.warn("未知主机[" + icaUrl + "]");
			} catch (IOException e) {
				log.warn(e.getMessage() + " [" + icaUrl + "]");
			}
			// Removing the tried entry and recomputing range bounds the loop to one attempt per
			// listed URL, so 3 URLs mean at most 3 connection attempts.
			v.remove(randIndex);
			range = v.size();
		}
		// Reached when the list was empty from the start or when every URL failed or gave no
		// connection.
		throw new RaServiceUnavailable("没有有效的RA服务");
	}

	// 下面是对User部分
	private void ifNotNullThenAdd(Properties properties, String name,
			String value) {
		// Null and empty values are both dropped, so the key is absent from the request rather
		// than sent blank. That absence is what lets a following ifNotExistThenAdd still supply
		// its default.
		if ((value != null) && !"".equals(value)) {
			properties.setProperty(name, value);
		}
	}

	private void ifNotExistThenAdd(Properties properties, String name,
			String value) {
		// Only fills a default. A value already placed by ifNotNullThenAdd, or set earlier, takes
		// precedence.
		if (properties.getProperty(name) == null) {
			properties.setProperty(name, value);
		}
	}

	// 将unserInfo的所有有效信息通过out返回；
	private void addUserInfoToProperties(UserInfo userInfo, Properties out) {
		// Copies each user and certificate-request field under its protocol key, skipping null or
		// empty values. PASSCODE, KEYMODE and the OPERATION, TIMEOUT and ACCOUNT_HASH keys are not
		// handled here; each caller adds them itself.
		ifNotNullThenAdd(out, "USER_ID", userInfo.getUserIdString());
		ifNotNullThenAdd(out, "ACCOUNT_ID", userInfo.getAccountIdString());
		ifNotNullThenAdd(out, "USER_ID_RANDOM", userInfo.getUserIdRandom());
		ifNotNullThenAdd(out, "USER_NAME", userInfo.getUserName());
		ifNotNullThenAdd(out, "USER_SURNAME",
				userInfo.getUserSurName());
		// The user serial number passes through CertUtils.getICAValidSerialNumber before it is
		// sent, the same call revokeCert, renewCert and queryCertBySerialNumber apply. Its output
		// is still subject to the null/empty skip.
		ifNotNullThenAdd(
				out,
				"CERT_SERIALNUMBER",
				CertUtils
						.getICAValidSerialNumber(userInfo.getUserSerialNumber()));
		ifNotNullThenAdd(out, "USER_EMAIL", userInfo.getUserEmail());
		ifNotNullThenAdd(out, "USER_ORGANIZATION",
				userInfo.getUserOrganization());
		ifNotNullThenAdd(out, "USER_ORGUNIT", userInfo.getUserOrgUnit());
		ifNotNullThenAdd(out, "USER_COUNTRY", userInfo.getUserCountry());
		ifNotNullThenAdd(out, "USER_STATE", userInfo.getUserState());
		ifNotNullThenAdd(out, "USER_LOCALITY", userInfo.getUserLocality());
		ifNotNullThenAdd(out, "USER_STREET", userInfo.getUserStreet());
		ifNotNullThenAdd(out, "USER_DNS", userInfo.getUserDns());
		ifNotNullThenAdd(out, "USER_IP", userInfo.getUserIp());
		ifNotNullThenAdd(out, "USER_TITLE", userInfo.getUserTitle());
		ifNotNullThenAdd(out, "USER_DESCRIPTION",
				userInfo.getUserDescription());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1",
				userInfo.getUserAdditionalField1());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2",
				userInfo.getUserAdditionalField2());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3",
				userInfo.getUserAdditionalField3());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4",
				userInfo.getUserAdditionalField4());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5",
				userInfo.getUserAdditionalField5());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6",
				userInfo.getUserAdditionalField6());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7",
				userInfo.getUserAdditionalField7());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8",
				userInfo.getUserAdditionalField8());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9",
				userInfo.getUserAdditionalField9());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10",
				userInfo.getUserAdditionalField10());
		ifNotNullThenAdd(out, "CERT_STATUS",userInfo.getCertStatus());
		ifNotNullThenAdd(out, "CERT_NOTBEFORE",userInfo.getCertNotBefore());
		ifNotNullThenAdd(out, "CERT_NOTAFTER",userInfo.getCertNotAfter());
		ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY",userInfo.getCertReqOverrideValidity());
		// CERT_REQ_BUF is read from the UserInfo at this moment. For this reason enrollCert clears
		// it in DOWNLOAD mode, and generatePfx stores its fresh CSR in the UserInfo before calling
		// here.
		ifNotNullThenAdd(out, "CERT_REQ_BUF",userInfo.getCertReqBuffer());
		ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE",userInfo.getCertReqChallenge());
		ifNotNullThenAdd(out, "CERT_REQ_COMMENT",userInfo.getCertReqComment());
	}

	// 以上是对User部分

	/**
	 * 用户注册数字证书，根据输入初始化用户的信息，并向RA服务器发请求。<br>
	 * 
	 * @param userInfo
	 *            用户信息<br>
	 * @return <br>
	 *         如果结果中的返回值为PickupResult的实体，则表示服务器已及时处理，这个PickupResult包含证书的全部信息<br>
	 *         如果为EnrollResult的实体，则需要等待一段时间，通过 RaCertManager 的 pickupCert(String
	 *         certPinCode) 方法，来领取证书<br>
	 *         其它则表示申请时出现错误。<br>
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public OperationResult enrollCert(UserInfo userInfo)
			throws RaServiceUnavailable {
		EnrollResult enrollResult = new EnrollResult();

		// The check order fixes which message is reported when several inputs are missing: account
		// hash, user name, email, challenge. userInfo itself must not be null, because its getters
		// are called directly.
		if (accountHash == null) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return enrollResult;
		}
		if ((userInfo.getUserName() == null)
				|| "".equals(userInfo.getUserName())) {
			enrollResult.setReturnCode("A002");
			enrollResult
					.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
			return enrollResult;
		}
		if ((userInfo.getUserEmail() == null)
				|| "".equals(userInfo.getUserEmail())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_EMAIL");
			return enrollResult;
		}

		if ((userInfo.getCertReqChallenge() == null)
				|| "".equals(userInfo.getCertReqChallenge())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
			return enrollResult;
		}
		// A null key mode skips this whole block, so no request buffer is demanded; KEYMODE is
		// later defaulted to ENROLL when the request is built.
		if (userInfo.getKeyMode() != null) {
			if (userInfo.getKeyMode().equals("ENROLL")) {
				// Only null is rejected here. An empty buffer passes this check but is then
				// omitted from the request by ifNotNullThenAdd.
				if (userInfo.getCertReqBuffer() == null) {
					enrollResult.setReturnCode("A002");
					enrollResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
					return enrollResult;
				}
			}else if(userInfo.getKeyMode().equals("DOWNLOAD")){
				// In DOWNLOAD mode the caller's UserInfo is modified so that
				// addUserInfoToProperties leaves CERT_REQ_BUF out of the request. The key pair is
				// produced at pickup time, as the three-argument pickupCert does.
				if(userInfo.getCertReqBuffer()!=null){
					log.debug("DOWNLOAD模式私钥在获取时产生，CERT_REQ_BUF被置为null");
					//通信时，需要CERT_REQ_BUF=null
					userInfo.setCertReqBuffer(null);
				}
			}else{
				enrollResult.setReturnCode("A002");
				enrollResult.setExtMessage("参数设置错误：KEYMODE只能取值为ENROLL或DOWNLOAD");
				return enrollResult;
			}
		}
	
		Properties in = new Properties();
		Properties out = new Properties();

		addUserInfoToProperties(userInfo, in);

		// PASSCODE is not covered by addUserInfoToProperties, so it is added here, and only when
		// it is non-empty.
		if ((userInfo.getPasscode() != null)
				&& !"".equals(userInfo.getPasscode())) {
			in.setProperty("PASSCODE", userInfo.getPasscode());
		}
		in.setProperty("OPERATION", "EEEnroll");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		// The caller's KEYMODE, already limited to ENROLL or DOWNLOAD above, takes precedence;
		// when it is null, ENROLL is sent.
		ifNotNullThenAdd(in, "KEYMODE", userInfo.getKeyMode());
		ifNotExistThenAdd(in, "KEYMODE", "ENROLL");

		RaConnection raConn = null;
		long ret = 0; // 返回错误代码
		try {
			// RaServiceUnavailable from getRaConnection is not caught here and reaches the caller,
			// while the finally block still runs with raConn null.
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			enrollResult.setReturnCode(ret);
			// getHexCode is read after setReturnCode, so the numeric reply has already been
			// converted by the result class. A115 means the request was queued for later pickup,
			// and the EnrollResult is returned marked successful.
			if ("A115".equals(enrollResult.getHexCode())) {
				enrollResult.setSuccess(true);
			} else if (ret == 0) { // 返回0或“A115”都算操作成功
				// A zero code means the certificate was issued at once. A PickupResult filled from
				// the reply replaces the EnrollResult, so callers tell the two outcomes apart by
				// the returned type.
				PickupResult pickupResult = new PickupResult();
				pickupResult.setReturnCode(ret);
				pickupResult.setSuccess(true);
				setPickupResultCharacter(out, pickupResult);
				log.debug(pickupResult.getMessage());
				return pickupResult;
			}
		} catch (IOException e) {
			// An I/O failure during the exchange is reported as code 1. Any other non-zero server
			// code also falls through to the EnrollResult, with success never set.
			enrollResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(enrollResult.getMessage());
		return enrollResult;
	}

	
	
	/**
	 * 证书领取方法，如果申请结果的返回代码里是A115，则表示申请任务已提交，随后用这个方法去领取。
	 * @param certPin 证书密码
	 * @return 证书内容
	 * @throws RaServiceUnavailable
	 * 
	 */
	public PickupResult pickupCert(String certPin) throws RaServiceUnavailable {
		// Passes no challenge and no user name, which selects ENROLL mode in the three-argument
		// form, so no PKCS#12 is built. The three-argument form still creates a MobilePfx before
		// choosing the mode.
		return pickupCert(certPin, null, null);
	}
	
	/**
	 * 证书领取方法，如果申请结果的返回代码里是A115，则表示申请任务已提交，随后用这个方法去领取。
	 * 
	 * @param certPin
	 *            证书密码 <br>
	 * @param certReqChallenge
	 *            证书密码 <br> 
	 * @param username
	 *            生成证书请求时使用的用户名 <br>
	 * @return 返回证书<br>
	 *         如果为 PickupResult 的实体，则表示领取到了证书，在这个Result里包含了全部的证书信息，包括P12<br>
	 *         其它则为领取证书过程中出现错误。
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public PickupResult pickupCert(String certPin,String certReqChallenge,String username) throws RaServiceUnavailable {
		PickupResult pickupResult = new PickupResult();
		// generatePkcs12 later reads this instance's kp field, so the same instance that produced
		// the CSR must be used for the PKCS#12 step.
		MobilePfx pfxCertStoreUtil = new MobilePfx();
		// 没有证书密码时为ENROLL模式：密钥在用户处，只凭PIN领取
		String certReqBuf = (certReqChallenge == null || "".equals(certReqChallenge)) ? null
				: pfxCertStoreUtil.generateCSR("SHA256WithRSA", 2048, username);
		String keyMode=null;
		if (accountHash == null) {
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return pickupResult;
		}


		if ((certPin == null) || "".equals(certPin)) {
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:CERT_PIN");
			return pickupResult;
		}

		// There are three outcomes. No challenge, and therefore no CSR, gives ENROLL. A challenge
		// whose CSR came back null or empty is rejected with A002. A challenge with a CSR gives
		// DOWNLOAD.
		if ((certReqChallenge == null ||  "".equals(certReqChallenge)) && (certReqBuf == null || "".equals(certReqBuf))) {
			keyMode="ENROLL";
		}else if((certReqChallenge == null ||  "".equals(certReqChallenge)) || (certReqBuf == null || "".equals(certReqBuf))){
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE或CERT_REQ_BUF");
			return pickupResult;
		}else{
			keyMode="DOWNLOAD";
		}
		
		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("CERT_PIN", certPin);
		in.setProperty("OPERATION", "EEPickup");
		in.setProperty("ACCOUNT_HASH", accountHash);
		// In ENROLL mode both the challenge and the buffer are null, so CERT_REQ_CHALLENGE,
		// CERT_REQ_BUF and CERT_REQ_BUF_TYPE are sent only in DOWNLOAD mode.
		in.setProperty("KEYMODE", keyMode);
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", certReqChallenge);
		ifNotNullThenAdd(in, "CERT_REQ_BUF", certReqBuf);
		if(in.containsKey("CERT_REQ_BUF")) in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0; // 返回的错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			pickupResult.setReturnCode(ret);
			if (ret == 0) {
				pickupResult.setSuccess(true);
				String certbuf=out.getProperty("CERT_SIGN_BUF");
				// In DOWNLOAD mode the signed certificate from CERT_SIGN_BUF is combined with the
				// local key pair into a PKCS#12, with the challenge passed as the first argument.
				// In ENROLL mode the private key stays with the user, so the P12 field is null.
				String pkcs12 = "ENROLL".equals(keyMode) ? null
						: pfxCertStoreUtil.generatePkcs12(certReqChallenge, pfxCertStoreUtil.kp, certbuf);
				setPickupResultCharacter(out, pickupResult);
				pickupResult.setCertSignBufP12(pkcs12);
			}

		} catch (IOException e) {
			// An I/O failure is reported as code 1, and a non-zero server code leaves success
			// unset and the certificate fields empty.
			pickupResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(pickupResult.getMessage());
		return pickupResult;
	}
    /**
     * 代用户生成pfx，由RA运营方代用户生成P12
     * @param userInfo 证书信息
     * @return
     * @throws RaServiceUnavailable
     * @throws IOException
     */
    public PickupResult generatePfx(UserInfo userInfo) 
            throws RaServiceUnavailable, IOException {
      
        
        Properties in = new Properties();
        Properties out = new Properties();

        // Unlike the other operations, missing inputs here raise RaServiceUnavailable carrying
        // codes A0001 to A0004 instead of returning a result object.
        if (adminCertSerialNumber == null) {
            throw new RaServiceUnavailable("A0001");
        }
        
        if (this.accountHash == null) {
            throw new RaServiceUnavailable("A0002");
        }
        
        if ((userInfo.getUserName() == null)
                || "".equals(userInfo.getUserName())) {
            throw new RaServiceUnavailable("A0003");
        }
        if ((userInfo.getUserEmail() == null)
                || "".equals(userInfo.getUserEmail())) {
            throw new RaServiceUnavailable("A0004");
        }

        MobilePfx pfxCertStoreUtil = new MobilePfx();
        // The CSR is generated from the user name and written into the caller's UserInfo. It
        // therefore travels as CERT_REQ_BUF, and the caller's object is changed.
        String csr = pfxCertStoreUtil.generateCSR("SHA256WithRSA", 2048, userInfo.getUserName());
        // The CSR, and later the signed buffers, are printed to standard output rather than
        // logged.
        System.out.println(csr);
        userInfo.setCertReqBuffer(csr);
        
        addUserInfoToProperties(userInfo, in);

        // The fixed fallbacks fill the challenge and a 365-day validity only when the UserInfo did
        // not supply them. The challenge left in this map is read back later as the first
        // generatePkcs12 argument.
        ifNotExistThenAdd(in, "CERT_REQ_CHALLENGE", "password");
        
        ifNotExistThenAdd(in, "CERT_REQ_OVERRIDE_VALIDITY", "365");
        
        PickupResult  pickupResult = new PickupResult();

        in.setProperty("OPERATION", "AdminEnrollUser");
        in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
        // KEYMODE is ENROLL because the key pair is generated locally and only the CSR is sent to
        // the server.
        in.setProperty("KEYMODE", "ENROLL");
        in.setProperty("ACCOUNT_HASH", this.accountHash);
        in.setProperty("ICA_ADMIN_CERT_SERIALNUMBER", adminCertSerialNumber);
        in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");

        RaConnection raConnection = null;
        try {
            raConnection = this.getRaConnection(this.timeOut);
            long returnCode = raConnection.request(in, out);

            pickupResult.setReturnCode(returnCode);

            // Reply fields are copied before the return code is checked, so on failure the result
            // carries whatever keys the server sent back.
            pickupResult.setCertIssuerDN(out.getProperty("CERT_ISSUER_DN"));
            pickupResult.setCertIssuerHashMD5(out.getProperty("CERT_ISSUER_HASH_MD5"));
            pickupResult.setCertSubjectDN(out.getProperty("CERT_SUBJECT_DN"));
            pickupResult.setCertSubjectHashMD5(out.getProperty("CERT_SUBJECT_HASH_MD5"));
            pickupResult.setCertNotBefore(out.getProperty("CERT_NOTBEFORE"));
            pickupResult.setCertNotAfter(out.getProperty("CERT_NOTAFTER"));
            pickupResult.setCertReqDate(out.getProperty("CERT_REQ_DATE"));
            pickupResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
            pickupResult.setCertSignBuf(out.getProperty("CERT_SIGN_BUF"));
            pickupResult.setCertSignBufP7(out.getProperty("CERT_SIGN_BUF_P7"));

        } catch (RaServiceUnavailable e) {
            throw new RaServiceUnavailable("A0001");
        } finally {
            if (raConnection != null) {
                raConnection.close();
            }
        }
        // A failed enrollment returns early with the partly filled result and skips both the
        // PKCS#12 step and the storage request.
        if (pickupResult.getReturnCode() != 0) {
            return pickupResult;
        }

        String certSignBuf = out.getProperty("CERT_SIGN_BUF");
        System.out.println("certSignBuf:" + certSignBuf);
        String certSignBufP7 = pickupResult.getCertSignBufP7();
        System.out.println("certSignBufP7:" + certSignBufP7);
        String pkcs12 = pfxCertStoreUtil.generatePkcs12(in.getProperty("CERT_REQ_CHALLENGE"), pfxCertStoreUtil.kp, certSignBuf);
        
        // The same two maps are cleared and reused for a second request. It stores the PKCS#12 in
        // USER_ADDTIONAL_FIELD10 of the new certificate's record through the SavePKCS12toField10
        // SQL template, keyed by the serial number from the first reply.
        in.clear();
        in.setProperty("OPERATION", "Query");
        in.setProperty("SQL_TEMPLATE_FILENAME", "SavePKCS12toField10");
        in.setProperty("ACCOUNT_HASH", this.accountHash);
        in.setProperty("CERT_SERIALNUMBER", out.getProperty("CERT_SERIALNUMBER"));
        // The pattern removes every whitespace character and line break, so the stored text is one
        // unbroken line. The result's own copy, set below, keeps the original layout.
        in.setProperty("USER_ADDTIONAL_FIELD10", pkcs12.replaceAll("\\s*|\r|\n", ""));
        try {
            // A fresh connection is opened because the first one was already closed in the
            // previous finally block.
            raConnection = this.getRaConnection(this.timeOut);
            out.clear();
            // The return code is overwritten by the storage request. A non-zero value then reports
            // the save step, although the PKCS#12 is still set on the result.
            pickupResult.setReturnCode(raConnection.request(in, out));
            pickupResult.setCertSignBufP12(pkcs12);
        } catch (RaServiceUnavailable e) {
            pickupResult = null;
            throw new RaServiceUnavailable("A0001");
        } finally {
            if (raConnection != null) {
                raConnection.close();
            }
        }
	    return pickupResult;
        
    }

	
	
	
	
	
	/**
	 * 撤销数字证照
	 * 
	 * @param certSerialNumber
	 *            需要撤销的证照的序列号
	 * @param certReqChallenge
	 *            证书的更新挑战
	 * @param certRevokeReason
	 *            撤销原因
	 * @return 返回结果<br>
	 *         如果结果是RevokeResult的实体，则表示操作成功。它里面包含了撤销该证书的信息；<br>
	 *         其它则表示CA系统在执行撤销操作时出现错误<br>
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public RevokeResult revokeCert(String certSerialNumber,
			String certReqChallenge, String certRevokeReason)
			throws RaServiceUnavailable {
		RevokeResult revokeResult = new RevokeResult();

		// Missing hash or serial returns A002 without any server contact.
		if (accountHash == null) {
			revokeResult.setReturnCode("A002");
			revokeResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return revokeResult;
		}
		if ((certSerialNumber == null) || "".equals(certSerialNumber)) {
			revokeResult.setReturnCode("A002");
			revokeResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return revokeResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();

		// These keys use put directly. A null certRevokeReason falls back to a fixed reason text,
		// while an empty one is sent as it is.
		in.put("CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(certSerialNumber));
		in.put("OPERATION", "EERevoke");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		// The challenge is optional and is omitted when null or empty.
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", certReqChallenge);
		in.put("CERT_REVOKE_REASON", (certRevokeReason != null) ? certRevokeReason : "Key compromise");

		RaConnection raConn = null;
		long ret = 0; // 返回错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			revokeResult.setReturnCode(ret);
			// Only a zero code copies the revoke date, serial and reason from the reply. Other
			// codes leave them null with success unset.
			if (ret == 0) {
				revokeResult.setSuccess(true);
				revokeResult
						.setCertRevokeDate(out.getProperty("CERT_REVOKE_DATE"));
				revokeResult.setCertSerialNumber(out
						.getProperty("CERT_SERIALNUMBER"));
				revokeResult.setCertRevokeReason(out
						.getProperty("CERT_REVOKE_REASON"));
			}
		} catch (IOException e) {
			revokeResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(revokeResult.getMessage());
		return revokeResult;
	}

	/**
	 * 更新数字证照
	 * 
	 * @param renewInfo
	 * @return 返回结果<br>
	 *         如果结果是RenewResult的实体，则表示更新请求已提交，需要等待一段时间，通过 pickupCert(String certPinCode)方法去领取；<br>
	 *         如果是PickupResult的实体，则可以得到它的全部信息，无须再用 pickupCert(String
	 *         certPinCode)方法去领取；<br>
	 *         其它则表示CA系统在执行更新操作时出现错误。<br>
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public OperationResult renewCert(RenewInfo renewInfo)
			throws RaServiceUnavailable {
		RenewResult renewResult = new RenewResult();
		// Inputs are checked in order (hash, original serial, original certificate, PKCS
		// information, request buffer), and the first missing one is reported with A002.
		if (accountHash == null) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return renewResult;
		}
		if ((renewInfo.getOrigCertSerialNumber() == null)
				|| "".equals(renewInfo.getOrigCertSerialNumber())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ORIG_CERT_SERIALNUMBER");
			return renewResult;
		}
		if ((renewInfo.getOrigCert() == null)
				|| "".equals(renewInfo.getOrigCert())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ORIG_CERT");
			return renewResult;
		}
		if ((renewInfo.getPkcsInformation() == null)
				|| "".equals(renewInfo.getPkcsInformation())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:PKCSINFORMATION");
			return renewResult;
		}
		if ((renewInfo.getCertReqBuf() == null)
				|| "".equals(renewInfo.getCertReqBuf())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
			return renewResult;
		}
		// Only the PASSCODE mode needs a passcode, and only null is rejected. An empty passcode
		// passes but is then dropped by ifNotNullThenAdd.
		if ("PASSCODE".equals(renewInfo.getRenewMode())) { // PASSCODE
															// 更新模式的校验
			if (renewInfo.getPasscode() == null) {
				renewResult.setReturnCode("A002");
				renewResult.setExtMessage("PASSCODE更新模式缺少必要参数:PASSCODE");
				return renewResult;
			}
		}

		Properties in = new Properties();
		Properties out = new Properties();

		ifNotNullThenAdd(in, "RENEWMODE", renewInfo.getRenewMode());
		// MANUAL is sent when no renew mode is given or when it is empty.
		ifNotExistThenAdd(in, "RENEWMODE", "MANUAL");
		ifNotNullThenAdd(in, "PASSCODE", renewInfo.getPasscode());
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", renewInfo
				.getCertReqChallenge());
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE_OLD", renewInfo
				.getCertReqChallengeOld());
		// The original serial number is converted the same way as in the other serial-bearing
		// requests.
		in.setProperty("ORIG_CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(renewInfo.getOrigCertSerialNumber()));
		in.setProperty("ORIG_CERT", renewInfo.getOrigCert());
		in.setProperty("PKCSINFORMATION", renewInfo.getPkcsInformation());
		in.setProperty("CERT_REQ_BUF", renewInfo.getCertReqBuf());
		in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		in.setProperty("OPERATION", "EERenewal");
		in.setProperty("ACCOUNT_HASH", this.accountHash);
		ifNotNullThenAdd(in, "CERT_REQ_COMMENT", renewInfo
				.getCertReqComment());
		ifNotNullThenAdd(in, "CERT_REQ_OVERRIDE_VALIDITY", renewInfo
				.getCertReqOverrideValidity());
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0; // 返回错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			renewResult.setReturnCode(ret);
			// Same split as in enrollCert: A115 returns the RenewResult marked successful for
			// later pickup, while zero returns a PickupResult filled from the reply.
			if ("A115".equals(renewResult.getHexCode())) {
				renewResult.setSuccess(true);
			} else if (ret == 0) { // 返回0或“A115”都算操作成功
				PickupResult pickupResult = new PickupResult();
				pickupResult.setReturnCode(ret);
				pickupResult.setSuccess(true);
				setPickupResultCharacter(out, pickupResult);
				log.debug(pickupResult.getMessage());
				return pickupResult;
			}
		} catch (IOException e) {
			// An I/O failure is reported as code 1, while other non-zero codes return the
			// RenewResult with success unset.
			renewResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(renewResult.getMessage());
		return renewResult;
	}

	/**
	 * Copies issued-certificate fields from a reply map into the result, and keys absent from the
	 * reply leave the matching fields null. enrollCert, pickupCert and renewCert share it;
	 * generatePfx copies a shorter list itself, without the approve and sign dates.
	 */
	private void setPickupResultCharacter(Properties in,
			PickupResult pickupResult) {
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

	/**
	 * 数字证书查询
	 * 
	 * @param certSerialNumber
	 *            证书序列号
	 * @param sqlTemplateFileName
	 *            SQL模板文件名
	 * @return 返回结果<br>
	 *         如果结果是QueryResult的实体，则表示操作成功。并可得到匹配的证书的全部信息；<br>
	 *         其它则表示CA系统在执行查询操作时出现错误。<br>
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public QueryResult queryCertBySerialNumber(String certSerialNumber,
			String sqlTemplateFileName) throws RaServiceUnavailable {
		QueryResult queryResult = new QueryResult();
		if (accountHash == null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}
		if ((certSerialNumber == null) || "".equals(certSerialNumber)) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return queryResult;
		}
		// The converted serial is used both in the request and in the not-found messages.
		certSerialNumber = CertUtils.getICAValidSerialNumber(certSerialNumber);

		Properties in = new Properties();
		Properties out = new Properties();

		in.setProperty("OPERATION", "Query");
		ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		// An empty or null template name falls back to caCheckCertAccount.
		ifNotExistThenAdd(in, "SQL_TEMPLATE_FILENAME","caCheckCertAccount");
		in.setProperty("CERT_SERIALNUMBER", certSerialNumber);
		in.setProperty("ACCOUNT_HASH", this.accountHash);
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0; // 返回错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			queryResult.setReturnCode(ret);
			if (ret == 0) {
				setSqlResultCharacter(out, queryResult); // 不是最终要返回的执行结果信息

				// The path depends on the argument, not on the map. A caller-supplied template
				// means one request whose reply is read as the record. With null, the default
				// template only yields a USER_ID, and a second request fetches the details. An
				// empty string takes the single-request path yet sends the default template name.
				if (sqlTemplateFileName != null) {
					String sqlRecordsCount = out
							.getProperty("SQL_RECORDS_COUNT");
					// Integer.valueOf throws NumberFormatException on a non-numeric count, and
					// that exception is not caught here.
					if ((sqlRecordsCount != null)
							&& (Integer.valueOf(sqlRecordsCount).intValue() > 0)) {
						queryResult.setResult(getCertInfo(out));
						queryResult.setTotal(1);
					} else {
						queryResult
								.setExtMessage("没有找到序列号为" + certSerialNumber
										+ "的数字证书");
					}
				} else {
					String userId = out.getProperty("USER_ID");
					// A reply without USER_ID is treated as no match, and the method returns with
					// a zero code and a not-found message.
					if (userId == null) {// 没有找到记录
						queryResult.setExtMessage("没有找到序列号为"
								+ certSerialNumber + "的数字证书");
						return queryResult;
					}
					// 用找到的USER_ID查询证书详情
					in.clear();
					in.setProperty("SQL_TEMPLATE_FILENAME", "ra_UserCertDetail");
					in.setProperty("CERT_SERIALNUMBER", certSerialNumber);
					in.setProperty("USER_ID", userId);
					in.setProperty("OPERATION", "Query");
					in.setProperty("ACCOUNT_HASH", this.accountHash);
					in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
					out.clear();
					ret = raConn.request(in, out);
					// The return code of the detail request replaces the first one, so the caller
					// sees only the outcome of the second step.
					queryResult.setReturnCode(ret);
					if (ret == 0) {
						setSqlResultCharacter(out, queryResult);
						String sqlRecordsCount = out
								.getProperty("SQL_RECORDS_COUNT");
						if ((sqlRecordsCount != null)
								&& (Integer.valueOf(sqlRecordsCount)
										.intValue() > 0)) {
							queryResult.setResult(getCertInfo(out));
							queryResult.setTotal(1);
						} else {
							queryResult.setExtMessage("没有找到序列号为"
									+ certSerialNumber + "的数字证书");
						}
					}
				}
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}

	/**
	 * 根据用户信息分页查询证照信息
	 * 
	 * @param userInfo
	 *            查询条件
	 * @param pageIndex
	 *            查询起始页
	 * @param pageSize
	 *            查询页大小
	 * @param sqlTemplateFileName
	 *            SQL模板文件名
	 * @param nextResultTag
	 *            下一条记录的标识字段
	 * @param totalTag
	 *            记录总数的标识字段
	 * @return 返回结果<br>
	 *         如果结果是QueryResult的实体，则表示操作成功。并可能得到的一组证书的全部信息；<br>
	 *         其它则表示CA系统在执行查询操作时出现错误。
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public QueryResult queryCerts(UserInfo userInfo, int pageIndex,
			int pageSize, String sqlTemplateFileName, String nextResultTag,
			String totalTag) throws RaServiceUnavailable {

		QueryResult queryResult = new QueryResult();

		if (accountHash == null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}

		Properties in = new Properties();
		Vector out = new Vector();

		// The caller's tag names tell the server which reply field separates records and which
		// holds the total. The defaults are USER_ID and USER_TOTAL.
		ifNotNullThenAdd(in, "NEXT_RESULT_TAG", nextResultTag);
		ifNotExistThenAdd(in, "NEXT_RESULT_TAG", "USER_ID");
		ifNotNullThenAdd(in, "TOTAL_TAG", totalTag);
		ifNotExistThenAdd(in, "TOTAL_TAG", "USER_TOTAL");

		// Page numbers start at 1, so zero or negative pages are treated as page 1.
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		// This is the offset of the first record: page 3 with pageSize 20 gives (3 - 1) * 20 = 40.
		// pageSize is not checked, so a zero page size asks for zero records.
		int recordsIndex = (pageIndex - 1) * pageSize;

		in.put("SQL_CONTINUE", "YES");
		in.put("SQL_RECORDS_INDEX", String.valueOf(recordsIndex));
		in.put("SQL_WANTTOGET_RECORDS", String.valueOf(pageSize));
		ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		ifNotExistThenAdd(in, "SQL_TEMPLATE_FILENAME","UserCertQueryAll");
		// The user fields act as filters. None of their keys clash with the paging, tag or SQL
		// keys set around them, and OPERATION, ACCOUNT_HASH and TIMEOUT are set afterwards.
		addUserInfoToProperties(userInfo, in);
		in.setProperty("OPERATION", "Query");
		in.setProperty("ACCOUNT_HASH", this.accountHash);
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0; // 返回错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			PipeInteger total = new PipeInteger(); // 用来存储符合条件的记录数
			Properties sqlOut = new Properties(); // 协议约定的返回不用于记录信息的
			// This four-argument request fills out with one Properties per record, total with the
			// overall match count, and sqlOut with statement metadata.
			ret = raConn.request(in, out, total, sqlOut);
			queryResult.setReturnCode(ret);

			// SQL metadata is copied even when ret is non-zero.
			setSqlResultCharacter(sqlOut, queryResult);
			if (ret == 0) {
				Vector certs = new Vector();
				for (int i = 0; i < out.size(); i++) {
					Properties result = (Properties) out.elementAt(i);
					// 设置证书信息
					CertInfo certInfo = getCertInfo(result);
					certs.add(certInfo);

				}
				queryResult.setPageSize(pageSize);
				// The total comes from the server count, not from certs.size(), so it can exceed
				// one page and lets callers compute the page count.
				queryResult.setTotal(total.getValue());
				log.debug("满足条件的记录一共有[" + total.getValue() + "]条");
				queryResult.setResults(certs);
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1);
			// The stack trace is printed to standard error in addition to setting code 1.
			e.printStackTrace();
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}

	// 设置与SQL语句执行有关的结果信息
	private void setSqlResultCharacter(Properties sqlIn, SqlResult out) {
		// Copies record count, start index and runtime from a reply map, leaving null for absent
		// keys.
		out.setSqlRecordsCount(sqlIn.getProperty("SQL_RECORDS_COUNT"));
		out.setSqlRecordsIndex(sqlIn.getProperty("SQL_RECORDS_INDEX"));
		out.setSqlScriptRuntime(sqlIn.getProperty("SQL_SCRIPT_RUNTIME"));
	}

	// 从传回的数据中取出用户信息
	private CertInfo getCertInfo(Properties in) {
		// Maps one reply record into a CertInfo, and absent keys leave the matching fields null.
		CertInfo certInfo = new CertInfo();

		certInfo.setUserStrId(in.getProperty("USER_ID"));
		certInfo.setAccountStrId(in.getProperty("ACCOUNT_ID"));
		certInfo.setUserIdRandom(in.getProperty("USER_ID_RANDOM"));
		certInfo.setUserName(in.getProperty("USER_NAME"));
		certInfo.setUserSurName(in.getProperty("USER_SURNAME"));
		certInfo.setUserSerialNumber(in.getProperty("USER_SERIALNUMBER"));
		certInfo.setUserEmail(in.getProperty("USER_EMAIL"));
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
		certInfo.setUserAdditionalField1(in
				.getProperty("USER_ADDTIONAL_FIELD1"));
		certInfo.setUserAdditionalField2(in
				.getProperty("USER_ADDTIONAL_FIELD2"));
		certInfo.setUserAdditionalField3(in
				.getProperty("USER_ADDTIONAL_FIELD3"));
		certInfo.setUserAdditionalField4(in
				.getProperty("USER_ADDTIONAL_FIELD4"));
		certInfo.setUserAdditionalField5(in
				.getProperty("USER_ADDTIONAL_FIELD5"));
		certInfo.setUserAdditionalField6(in
				.getProperty("USER_ADDTIONAL_FIELD6"));
		certInfo.setUserAdditionalField7(in
				.getProperty("USER_ADDTIONAL_FIELD7"));
		certInfo.setUserAdditionalField8(in
				.getProperty("USER_ADDTIONAL_FIELD8"));
		certInfo.setUserAdditionalField9(in
				.getProperty("USER_ADDTIONAL_FIELD9"));
		certInfo.setUserAdditionalField10(in
				.getProperty("USER_ADDTIONAL_FIELD10"));
		certInfo.setCertStrId(in.getProperty("CERT_ID"));
		certInfo.setCertIdRandom(in.getProperty("CERT_ID_RANDOM"));
		certInfo.setCertStatus(in.getProperty("CERT_STATUS"));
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
		// 如果根据notBefore和notAfter的时间，证书已经过期，则将纪录中的状态改为过期
		Date notBefore = certInfo.getCertNotBeforeDate();
		Date notAfter = certInfo.getCertNotAfterDate();
		// Status is overridden only when both dates convert to non-null values and the stored
		// status is VALID. A VALID record whose notAfter was yesterday becomes OVERDUE, as does
		// one whose notBefore is still in the future, while any other status is kept as it is.
		if ((notBefore != null) && (notAfter != null)) {
			Date now = new Date();
			if (now.before(notBefore) || now.after(notAfter)) {
				if ("VALID".equals(certInfo.getCertStatus())) {
					certInfo
							.setCertStatus("OVERDUE");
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

		// 一些简单的属性
		certInfo.setCertReqOverrideValidity(in
				.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
		certInfo.setCertReqBuffer(in.getProperty("CERT_REQ_BUF"));

		certInfo.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		certInfo.setCertPin(in.getProperty("CERT_PIN"));
		certInfo.setCertType(in.getProperty("CERT_TYPE"));
		certInfo.setCertDeliverMode(in.getProperty("CERT_DELIVER_MODE"));
		certInfo.setCertApproveAdmin1(in.getProperty("CERT_APPROVE_ADMIN1"));
		certInfo.setCertApproveAdmin2(in.getProperty("CERT_APPROVE_ADMIN2"));
		certInfo.setCertRenewEmailDeliver(in
				.getProperty("CERT_RENEWEMAIL_DELIVER"));

		// 公钥信息
		certInfo.setCertReqPublicKey(in.getProperty("CERT_REQ_PUBLICKEY"));
		certInfo.setCertReqPublicKeyHashMd5(in
				.getProperty("CERT_REQ_PUBLICKEY_HASH_MD5"));

		return certInfo;
	}

	/**
	 * 下载CA证书
	 * 
	 * @return 返回结果<br>
	 *         如果结果是DownloadCAResult的实体，则表示下载CA证书成功。它里面包含了该CA证书的全部信息；<br>
	 *         其它则表示操作失败。
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public DownloadCAResult downloadCA() throws RaServiceUnavailable {
		DownloadCAResult downloadCAResult = new DownloadCAResult();
		// Both downloads need only the account hash, and a missing one returns A002 with no server
		// contact.
		if (accountHash == null) {
			downloadCAResult.setReturnCode("A002");
			downloadCAResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return downloadCAResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "EEDownloadCA");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		in.setProperty("ACCOUNT_HASH", this.accountHash);

		RaConnection raConn = null;
		long ret = 0; // 返回错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			downloadCAResult.setReturnCode(ret);
			// CA fields are filled only on a zero code. An IOException gives code 1 with the
			// fields left null.
			if (ret == 0) {
				setDownloadCAResultCharacter(out, downloadCAResult);
			}
		} catch (IOException e) {
			downloadCAResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(downloadCAResult.getMessage());
		return downloadCAResult;
	}

	private void setDownloadCAResultCharacter(Properties in,
			DownloadCAResult downloadCAResult) {
		// Copies the CA certificate buffers, names, serial, validity and hashes from the reply,
		// leaving null for absent keys.
		downloadCAResult.setCACertBufP7(in.getProperty("CA_CERT_BUF_P7"));
		downloadCAResult.setCAName(in.getProperty("CA_NAME"));
		downloadCAResult.setCAOrganization(in.getProperty("CA_ORGANIZATION"));
		downloadCAResult.setCAOrgUnit(in.getProperty("CA_ORGUNIT"));
		downloadCAResult.setCASerialNumber(in.getProperty("CA_SERIALNUMBER"));
		downloadCAResult.setCANotBefore(in.getProperty("CA_NOT_BEFORE"));
		downloadCAResult.setCANotAfter(in.getProperty("CA_NOT_AFTER"));
		downloadCAResult.setCAIssuerHashMD5(in.getProperty("CA_ISSUER_HASH_MD5"));
		downloadCAResult.setCAIssuerDN(in.getProperty("CA_ISSUER_DN"));
		downloadCAResult.setCASubjectHashMD5(in.getProperty("CA_SUBJECT_HASH_MD5"));
		downloadCAResult.setCASubjectHashSHA1(in.getProperty("CA_SUBJECT_HASH_SHA1"));
		downloadCAResult.setCACertBuf(in.getProperty("CA_CERT_BUF"));
	}

	/**
	 * 下载证书吊销列表
	 * 
	 * @return 返回结果<br>
	 *         如果结果是DownloadCRLResult的实体，则表示下载CRL成功。它里面包含了该CRL的全部信息；<br>
	 *         其它则表示操作失败。
	 * @throws RaServiceUnavailable
	 *             RA 服务不可用
	 */
	public DownloadCRLResult downloadCRL() throws RaServiceUnavailable {
		DownloadCRLResult downloadCRLResult = new DownloadCRLResult();
		if (accountHash == null) {
			downloadCRLResult.setReturnCode("A002");
			downloadCRLResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return downloadCRLResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "EEDownloadCRL");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		in.setProperty("ACCOUNT_HASH", this.accountHash);

		RaConnection raConn = null;
		long ret = 0; // 操作返回错误代码
		try {
			raConn = this.getRaConnection(this.timeOut);
			ret = raConn.request(in, out);
			downloadCRLResult.setReturnCode(ret);
			// CRL fields are filled only on a zero code. An IOException gives code 1 with the
			// fields left null.
			if (ret == 0) {
				setDownloadCRLResultCharacter(out, downloadCRLResult);
			}
		} catch (IOException e) {
			downloadCRLResult.setReturnCode(1);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(downloadCRLResult.getMessage());
		return downloadCRLResult;
	}

	private void setDownloadCRLResultCharacter(Properties in,
			DownloadCRLResult downloadCRLResult) {
		// Copies the CRL buffer, update times, version, CA identity and REVOKE_ID_END from the
		// reply, leaving null for absent keys.
		downloadCRLResult.setCRLBuf(in.getProperty("CRL_BUF"));
		downloadCRLResult.setCAName(in.getProperty("CA_NAME"));
		downloadCRLResult.setCASerialNumber(in.getProperty("CA_SERIALNUMBER"));
		downloadCRLResult.setCRLLastUpdate(in.getProperty("CRL_LASTUPDATE"));
		downloadCRLResult.setCRLNextUpdate(in.getProperty("CRL_NEXTUPDATE"));
		downloadCRLResult.setCRLVersion(in.getProperty("CRL_VERSION"));
		downloadCRLResult.setRevokeIDEnd(in.getProperty("REVOKE_ID_END"));
	}

}
