/*
 * Wraps the BouncyCastle X509Name in this subclass; getInstance returns an existing instance
 * unchanged and otherwise parses the object as an ASN.1 sequence.
 */
package com.obrenor.cert;

import org.bouncycastle.asn1.ASN1Sequence;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

	public X509Name(ASN1Sequence seq) {
		super(seq);
	}

	public static X509Name getInstance(Object obj) {
		if (obj instanceof X509Name) {
			return (X509Name) obj;
		}
		return new X509Name(ASN1Sequence.getInstance(obj));
	}
}
