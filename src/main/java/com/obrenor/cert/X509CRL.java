/*
 * Builds CRL objects, subclasses of BouncyCastle's X509CRLObject, from a URL, a file, a JCA CRL, a
 * string, bytes or a stream. Every source ends in engineGenerateCRL, which peeks at the first
 * byte. 0x30, the DER SEQUENCE tag, leads to readDERCRL. Anything else leads to readPEMCRL, which
 * drops the armor lines, Base64-decodes the rest and passes it to readDERCRL. Parse failures
 * surface as CRLException.
 */
package com.obrenor.cert;

import com.obrenor.util.CertUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.util.encoders.Base64;

public class X509CRL extends X509CRLObject
{
    public X509CRL(
        CertificateList c)
    throws CRLException
    {
        super(c);
    }
    public static X509CRL getInstanceFromURL(String uRLString) throws IOException,CRLException{
    	X509CRL x509CRL = null;
    	HttpURLConnection httpURL = null;
		try {
			URL url = new URL(uRLString);
			httpURL = (HttpURLConnection)url.openConnection();			
			// A browser-style User-agent header is sent before fetching, and the connection is
			// closed in finally whether or not parsing succeeds.
			httpURL.addRequestProperty("User-agent", "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
			InputStream in = httpURL.getInputStream();
			x509CRL = getInstance(in);						
		} finally{
			if (httpURL != null) {
				httpURL.disconnect();
			}
		}
		return x509CRL;
    }
    public static X509CRL getInstanceFromFile(String cRLFileName) throws FileNotFoundException,CRLException {
    	FileInputStream fis = new FileInputStream(cRLFileName);
    	try {
    		return engineGenerateCRL(fis);
    	} finally {
    		try {
    			fis.close();
    		} catch (IOException e) {
    			// failure to close is not relevant to the parsed result
    		}
    	}
    }
    
    public static X509CRL getInstance(java.security.cert.X509CRL crl) throws CRLException{
    	// Goes through the DER encoding so the result is this subclass.
    	return getInstance(crl.getEncoded());
    }
    
    public static X509CRL getInstance(String pemCRLString) throws CRLException{
    	// The string's bytes, in the platform default charset, go through the same first-byte
    	// check as a stream, so PEM text takes the PEM branch.
    	ASN1InputStream in = new ASN1InputStream(pemCRLString.getBytes());
    	return engineGenerateCRL(in);
    }
    
    public static X509CRL getInstance(byte[] derCRLEncoded) throws CRLException{
    	ASN1InputStream in = new ASN1InputStream(derCRLEncoded);
    	return engineGenerateCRL(in);
    }
	
	public static X509CRL getInstance(InputStream in) throws CRLException{
		return engineGenerateCRL(in);
	}
	
	public String getIssuerDNString(){
		return CertUtils.getX509NameString(getIssuerX500Principal());
	}
	
	public boolean isOnValidPeriod(){
		Date thisUpdate = getThisUpdate();
		Date nextUpdate = getNextUpdate();
		Date now= new Date();
		// nextUpdate is optional in a CRL; both dates must be present here, since Date.before and
		// Date.after throw on null.
		return !now.before(thisUpdate)&&!now.after(nextUpdate);
	}
	
	public static X509CRL engineGenerateCRL(
        InputStream     inStream)
        throws CRLException
    {
        // mark and reset need a stream that supports them; the 10-byte mark limit covers the
        // single byte peeked.
        if (!inStream.markSupported())
        {
            inStream = new BufferedInputStream(inStream);
        }
		try{
	        inStream.mark(10);
	        if (inStream.read() != 0x30)
	        {
	            inStream.reset();
	
	            return readPEMCRL(inStream);
	        }
	        else
	        {
	            inStream.reset();
	
	            return readDERCRL(inStream);
	        }		
		} catch(Exception e){
            // Any exception, from I/O, Base64 decoding or a wrong ASN.1 type, becomes a
            // CRLException that carries only its text.
            throw new CRLException(e.toString());
        }
    }
    private static X509CRL readDERCRL(
        InputStream in) throws IOException,CRLException
    {
  		ASN1InputStream dIn = new ASN1InputStream(in);
  		// Reads only the first ASN.1 object, which must be a SEQUENCE or the cast throws.
  		return new X509CRL(new CertificateList((ASN1Sequence) dIn.readObject()));
    }

    private static X509CRL readPEMCRL(
        InputStream in) throws IOException,CRLException
    {
        StringBuffer        pemBuf = new StringBuffer();
        String              line;
        // Only exact armor lines are dropped; every other line is joined into the Base64 text.
        while ((line = readLine(in)) != null){
            if (line.equals("-----BEGIN CRL-----")||line.equals("-----BEGIN X509 CRL-----")
            ||line.equals("-----END CRL-----")||line.equals("-----END X509 CRL-----"))
            {
                continue;
            }
            pemBuf.append(line);
        }
        if (pemBuf.length() != 0){
            ByteArrayInputStream  bIn = new ByteArrayInputStream(
                Base64.decode(pemBuf.toString()));
            return readDERCRL(bIn);
        }
        // Input with no content lines gives null rather than an exception.
        return null;
    }
    /**
     * Reads up to a line feed, drops carriage returns and maps each byte to one char. Returns null
     * only at end of stream with nothing read, so a final line with no terminator is still
     * returned.
     */
    private static String readLine(
        InputStream in) throws IOException
    {
        StringBuffer        l = new StringBuffer();
        int                 c;

        while ((c = in.read()) != '\n' && c >= 0)
        {
            if (c == '\r')
            {
                continue;
            }
            l.append((char)c);
        }
        if ((l.length() == 0) && (c < 0)){
            return null;
        }

        return l.toString();
    }
}
