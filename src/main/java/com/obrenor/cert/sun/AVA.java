/*
 * Holds one attribute type and value read from a DER SEQUENCE of an OID followed by a value, and
 * delegates both string forms to the JDK's internal AVA.
 */
package com.obrenor.cert.sun;

import java.io.IOException;

import sun.security.util.DerValue;

/**
 * 属性类型与值（AttributeValueAssertion）
 */
public class AVA {

	private sun.security.x509.AVA ava;

	AVA(DerValue derVal) throws IOException {
		if (derVal.tag != DerValue.tag_Sequence) {
			throw new IOException("X500 AVA");
		}
		this.ava = new sun.security.x509.AVA(derVal.data.getOID(), derVal.data.getDerValue());
	}

	public String toRFC1779String() {
		return this.ava.toRFC1779String();
	}

	public String toString() {
		return this.ava.toString();
	}
}
