package com.obrenor.raapi.enumeration;

/**
 * 证书revokeCert的吊销原因
 * 
 * 
 */
public class RevokeReasonEnum {
	/**
	 * 吊销原因未指定,并且移出黑名单阶段以前
	 */
	public static final String Unused = "unused";

	/**
	 * 密钥损坏
	 */
	public static final String KeyCompromise = "keyCompromise";

	/**
	 * 机构的证书损坏
	 */
	public final static String CACompromise = "cACompromise";

	/**
	 * 会员关系改变
	 */
	public final static String AffiliationChanged = "affiliationChanged";

	/**
	 * 已被取代
	 */
	public final static String Superseded = "superseded";

	/**
	 * 运作停止
	 */
	public final static String CessationOfOperation = "cessationOfOperation";

	/**
	 * 证书在吊销列表上
	 */
	public final static String CertificateHold = "certificateHold";

	/**
	 * 授权从该证书撤销
	 */
	public final static String PrivilegeWithdrawn = "privilegeWithdrawn";

	/**
	 * 属性机构的证书受到损害
	 */
	public final static String AACompromise = "aACompromise";

}
