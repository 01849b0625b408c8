package com.obrenor.raapi.enumeration;

/**
 * 证书更新模式
 * 
 * 
 */
public class RenewModeEnum {
	/**
	 * 审核用户证书
	 */
	public static final String Approve = "APPROVE";

	/**
	 * 手动延期证书
	 */
	public static final String Manual = "MANUAL";

	/**
	 * 需要密码吊销证书
	 */
	public static final String Passcode = "PASSCODE";

	/**
	 * 黑名单后不吊销证书，仅设置为AA，那证书必须有效的才可设置，AA可进行黑名单与撤销这两个动作。
	 */
	public static final String AA = "AA";
}
