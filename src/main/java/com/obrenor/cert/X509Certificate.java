/*
 * Extends BouncyCastle's X509CertificateObject with factory methods and string helpers. Each
 * factory reaches engineGenerateCertificate, which peeks at up to two bytes. Empty input gives
 * null. A first byte other than 0x30 goes to readPEMCertificate, 0x30 followed by 0x80 goes to
 * readPKCS7Certificate, and any other 0x30 input goes to readDERCertificate. The PEM path drops
 * armor lines and decodes Base64 back into the DER path. Instance helpers format DN and serial
 * strings through CertUtils and read one extension by OID.
 */
package com.obrenor.cert;

import com.obrenor.util.CertUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

public class X509Certificate extends X509CertificateObject
{
	private static final long serialVersionUID = -6185937594117975468L;
	/**
	 * OID of the extension read by getAccountHash; it is public and not final, so changing it
	 * affects every instance.
	 */
	public static String AccountHashOID = "1.2.156.112535.1.2.1";
	/**
	 * The standard servlet request attribute under which containers expose the client certificate
	 * chain.
	 */
	protected static String certAttrName = "javax.servlet.request.X509Certificate"; 
    
    public X509Certificate(
        X509CertificateStructure c)
    throws CertificateParsingException
    { 
        super(c);
    }
    
    public static X509Certificate getInstanceFromFile(String certFileName) throws FileNotFoundException,CertificateException {
    	FileInputStream fis = new FileInputStream(certFileName);
    	try {
    		return engineGenerateCertificate(fis);
    	} finally {
    		try {
    			fis.close();
    		} catch (IOException e) {
    			// failure to close is not relevant to the parsed result
    		}
    	}
    }
    
    public static X509Certificate getInstance(java.security.cert.X509Certificate cert) throws CertificateEncodingException, CertificateException {
    	return getInstance(cert.getEncoded());
    }
    
    public static X509Certificate getInstance(String pemCertString) throws CertificateException{
    	ASN1InputStream in = new ASN1InputStream(pemCertString.getBytes());
    	return engineGenerateCertificate(in);
    }
    
    public static X509Certificate getInstance(byte[] derCertEncoded) throws CertificateException {
    	ASN1InputStream in = new ASN1InputStream(derCertEncoded);
    	return engineGenerateCertificate(in);
    }
    
	public static X509Certificate getInstance(InputStream in) throws CertificateException {
		return engineGenerateCertificate(in);
	}
	
	public String getICASubjectDNString(){
		// Only the first match is replaced: "CN=a, E=x@y" becomes "CN=a, emailAddress=x@y".
		return getSubjectDNString().replaceFirst("E=", "emailAddress=");
	}
	
	public String getICAIssuerDNString(){
		return getIssuerDNString().replaceFirst("E=", "emailAddress=");
	}	
	
	public String getSubjectDNString(){
		// Both DN getters format the JCA X500Principal through CertUtils, and the Names and ICA
		// helpers build on their output.
		return CertUtils.getX509NameString(getSubjectX500Principal());
	}
	
	public String getIssuerDNString(){
		return CertUtils.getX509NameString(getIssuerX500Principal());
	}
	
	public Names getSubjectNames(){
		return CertUtils.parseDistinguishName(getSubjectDNString(), null);
	}
	
	public Names getIssuerNames(){
		return CertUtils.parseDistinguishName(getIssuerDNString(), null);
	}
	

	public String getHexSerialNumber(){
		// toString(16) gives lowercase hex without leading zeros, so 255 becomes "ff" before
		// CertUtils reformats it.
		return CertUtils.getIEValidSerialNumber(this.getSerialNumber().toString(16));
	}
	
	public String getICASerialNumber(){
		return CertUtils.getICAValidSerialNumber(this.getSerialNumber().toString(16));
	}
	
	public boolean isOnValidPeriod(){
		Date notBefore = getNotBefore();
		Date notAfter = getNotAfter();
		Date now = new Date();
		return !now.before(notBefore) && !now.after(notAfter);
	}
	
	/**
	 * Any exception from the public-key check, not only a bad signature, yields false.
	 */
	public boolean verify(X509Certificate cACert){
		try {
			verify(cACert.getPublicKey());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public String getCRLDistributionPointURL(){			 
		try {
			return CertUtils.getCRLDistributionPointURL(this);
		} catch (IOException e) {
			// An IOException is printed to standard error and the method returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber(){			 
		return CertUtils.getIssuerAndSerialNumber(this);
	}
	
	public String getCertID(){			 
		return CertUtils.getCertID(this);
	}
	
	public String getAccountHash(){
		byte[] extValue = CertUtils.getExtensionValue(this, AccountHashOID);
		// The extension bytes become text in the platform default charset; a missing extension
		// gives null.
		if(extValue!=null)
			return new String(extValue);
		else 
			return null;
	}
       
	private static X509Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException
    {
		try{
	        if (!inStream.markSupported()){
	            inStream = new BufferedInputStream(inStream);
	        }
	        // Marks before peeking so reset can rewind both bytes read; the wrapper above makes
	        // mark supported.
	        inStream.mark(10);
	        int tag = inStream.read();
	        // Empty input returns null instead of throwing.
	        if (tag==-1) {
				return null;
			} else if (tag != 0x30){
	            inStream.reset();
	
	            return readPEMCertificate(inStream);
	        } else {
				int openSSLPKCS7Flag = inStream.read();
				// A length byte of 0x80 means indefinite length, which DER never uses.
				if (openSSLPKCS7Flag == 0x80) {
					inStream.reset();
					return readPKCS7Certificate(inStream);
				} else {
					inStream.reset();
					return readDERCertificate(inStream);
				}
	        }		
		} catch(Exception e){
            // Any failure is rethrown as a CertificateException carrying only the original
            // exception's text.
            throw new CertificateException(e.toString());
        }
    }
    
	private static String readLine(InputStream in)throws IOException{
		StringBuffer l = new StringBuffer();
		int c;
		// Same line rule as the CRL reader: carriage returns are dropped, and null comes only at
		// end of stream with nothing read.
		while ((c = in.read()) != '\n' && c >= 0){
			if (c == '\r')
			{
				continue;
			}
			l.append((char) c);
		}
		if ((l.length() == 0) && (c < 0)) {
			return null;
		}

		return l.toString();
	}
  
    private static X509Certificate readDERCertificate(
        InputStream in) throws IOException,CertificateParsingException
    {
        ASN1InputStream dIn = new ASN1InputStream(in);         
        // Only the first ASN.1 object is read, and it must be a SEQUENCE or the cast throws.
        ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
        return new X509Certificate(X509CertificateStructure.getInstance(seq));
    }
    
    // Used for indefinite-length encodings; parsed the same way as DER.
    private static X509Certificate readPKCS7Certificate(
            InputStream in) throws IOException,CertificateParsingException
        {        	
            ASN1InputStream dIn = new ASN1InputStream(in);
            ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
            return new X509Certificate(X509CertificateStructure.getInstance(seq));
        }
    
    private static X509Certificate readPEMCertificate(InputStream in)
	throws IOException, CertificateParsingException {
		StringBuffer pemBuf = new StringBuffer();
		String line;
		// Only exact armor lines are skipped; every other line is joined into the Base64 text.
		while ((line = readLine(in)) != null) {
			if (line.equals("-----BEGIN CERTIFICATE-----")
					|| line.equals("-----BEGIN X509 CERTIFICATE-----")
					|| line.equals("-----END CERTIFICATE-----") 
					|| line.equals("-----END X509 CERTIFICATE-----")) {
				continue;
			}
			pemBuf.append(line);    
		}
		if (pemBuf.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(Base64
					.decode(pemBuf.toString()));
			return readDERCertificate(bIn);
		}
		// No content lines means no certificate, returned as null.
		return null;
	}
}
