/*
 * Connects a CertServer to a registration service, downloads a certificate for one user and writes
 * it to disk as a PFX file; any exception is caught and its stack trace printed.
 */
package com.obrenor.android.test;

import com.obrenor.android.CertServer;
import com.obrenor.android.CertServerImpl;
import com.obrenor.util.FileUtils;

import org.bouncycastle.util.encoders.Base64;

public class CertServerTest {
		public static void main(String[] args) {
		 try
		 {
		  String raHost = "192.168.30.132";
		  int raPort = 5501;
		  String RAO = "exampleorg";
		  String RAOU = "RA";
		  String adminSN = "98031DF13B3818D1C9659E59FCA0824F04DB0C00";
		  CertServer server = new CertServerImpl(raHost, raPort, RAO, RAOU,
		    adminSN);
		  
		  // downloadCert returns the certificate as Base64 text, so it is decoded to raw bytes
		  // before being saved.
		  String crtBuf = server.downloadCert("test0022","SSO接口测试", "user.one@mail.example", "123456", "15");
		  FileUtils.saveBytesToFile(Base64.decode(crtBuf), "D:/test.pfx");
		 } catch (Exception e)
		 {
		  e.printStackTrace();
		 }
		}
}
