/*
 * Builds a CertClient over a PFX file and prints to standard output each certificate property it
 * exposes, the remaining time before expiry and a signature of a fixed message.
 */
package com.obrenor.android.test;

import com.obrenor.android.CertClient;
import com.obrenor.android.CertClientImpl;

public class CertClientTest {

	public static void main(String[] args) {
		// The path and 24-character key are the same encrypted file and DESede key that DesTest
		// decrypts.
		CertClient client = new CertClientImpl("d:/test1003_E.pfx", "123","ABCD12345678901234567890");
		System.out.println("过期还剩"+client.certExpireRemind());
		System.out.println("证书颁发者主题"+client.getCertIssue());
		System.out.println("证书主题"+client.getCertSubject());
		System.out.println("有效期开始时间"+client.getCertBeginTime());
		System.out.println("有效期结束时间"+client.getCertEndTime());
		System.out.println("签名原文==="+client.signMessage("hello","123"));
		System.out.println("证书String=="+client.getCertBufP12());
		System.out.println("证书序列号=="+client.getCertSerialNumber());
	}

}
