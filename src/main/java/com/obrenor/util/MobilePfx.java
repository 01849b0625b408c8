/*
 * Builds PKCS#10 certificate requests and PKCS#12 key stores, exchanging both as Base64 strings.
 * generateCSR creates a fresh RSA pair and keeps it in the public field kp, with the chosen name
 * in commonname. It returns the request body without PEM markers or line breaks. generatePkcs12
 * later pairs a private key with the certificate issued for that request, using commonname as the
 * entry alias. generateRenewCSR builds a request from the key already in a store, and the
 * remaining methods reopen Triple-DES encrypted .p12 files, change their password, swap in a new
 * certificate or split a certificate collection.
 */
package com.obrenor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;

import sun.security.pkcs10.PKCS10;
import sun.security.x509.X500Name;

public class MobilePfx {
    /**
     * Set by generateCSR; a caller passes it back to generatePkcs12, which uses its argument
     * rather than this field.
     */
    public KeyPair kp = null;
    public String password = "";
    /**
     * Set by both CSR methods and used as the alias in generatePkcs12, so that call must follow a
     * CSR call on the same instance.
     */
    public String commonname = "";
    public String generateRenewCSR(KeyStore ks,String certpassword, String alg,int size, String cn)
    {
    	try {      
    		
    		// Registers Bouncy Castle so the BC provider named below is available; a second
    		// registration of the same provider name is ignored.
    		Security.addProvider(new BouncyCastleProvider());
    		String strCSR = "";
    		
    		String sigAlg = "SHA1WithRSA";
    		char[] password = certpassword.toCharArray();
    		String aliases = "";
    		// The loop leaves the last alias enumerated, so the store is expected to hold a single
    		// key entry; with several, the pick depends on enumeration order.
    		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
    			aliases=e.nextElement();
    		}
			// The key is opened with the same password as the store.
			PrivateKey privateKey = (PrivateKey) ks.getKey(aliases, password);
    		PublicKey publicKey = ks.getCertificate(aliases).getPublicKey();
    		
    		
			// A null or empty alg falls back to SHA1WithRSA.
			if (alg != null && alg.length() > 0 ) {
				sigAlg = alg;
			} else {
				sigAlg = "SHA1WithRSA";
			}

			int algSize = 1024;
			if(size !=0) {
				algSize = size;
			}


			Signature signature = java.security.Signature.getInstance(sigAlg);
			signature.initSign(privateKey);

			commonname = "defaultUserName";
			if(cn !=null && cn.length()>0){
				commonname = cn;
			}

		

		     // The subject carries only the common name and country CN, e.g. cn device01 gives
		     // CN=device01,C=CN; commas or equals signs in cn change the parsed name.
		     String DN = "CN=" + commonname + ",C=CN";
		    
		     new X509Name(DN);
		     
		     PKCS10CertificationRequest pcks10Request = null;
			try {
				// Signs with the existing private key through BC, so the renewal request reuses
				// the current key pair. A failure here is only printed, leaving the request null,
				// so getEncoded throws and the outer catch returns null.
				pcks10Request = new PKCS10CertificationRequest(
				        sigAlg, new X509Principal(DN),
				        publicKey, null, privateKey,"BC");
			} catch (NoSuchProviderException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// Bouncy Castle Base64 output has no line breaks or PEM markers, so the removals below
			// leave this string unchanged in practice.
			String strPEMCSR = new String(
					org.bouncycastle.util.encoders.Base64
							.encode(pcks10Request.getEncoded()));

			strCSR = strPEMCSR.replaceAll(
					"-----BEGIN NEW CERTIFICATE REQUEST-----\r\n", "");
			strCSR = strCSR.replaceAll(
					"-----END NEW CERTIFICATE REQUEST-----\r\n", "");
			strCSR = strCSR.replaceAll("\r\n", "");

			// \s lets each marker match with any single whitespace character between its words.
			strCSR = strCSR.replaceAll(
					"-----BEGIN\\sNEW\\sCERTIFICATE\\sREQUEST-----", "");
			strCSR = strCSR.replaceAll(
					"-----END\\sNEW\\sCERTIFICATE\\sREQUEST-----", "");
			strCSR = strCSR.replaceAll("\r", "").replaceAll("\n", "");

			return strCSR;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure is printed and reaches the caller only as null.
		return null;
    }
    
    public String generateCSR(String alg,int size, String cn)
	{

		try {
			
			String strCSR = "";
			String sigAlg = "SHA1WithRSA";

			if (alg != null && alg.length() > 0 ) {
				sigAlg = alg;
			} else {
				sigAlg = "SHA1WithRSA";
			}

			// A size of 0 means the 1024-bit default; any other value goes to the generator as the
			// RSA modulus length.
			int algSize = 1024;
			if(size !=0) {
				algSize = size;
			}

			Security.addProvider(new BouncyCastleProvider());

			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
			kpg.initialize(algSize);
			// The new pair is kept in kp because otherwise the private key would be lost;
			// generatePkcs12 needs it to pair with the issued certificate.
			kp = kpg.generateKeyPair();
			
			PublicKey publicKey = kp.getPublic();

			PrivateKey privateKey = kp.getPrivate();


			Signature signature = java.security.Signature.getInstance(sigAlg);
			signature.initSign(privateKey);

			commonname = "defaultUserName";
			if(cn !=null && cn.length()>0){
				commonname = cn;
			}

			String usersubject = "CN=" + commonname + ",C=CN";
			System.out.println(usersubject);
			

			// Unlike generateRenewCSR, the request is built with the JDK-internal PKCS10 class and
			// printed as PEM text.
			PKCS10 pkcs10 = new PKCS10(publicKey);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				X500Name x500Name = new X500Name(usersubject);
				pkcs10.encodeAndSign(x500Name, privateKey, sigAlg);
				
				PrintStream ps = new PrintStream(baos);
				// print writes BEGIN and END NEW CERTIFICATE REQUEST markers around line-wrapped
				// Base64, which the replacements below strip to leave bare Base64.
				pkcs10.print(ps);

			} catch (Exception e) {
				// A signing failure is only printed; baos then stays empty, so the method returns
				// an empty string, not null.
				e.printStackTrace();
			}

			String strPEMCSR = baos.toString();

			// The CRLF forms are removed first; the \s patterns and the final pass also catch
			// output whose lines end in plain \n.
			strCSR = strPEMCSR.replaceAll(
					"-----BEGIN NEW CERTIFICATE REQUEST-----\r\n", "");
			strCSR = strCSR.replaceAll(
					"-----END NEW CERTIFICATE REQUEST-----\r\n", "");
			strCSR = strCSR.replaceAll("\r\n", "");

			strCSR = strCSR.replaceAll(
					"-----BEGIN\\sNEW\\sCERTIFICATE\\sREQUEST-----", "");
			strCSR = strCSR.replaceAll(
					"-----END\\sNEW\\sCERTIFICATE\\sREQUEST-----", "");
			strCSR = strCSR.replaceAll("\r", "").replaceAll("\n", "");

			return strCSR;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    
	public String generatePkcs12(String password,KeyPair kp,String certSignBufp7)
	{
		try {
			// Line breaks are removed so the Base64 certificate decodes as one string.
			certSignBufp7 = certSignBufp7.replaceAll("\r\n", "");
			certSignBufp7 = certSignBufp7.replaceAll("\r", "").replaceAll("\n", "");

			X509Certificate cert = CertUtils.getX509CertificateFromBase64(certSignBufp7);

			// The chain holds only this one certificate, with no issuers.
			Certificate[] chain = { cert };

			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Loading from null creates an empty store.
			ks.load(null, password.toCharArray());
			// The alias comes from the commonname field, while the private key comes from the kp
			// argument; one password protects both entry and store.
			ks.setKeyEntry(commonname, kp.getPrivate(), password.toCharArray(), chain);
			ByteArrayOutputStream bytesos = new ByteArrayOutputStream();
			ks.store(bytesos, password.toCharArray());
			return new String(org.bouncycastle.util.encoders.Base64
					.encode(bytesos.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

        
	}
	
	public String changePWD(String certpath,String oldpassword, String newpassword, String key) {
		
		// Empty path or passwords return null; a null argument throws NullPointerException here,
		// outside the try.
		if(!certpath.equalsIgnoreCase("")&&!oldpassword.equalsIgnoreCase("") && !newpassword.equalsIgnoreCase(""))
		{
			try {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				char[] password = oldpassword.toCharArray();
				// The file on disk is Triple-DES encrypted with key, so it is decrypted into
				// memory before parsing.
				InputStream fis = new ByteArrayInputStream(this.decryptCertFile(certpath,key));
				ks.load(fis, password);
				String aliases = "";
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					aliases=e.nextElement();
				}
		        // Uses the last alias, as the other store readers do, with the old password for
		        // the key as well.
		        PrivateKey myPrivateKey = (PrivateKey) ks.getKey(aliases, password);
				fis.close();

		        KeyStore newks = KeyStore.getInstance("PKCS12");
		        newks.load(null, newpassword.toCharArray());
		        // Key and chain are copied under the same alias into a new store sealed with
		        // newpassword; the result goes back as Base64 and nothing is written to certpath.
		        newks.setKeyEntry(aliases, myPrivateKey, newpassword.toCharArray(), ks.getCertificateChain(aliases));	
		        ByteArrayOutputStream bytesos = new ByteArrayOutputStream();
		        newks.store(bytesos,newpassword.toCharArray());
		        return new String(org.bouncycastle.util.encoders.Base64
						.encode(bytesos.toByteArray()));
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	public Certificate getCertBuf(String certpath,String password, String key) {
		if(!certpath.equalsIgnoreCase("") && !password.equalsIgnoreCase(""))
		{
			try {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				char[] pwd = password.toCharArray();
			    InputStream fis = new ByteArrayInputStream(this.decryptCertFile(certpath,key));
				ks.load(fis, pwd);
				String aliases = "";
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					aliases=e.nextElement();
					System.out.println(aliases);
				}
				// Certificate of the last alias; null on empty input, a wrong key or password, or
				// any other failure.
				return ks.getCertificate(aliases); 
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
    public String GetCertIntoP12File(String certBufP12, String certbufsign,String password)
    {
		try {
			certbufsign = certbufsign.replaceAll("\r\n", "");
			certbufsign = certbufsign.replaceAll("\r", "").replaceAll("\n", "");

			// This certificate becomes the entry's entire chain, replacing whatever chain the
			// store held.
			Certificate x509newcert = CertUtils.getX509CertificateFromBase64(certbufsign);
			
			Certificate[] certchain = { x509newcert };
				
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] pwd = password.toCharArray();
		    // certBufP12 is a Base64 PKCS#12 such as generatePkcs12 or changePWD return; one
		    // password opens the store and key and also seals the rebuilt store.
		    ByteArrayInputStream bytesis = new ByteArrayInputStream(org.bouncycastle.util.encoders.Base64.decode(certBufP12));
		    ks.load(bytesis, pwd);
			String aliases = "";
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				aliases=e.nextElement();
				System.out.println(aliases);
			}	

			PrivateKey privateKey = (PrivateKey) ks.getKey(aliases, password
					.toCharArray());
			KeyStore newks = KeyStore.getInstance("PKCS12");
			newks.load(null, password.toCharArray());

			newks.setKeyEntry(aliases, privateKey, password.toCharArray(),
					certchain);
			ByteArrayOutputStream bytesos = new ByteArrayOutputStream();
			newks.store(bytesos, password.toCharArray());
			return new String(org.bouncycastle.util.encoders.Base64
					.encode(bytesos.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
	
	public Certificate[] getCertPath(byte[] P7b) {
		// Starts empty so a parse failure returns a zero-length array instead of null.
		Certificate[] certs = {};
		try {
		    ByteArrayInputStream stream = new ByteArrayInputStream(P7b);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection c = cf.generateCertificates(stream);
			Iterator i = c.iterator();
			// x counts down from the size, so the array is filled in reverse: with three
			// certificates the first one read goes to index 2 and the last to index 0.
			int x = c.size();
			certs = new Certificate[c.size()];
			System.out.println(x);
			while (i.hasNext()) {
				x-=1;
				Certificate cert = (Certificate) i.next();
				certs[x] = cert;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return certs;
	}

    public byte[] decryptCertFile(String certpath, String key) throws Exception{
        // The key string's default-charset bytes are the raw Triple-DES key, so the same string
        // and charset must be used as in cryptCertFile.
        SecretKey desKey = new SecretKeySpec(key.getBytes(),"DESede");
        // ECB with PKCS5 padding has to match cryptCertFile exactly, or doFinal fails or yields
        // garbage.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, desKey);
        byte[] certData = FileUtils.readBytesFromFile(certpath);
        return cipher.doFinal(certData);
    }
    /**
     * Mirror of decryptCertFile: its output is the form that decryptCertFile expects to read from
     * certpath with the same key string.
     */
    public byte[] cryptCertFile(byte[] certBuf, String key) throws Exception{
        SecretKey desKey = new SecretKeySpec(key.getBytes(),"DESede");
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, desKey);
       return cipher.doFinal(certBuf);
    }
}
