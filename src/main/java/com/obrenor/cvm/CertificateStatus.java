package com.obrenor.cvm;

/**
 * 证书可用性状态接口
 * 
 */
public interface CertificateStatus {

	/**
	 * 证书状态：发生错误
	 */
	public static final int CVM_INIT_ERROR = -1;

	/**
	 * 证书状态：合法
	 */
	public static final int VALID = 0;

	/**
	 * 证书状态：过期
	 */
	public static final int EXPIRED = 1;

	/**
	 * 证书状态：被吊销
	 */
	public static final int REVOKED = 2;

	/**
	 * 证书状态：证书颁发者未知 不在可信任证书颁发者列表中
	 */
	public static final int UNKNOWN_ISSUER = 3;

	/**
	 * 证书状态：证书非法 如格式非法、签名非法等
	 */
	public static final int ILLEGAL_ISSUER = 4;

	/**
	 * 证书状态：CRL获取失败 CRL下载失败或指定了CRL通过本地文件方式但文件不存在
	 */
	public static final int CRL_UNAVAILABLE = 5;

	/**
	 * 证书状态：已经过期并且也被吊销
	 */
	public static final int REVOKED_AND_EXPIRED = 6;

	/**
	 * 证书状态：未知
	 */
	public static final int UNKNOWN_STATUS = 7;

	/**
	 * 证书状态：证书账号不匹配
	 */
	public static final int ACCOUNT_MISMATCH = 8;
}
