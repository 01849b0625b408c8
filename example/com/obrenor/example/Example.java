/*
 * Runs a command-line walkthrough against an RA/CA service. It downloads the CA certificate and
 * CRL and writes them, with a generated cvm.xml, into the directory CVM reads its configuration
 * from. Given an admin serial, it then requests a user certificate as Base64 PKCS#12, queries its
 * status by serial, signs a message with its key and asks the server to verify the signature. Each
 * stage prints a message and returns early when a download or the certificate request fails, so
 * later steps run only after earlier ones succeed.
 */
package com.obrenor.example;

import com.obrenor.android.CertServer;
import com.obrenor.android.CertServerImpl;
import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.cvm.CVM;
import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.util.DateUtils;
import com.obrenor.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;

import org.bouncycastle.util.encoders.Base64;

/**
 * 示例：对着RA/CA服务（或 stubs/ 中的替身）代用户生成证书、按序列号查询状态、签名并验证。
 * 
 * <pre>
 * java --add-exports ... com.obrenor.example.Example 127.0.0.1 5501 &lt;adminSN&gt;
 * </pre>
 */
public class Example {
	private static final String RAO = "exampleorg", RAOU = "RA";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: Example <host> <port> [adminSN]");
			return;
		}
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// Without the third argument, main stops after writing the CVM files and never builds the
		// CertServer that needs this serial.
		String adminSN = args.length > 2 ? args[2] : null;

		// 1. the CA certificate and its CRL, and a cvm.xml naming them where CVM looks for it
		RaCertManager ra = RaFactory.getRaCertManager(RAO, RAOU);
		ra.addRaService("ica://" + host + ":" + port + "/version=3&characterEncoding=GBK");
		DownloadCAResult ca = ra.downloadCA();
		DownloadCRLResult crl = ra.downloadCRL();
		if (!ca.isSuccess() || !crl.isSuccess()) {
			System.out.println("download of the CA certificate or CRL failed: " + ca.getMessage() + " "
					+ crl.getMessage());
			return;
		}
		// The files go into the parent of CVM's config path, so the relative names ca.cer and
		// ca.crl in cvm.xml resolve there; CVM.getPath resolves relative paths against that same
		// directory.
		File dir = new File(CVM.getConfigFileName()).getParentFile();
		// Both results carry Base64 text, so they are decoded to DER bytes before saving.
		FileUtils.saveBytesToFile(Base64.decode(ca.getCACertBuf()), new File(dir, "ca.cer").getPath());
		FileUtils.saveBytesToFile(Base64.decode(crl.getCRLBuf()), new File(dir, "ca.crl").getPath());
		// The written cvm.xml holds one CRLContext naming only the two files. CVM compares the
		// file's bytes with what it last loaded, so rewriting the file makes CVM rebuild its
		// contexts on the next verifyCertificate call.
		FileUtils.saveBytesToFile(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CVM>\n\t<CRLContext>\n"
				+ "\t\t<CAFilePath>ca.cer</CAFilePath>\n\t\t<CRLFilePath>ca.crl</CRLFilePath>\n"
				+ "\t</CRLContext>\n</CVM>\n").getBytes("UTF-8"), new File(dir, "cvm.xml").getPath());
		System.out.println("CA certificate: " + X509Certificate.getInstance(Base64.decode(ca.getCACertBuf()))
				.getSubjectDNString() + ", serial " + ca.getCASerialNumber());
		System.out.println("wrote ca.cer, ca.crl (next update " + DateUtils.getLongDateString(crl
				.getCRLNextUpdate()) + ") and cvm.xml to " + dir);
		if (adminSN == null) {
			System.out.println("give the admin certificate serial that the stand-in printed to go on");
			return;
		}

		// 2. a certificate made on a user's behalf, its status, and a message signed with it
		CertServer server = new CertServerImpl(host, port, RAO, RAOU, adminSN);
		String password = "example-password";
		// The result is treated as Base64 PKCS#12 protected by password, and null is treated as
		// failure.
		String p12 = server.downloadCert("Example User", "Example Dept", "user@example.org", password, "365");
		if (p12 == null) {
			System.out.println("downloadCert failed");
			return;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(Base64.decode(p12)), password.toCharArray());
		// Takes the certificate under the first alias in the store as the user's certificate.
		X509Certificate cert = X509Certificate.getInstance(ks.getCertificate(ks.aliases().nextElement()).getEncoded());
		System.out.println("downloadCert: PKCS#12 of " + Base64.decode(p12).length + " bytes for "
				+ cert.getSubjectDNString());
		System.out.println("serial " + cert.getICASerialNumber() + ", status: " + server.getCertStatus(cert
				.getICASerialNumber()));

		String message = "Hello from the example";
		Sender sender = new SenderBcImpl();
		// The signer loads the same PKCS#12 bytes and password and uses the first key entry it
		// finds.
		sender.initCertWithKey(Base64.decode(p12), password.toCharArray());
		// signMessage returns the DER bytes of a detached PKCS#7; Base64 encoding gives the text
		// form that verifyMessage receives along with the original message.
		String signed = new String(Base64.encode(sender.signMessage(message.getBytes())));
		System.out.println("signed \"" + message + "\": " + signed.length() + " Base64 characters of PKCS#7");
		System.out.println("verifyMessage: " + server.verifyMessage(p12, message, signed, password));
	}
}
