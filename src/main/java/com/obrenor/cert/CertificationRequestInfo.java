/*
 * Wraps BouncyCastle's PKCS#10 CertificationRequestInfo and adds two helpers: one renders the
 * subject as a string, the other splits that string into a Names map.
 */
package com.obrenor.cert;

import com.obrenor.util.CertUtils;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertificationRequestInfo extends org.bouncycastle.asn1.pkcs.CertificationRequestInfo
{
  public CertificationRequestInfo(org.bouncycastle.asn1.x509.X509Name subject, SubjectPublicKeyInfo pkInfo, ASN1Set attributes)
  {
    super(subject, pkInfo, attributes);
  }
  public CertificationRequestInfo(ASN1Sequence seq)
  {
    super(seq);
  }
  public String getSubjectDNString()
  {
    // Re-reads the subject's ASN.1 form through this package's X509Name and returns that object's
    // toString.
    return X509Name.getInstance(super.getSubject().toASN1Object()).toString();
  }
  public Names getSubjectNames()
  {
    return CertUtils.parseDistinguishName(getSubjectDNString(), null);
  }
}
