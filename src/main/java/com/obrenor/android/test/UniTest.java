/*
 * Signs a fixed message with a CertClient built over the encrypted PFX, then prints the signature
 * alongside the certificate text from getCertBufP12.
 */
package com.obrenor.android.test;

import com.obrenor.android.CertClient;
import com.obrenor.android.CertClientImpl;

public class UniTest {

	public static void main(String[] args) {
		CertClient client = new CertClientImpl("d:/test1003_E.pfx", "123","ABCD12345678901234567890");
		
		String clientSign = client.signMessage("hello","123");
		String certString = client.getCertBufP12();

		System.out.println("客户端签名===" + clientSign);
		System.out.println("证书String==" + certString);
		
		// These connection values take the form the CertServerImpl constructor expects elsewhere:
		// host, port, organization, unit and admin serial number.
		String raHost = "10.0.11.75"; 
		int raPort = 5501; 
		String RAO = "SAMPLE ASSURANCE GROUP"; 
		String RAOU = "CA Center";
		String adminSN = "5129517778060fc89a496adcb0de734f80510400";

	}
}
