/*
 * Exercises the registration-service client in four scenarios: downloading a certificate and
 * exporting it as PFX and PEM, enrolling a user, picking up a certificate with a pin, and querying
 * a certificate's status by serial number. Each method builds its own CertServer from host, port,
 * organization, unit and admin serial number, so the methods share no state. main prints an MD5
 * string and then runs only the download scenario.
 */
package com.obrenor.android.test;

import com.obrenor.android.CertServer;
import com.obrenor.android.CertServerImpl;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.util.Base64;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;
import com.obrenor.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class Test {
	
	/**
	 * Downloads a certificate for a UserInfo and saves the decoded Base64 reply as a PFX. It then
	 * opens that PFX with the protect password, prints the serial number in hex and decimal, and
	 * writes the certificate as PEM.
	 */
	public static void TestDownloadCert() throws IOException {

		 
		  String raHost = "192.168.160.130"; 
		  int raPort = 5502; 
		  String RAO = "示例机构"; 
		  String RAOU = "企业级证书";
		  String adminSN = "8816039d09ed05081a25e765af0fb54fe4e30500";
		  
		 
		  CertServer certServer = new CertServerImpl(raHost, raPort, RAO, RAOU, adminSN);
		  
		  String sn = "12345678" ; 
		  String userName = "usertwo" ;
		  String email = "user.two@mail.example" ;
		  String certProtectPwd = "password" ;
		  
		  UserInfo userInfo = new UserInfo();
		  userInfo.setUserName(sn);
		  userInfo.setUserEmail(email);
		  userInfo.setCertReqChallenge(certProtectPwd);
		  
		  String certBuff = null ;
		  try {
			// When the service is unavailable the exception is only printed, so certBuff stays
			// null for the print and decode that follow.
			certBuff = certServer.downloadCert(userInfo);
		} catch (RaServiceUnavailable e1) {
			e1.printStackTrace();
		}
		  System.out.println("certBuff"+certBuff);  
		  FileUtils.saveBytesToFile(Base64.decode(certBuff), "D:/test.pfx");
		  
		  Recipient rebc = new RecipientBcImpl();
		  X509Certificate x509cert = null ;

		  try {
			// The password that was set as the request challenge is reused here to open the
			// downloaded bytes.
			rebc.initCertWithKey(Base64.decode(certBuff), certProtectPwd.toCharArray());
			x509cert = rebc.getCertOfRecipent();
			// toString(16) gives the serial in hex, so a serial of 255 prints as ff, while the
			// next lines print it in decimal as 255.
			System.out.println("certSerialNumber: " + x509cert.getSerialNumber().toString(16));

			String serialNumber = String.valueOf(x509cert.getSerialNumber());

			System.out.println("certSerialNumber: " + serialNumber);

			FileUtils.saveBytesToFile( CertUtils.X509CertificateToPEM(x509cert).getBytes(), "D:/test.pem");

		} catch (NotSupportException e) {
			e.printStackTrace();
		} catch (CryptoException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Asks the service to enroll a subject number, name, email and protect password, and prints ok
	 * or failed from OperationResult.isSuccess; RaServiceUnavailable propagates to the caller.
	 */
	public static void TestEnroll() throws RaServiceUnavailable {


		  String raHost = "192.168.0.125"; 
		  int raPort = 5501; 
		  String RAO = "exampleorg"; 
		  String RAOU = "示例机构";
		  String adminSN = "285ee07005bbdca0d2d00087a3d8904f1f840800";
		  
		  CertServer certServer = new CertServerImpl(raHost, raPort, RAO, RAOU, adminSN);
		  
		  String sn = "123456" ;
		  String userName = "usertwo" ;
		  String email = "user.two@mail.example" ;
		  String certProtectPwd = "password" ;
		  
		  OperationResult result = certServer.enrollCert(sn, userName, email, certProtectPwd);
		  
		  if(result.isSuccess()){
			  System.out.println("ok");
		  }else{
			  System.out.println("failed");
		  }
	}
	
	/**
	 * Picks up a certificate by subject number, protect password and pin, decodes the Base64 reply
	 * and writes it to a file named after the subject number in the working directory, for example
	 * 123456.pfx.
	 */
	public static void TestPickupCert(){

		  String raHost = "192.168.0.125"; 
		  int raPort = 5501; 
		  String RAO = "exampleorg"; 
		  String RAOU = "示例机构";
		  String adminSN = "285ee07005bbdca0d2d00087a3d8904f1f840800";
		  
		  CertServer certServer = new CertServerImpl(raHost, raPort, RAO, RAOU, adminSN);
		  
		  String sn = "123456" ;
		  String certProtectPwd = "password" ;
		  String pin="CF02A24FECA6020048AB81CB1CFBD30B4D01";
		  // The reply is Base64 text that must be decoded before it is a valid PFX.
		  String certBuff=certServer.pickupCert(sn, certProtectPwd, pin);
		  try {
			Base64 base=new Base64();
			byte[] baseCert=base.decode(certBuff);
			File file=new File(sn+".pfx");
			if(!file.exists())
					file.createNewFile();
			FileOutputStream fos=new FileOutputStream(file);
			
			fos.write(baseCert);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	  System.out.println("ok");
	}

	/**
	 * Looks up a certificate by serial number and prints the service message. When exactly one
	 * match comes back it reads each field of the CertInfo result; otherwise it prints that no
	 * certificate with that serial exists.
	 */
	public static void TestQueryCert(String serialNumber) throws IOException {
		  String raHost = "192.168.160.130"; 
		  int raPort = 5502; 
		  String RAO = "Example Organization"; 
		  String RAOU = "test";
		  String adminSN = "B7ABEEC1E7E574C2398FF4F17948534E011A0D00";
		  
		  
		  CertServer certServer = new CertServerImpl(raHost, raPort, RAO, RAOU, adminSN);
		  
		  String sn = "12345678" ; 
		  String userName = "usertwo" ;
		  String email = "user.two@mail.example" ;
		  String certProtectPwd = "password" ;
		  
		  UserInfo userInfo = new UserInfo();
		  userInfo.setUserName(sn);
		  userInfo.setUserEmail(email);
		  userInfo.setCertReqChallenge(certProtectPwd);
		  QueryResult queryResult ;
		  try {
			  
			  queryResult = certServer.getCertStatusBySerialNumber(serialNumber);
			  System.out.println(queryResult.getMessage());
			  
			  // The total must be exactly 1, so both zero results and several matches take the
			  // not-found branch.
			  if(queryResult.isSuccess()&&queryResult.getTotal()==1){
				  // The cast expects a single-record result to hold a CertInfo; any other type
				  // would throw ClassCastException.
				  CertInfo certInfo = (CertInfo) queryResult.getResult();
				  certInfo.getUserName();
				  certInfo.getUserEmail();
				  certInfo.getCertStatus();
				  certInfo.getCertIssuerDN();
				  certInfo.getCertSubjectDN();
				  certInfo.getCertNotBefore();
				  certInfo.getCertNotAfter();
				  certInfo.getCertReqDate();
				  certInfo.getCertSerialNumber();
				  certInfo.getCertStatus().equals("VALID");
			  }else{
				  System.out.println("序列号为"+serialNumber+"证书不存在。");
				  
			  }
		} catch (RaServiceUnavailable e) {
			e.printStackTrace();
		}

	}
	
	public static void main(String[] args) throws RaServiceUnavailable, IOException {
		// Prints the upper-cased MD5 string of the organization and unit strings that
		// TestDownloadCert uses, joined with no separator.
		System.out.println("1:"+CipherUtils.md5("示例机构企业级证书").toUpperCase());
		TestDownloadCert();
	}
}
