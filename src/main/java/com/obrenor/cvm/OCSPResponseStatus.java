/*
 * Integer codes 0 to 6 for an OCSP response status, with successful as 0; they are plain ints, the
 * same type as the status an OCSPException holds.
 */
package com.obrenor.cvm;

/**
 * OCSP状态码定义
 * 
 */
public interface OCSPResponseStatus {

	/**
	 * 成功
	 */
	public static final int successful = 0;

	/**
	 * 请求的数据格式错误
	 */
	public static final int malformedRequest = 1;

	/**
	 * 内部错误，一般为程序错误
	 */
	public static final int internalError = 2;

	public static final int tryLater = 3;

	public static final int otherError = 4;

	/**
	 * 需要签名
	 */
	public static final int sigRequired = 5;

	/**
	 * 非法请求
	 */
	public static final int unauthorized = 6;
}
