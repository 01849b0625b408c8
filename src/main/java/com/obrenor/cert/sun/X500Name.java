/*
 * Parses DER name bytes into one RDN per element of the outer SEQUENCE, keeping encoding order,
 * and renders them in reverse as an RFC 1779 string.
 */
package com.obrenor.cert.sun;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 * DER编码的X.500名称：RDN的SEQUENCE
 */
public class X500Name {

	protected RDN[] names;

	public X500Name(byte[] name) throws IOException {
		DerValue[] rdnValues = new DerInputStream(name).getSequence(5);
		this.names = new RDN[rdnValues.length];
		for (int i = 0; i < rdnValues.length; i++) {
			this.names[i] = new RDN(rdnValues[i]);
		}
	}

	/**
	 * @return RFC1779格式的名称，最重要的RDN在最后，以“, ”分隔
	 */
	public String getRFC1779Name() {
		StringBuilder sb = new StringBuilder();
		// Walks from the last RDN to the first; for example, RDNs encoded as C, O, CN come out as
		// "CN=…, O=…, C=…".
		for (int i = this.names.length - 1; i >= 0; i--) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(this.names[i].toRFC1779String());
		}
		return sb.toString();
	}
}
