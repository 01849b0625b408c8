package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class Recipient {
	/**
	 * 接收者密钥（解密密钥）
	 */
	protected PrivateKey keyOfDecryptor;

	/**
	 * 接收者证书（解密证书）
	 */
	protected X509Certificate certOfDecryptor;

	/**
	 * 签名算法，默认为MD5WithRSA
	 */
	protected String signAlgorithm = "MD5WithRSA";

	/**
	 * “未支持”的统一提示信息
	 */
	protected String notSupportMessage = "您调用了不支持的方法，"
			+ getClass().getName() + "中尚未重载。";

	/**
	 * “未初始化接收者”的错误信息
	 */
	protected String notInitializeKeyMessage = "未指定接收者（解密证书），"
			+ "请先调用initCertWithKey方法。";

	/**
	 * 以指定的算法，用签名证书校验原文与签名数据是否相符。
	 * 
	 * @param originalMessage
	 *            原文信息
	 * @param signedMessage
	 *            签名数据
	 * @param signerCert
	 *            要比对的签名证书
	 * @param digestName
	 *            签名算法
	 * @return 签名是否与证书相符
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public boolean doVerify(byte[] originalMessage, byte[] signedMessage,
			X509Certificate signerCert, String digestName)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 对原文信息及签名数据校验签名是否有效
	 * 
	 * @param originalMessage
	 *            原文信息
	 * @param signedMessage
	 *            签名数据
	 * @return 签名证书
	 * @throws SignatureVerifyException
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public X509Certificate verifySignature(byte[] originalMessage,
			byte[] signedMessage) throws NotSupportException, CryptoException,
			SignatureVerifyException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 对已签名的数据（含原文）提取原文并校验签名是否有效
	 * 
	 * @param signedMessageWithOriginal
	 *            签名和原文数据
	 * @return 签名证书
	 * @throws SignatureVerifyException
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public X509Certificate verifySignature(byte[] signedMessageWithOriginal)
			throws NotSupportException, CryptoException,
			SignatureVerifyException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 从磁盘证书Key库中获取证书及密钥，获取后可以进行签名或解密等操作。
	 * 
	 * @param KeyStoreName
	 *            证书Key库文件名
	 * @param keyStorePassword
	 *            证书库密码
	 * @param certificateAlias
	 *            指定证书所在条目别名
	 * @param keyPassword
	 *            指定证书的密码
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public void initCertWithKey(String KeyStoreName, char[] keyStorePassword,
			String certificateAlias, char[] keyPassword)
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
	 * @throws CryptoException
	 * @throws NotSupportException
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
	 * @throws CryptoException
	 * @throws NotSupportException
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
	 * @param pemPvkFileName
	 *            PEM密钥路径
	 * @param keyPassword
	 *            指定证书的密码
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public void initCertWithKey(String pemCertFileName, String pemPvkFileName,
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
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public void initCertWithKey(String issuerDN, String certificateSerial)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 以指定的加密证书密钥进行密文解密
	 * 
	 * @param encryptedMessage
	 *            密文信息
	 * @return 解密后原文数据
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public byte[] decryptMessage(byte[] encryptedMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 以指定的加密证书密钥进行密文解密（扩展方式）
	 * 
	 * @param encryptedMessage
	 *            密文信息
	 * @return 解密后原文数据
	 * @throws CryptoException
	 * @throws NotSupportException
	 */
	public byte[] decryptMessageEx(byte[] encryptedMessage)
			throws NotSupportException, CryptoException {
		throw new NotSupportException(this.notSupportMessage);
	}

	/**
	 * 获取当前使用的解密证书
	 * 
	 * @return 当前使用的解密证书
	 */
	public X509Certificate getCertOfRecipent() {
		return certOfDecryptor;
	}
}
