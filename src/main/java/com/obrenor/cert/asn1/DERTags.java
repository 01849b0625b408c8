package com.obrenor.cert.asn1;

/**
 * ASN.1 标签常量
 */
public interface DERTags extends org.bouncycastle.asn1.DERTags {
}
