package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

public abstract class Sender {

	/**
	 * 签名者密钥
	 */
	protected PrivateKey keyOfSigner;

	/**
	 * 签名者证书
	 */
	protected X509Certificate certOfSigner;

	/**
	 * 存储接收者证书的列表
	 */
	protected Vector recipientCerts = new Vector();

	/**
	 * 签名算法，默认为SHA256WithRSA
	 */
	protected String signAlgorithm = "SHA256WithRSA";

	/**
	 * 数据加密算法
	 */
	protected String encryptAlgorithm = CMSEnvelopedDataGenerator.DES_EDE3_CBC;

	/**
	 * “未支持”的统一提示信息
	 */
	protected String notSupportMessage = "您调用了不支持的方法，"
			+ getClass().getName() + "中尚未重载。";

	/**
	 * “未初始化发送者”的错误信息
	 */
	protected String notInitializeKeyMessage = "未指定发送者（签名证书），"
			+ "请先调用initCertWithKey方法。";

	/**
	 * “未设置加密证书”的提示信息
	 */
	protected String notAddEncryptCertMessage = "未指定接收者（加密证书），"
			+ "请先调用addRecipientCert方法。";

	/**
	 * 从磁盘证书Key库中获取证书及密钥，获取后可以进行签名或解密等操作。
	 * 
	 * @param KeyStoreFileName
	 *            证书Key库文件名
	 * @param keyStorePassword
	 *            证书库密码
	 * @param certificateAlias
	 *            指定证书所在条目别名
	 * @param keyPassword
	 *            指定证书的密码
	 * @throws NotSupportException
	 *             不支持的调用方法
	 * @throws CryptoException
	 *             签名引擎错误
	 */
	public void initCertWithKey(String KeyStoreFileName,
			char[] keyStorePassword, String certificateAlias, char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 从磁盘证书Key（.pfx）库中获取证书及密钥，获取后可以进行签名或解密等操作。
	 * 
	 * @param pfxFileName
	 *            证书Key库文件名
	 * @param keyPassword
	 *            指定证书的密码
	 * @throws NotSupportException
	 *             不支持的调用方法
	 * @throws CryptoException
	 *             签名引擎错误
	 */
	public void initCertWithKey(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 通过证书Key数据（.pfx）中获取证书及密钥，获取后可以进行签名或解密等操作。
	 * 
	 * @param certByte
	 *            Pkcs12证书Key数据
	 * @param keyPassword
	 *            指定证书的密码
	 * @throws NotSupportException
	 *             不支持的调用方法
	 * @throws CryptoException
	 *             签名引擎错误
	 */
	public void initCertWithKey(byte[] certByte, char[] keyPassword)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 通过PEM格式证书Key文件（证书文件和密钥文件）中获取证书及密钥，获取后可以进行签名或解密等操作。
	 * 
	 * @param pemCertFileName
	 *            PEM证书文件名和路径
	 * @param pemKeyFileName
	 *            PEM密钥路径
	 * @param keyPassword
	 *            指定证书的密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pemCertFileName, String pemKeyFileName,
			char[] keyPassword) throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 从证书库中按颁发者DN和序列号获取证书及密钥，获取后可以进行签名或解密等操作
	 * 
	 * @param issuerDN
	 *            证书颁发者DN
	 * @param certificateSerial
	 *            用户证书序列号
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String issuerDN, String certificateSerial)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 获取证书服务器端证书做为签名证书用
	 * 
	 * @param signingServerIp
	 *            证书服务器地址
	 * @param signingServerPort
	 *            证书服务器端口
	 * @param certificateSerial
	 *            证书序列号
	 * @throws NotSupportException
	 *             不支持的调用方法
	 * @throws CryptoException
	 *             签名引擎错误
	 * @throws SigningServerException
	 *             连接、获取或解析证书出错
	 */
	public void initCertWithKey(String signingServerIp, int signingServerPort,
			String certificateSerial) throws NotSupportException,
			CryptoException, SigningServerException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 设置签名算法
	 * 
	 * @param algorithmName
	 *            签名算法
	 */
	public void setSignAlgorithm(String algorithmName) {
		signAlgorithm = algorithmName;
	}

	/**
	 * 获取当前使用的签名证书信息
	 * 
	 * @return 当前使用的签名证书
	 * @throws CryptoException
	 *             未初始化签名证书或密钥
	 * @throws NotSupportException
	 */
	public X509Certificate getSignerCert() throws NotSupportException,
			CryptoException {
		if (this.keyOfSigner == null || this.certOfSigner == null) {
			throw new CryptoException(this.notInitializeKeyMessage);
		} else {
			return certOfSigner;
		}
	}

	public byte[] doSign(byte[] originalMessage) throws NotSupportException,
			CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}


	public byte[] signMessage(byte[] originalMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	public byte[] signMessageIncludeOriginal(byte[] originalMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 添加接收者证书
	 * 
	 * @param cert
	 *            接收者证书
	 */
	public void addRecipientCert(X509Certificate cert) {
		this.recipientCerts.add(cert);
	}

	/**
	 * 设置封包（数字信封）加密算法
	 * 
	 * @param algorithmName
	 *            封包（数字信封）加密算法名称（默认DES_EDE3_CBC）
	 */
	public void setEncryptAlgorithm(String algorithmName) {
		this.encryptAlgorithm = algorithmName;
	}


	public byte[] encryptMessage(byte[] originalMessage)
			throws NotSupportException, CryptoException {
		if (this.recipientCerts.size() == 0) {
			throw new CryptoException(
					"未找到任何加密证书！加密前请先调用addRecipientCert方法。");
		}

		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 加密原文（扩展方式）
	 * 
	 * @param originalMessage
	 *            原文信息
	 * @return 加密后数据
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public byte[] encryptMessageEx(byte[] originalMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 获取时间戳
	 * 
	 * @param originalMessage
	 *            需要加时间戳的数据
	 * @param url
	 *            时间戳服务地址
	 * @return 时间戳数据
	 * @throws NotSupportException
	 *             不支持的调用方法
	 * @throws CryptoException
	 *             签名引擎错误
	 */
	public byte[] getTimeStamp(byte[] originalMessage,String url) throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

}
