/*
 * String constants for certificate status values: pending review, awaiting pickup, rejected,
 * valid, revoked and expired.
 */
package com.obrenor.raapi.enumeration;

public class CertStatusEnum {
	/**
	 * 待审核
	 */
	public static final String Pending = "PENDING";

	/**
	 * 待受理
	 */
	public static final String Pickup = "PICKUP";

	/**
	 * 拒绝
	 */
	public static final String Reject = "REJECT";

	/**
	 * 有效
	 */
	public static final String Valid = "VALID";

	/**
	 * 吊销
	 */
	public static final String Revoke = "REVOKE";

	/**
	 * 过期
	 */
	public static final String Overdue = "OVERDUE";
}
