/*
 * Turns DER-encoded distinguished names into BouncyCastle X509Name strings and splits such strings
 * into a Names map. It also reshapes hex serial numbers, pulls the CRL distribution point URI and
 * raw extension contents out of certificates, derives an MD5-based certificate ID, and converts
 * certificates to PEM and from Base64. The principal overload of getX509NameString feeds the byte
 * overload, which relies on toX509Name. getSubjectNames chains getX509NameString into
 * parseDistinguishName, and getIEValidSerialNumber builds on getICAValidSerialNumber. Every method
 * is static and no state is kept.
 */
package com.obrenor.util;

import com.obrenor.cert.Names;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class CertUtils {

	/**
	 * 按BouncyCastle的X509Name格式输出DN（邮件为E=）
	 */
	public static String getX509NameString(X500Principal principal) {
		return getX509NameString(principal.getEncoded());
	}

	/**
	 * @param name
	 *            DER编码的DN，或其中的RDN集合（不含外层SEQUENCE）
	 */
	public static String getX509NameString(byte[] name) {
		X509Name x509Name = toX509Name(name);
		return x509Name == null ? null : x509Name.toString();
	}

	/**
	 * Reads DER objects one by one. A SEQUENCE is taken as a whole Name and returned at once.
	 * Other objects, such as the RDN SETs of a name without its outer SEQUENCE, are collected and
	 * wrapped in a new SEQUENCE at end of input. A read error gives null.
	 */
	private static X509Name toX509Name(byte[] name) {
		try {
			ASN1InputStream in = new ASN1InputStream(name);
			ASN1EncodableVector rdns = new ASN1EncodableVector();
			DERObject obj;
			while ((obj = in.readObject()) != null) {
				if (obj instanceof ASN1Sequence) {
					return new X509Name((ASN1Sequence) obj);
				}
				rdns.add(obj);
			}
			return new X509Name(new DERSequence(rdns));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 解析DN字符串，同名属性的值保存在同一个Vector中
	 * 
	 * @param disNameStr
	 *            主题或发行者信息字符串
	 * @param delimiter
	 *            属性间的分隔符，为null时取“,”
	 * @return 以属性名为键的解析结果
	 */
	public static Names parseDistinguishName(String disNameStr, String delimiter) {
		if (delimiter == null) {
			delimiter = ",";
		}
		Names names = new Names();
		// split treats delimiter as a regular expression, whereas the re-join below inserts it as
		// plain text.
		String[] items = disNameStr.split(delimiter);
		String itemStr = "";
		// 从后向前读入信息，不含“=”的片段并入前一个属性值
		for (int i = items.length - 1; i >= 0; i--) {
			// With "CN=a,b,O=x", "O=x" gives O→x, and "b" has no "=" so it waits as ",b". "CN=a"
			// is then joined to it as "CN=a,b", giving CN→"a,b". Because of the backward walk,
			// repeated names are stored last-first, and text before the first "=" is never stored.
			itemStr = items[i] + itemStr;
			int pos = itemStr.indexOf("=");
			if (-1 == pos) {
				itemStr = delimiter + itemStr;
				continue;
			}
			// Only the name is trimmed; a value keeps its spaces, so "CN= a" stores " a".
			String name = itemStr.substring(0, pos).trim();
			String value = itemStr.substring(pos + 1);
			// 去掉可能存在的首尾引号
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			Vector values = names.getItems(name);
			if (values == null) {
				values = new Vector();
				names.put(name, values);
			}
			values.add(value);
			itemStr = "";
		}
		return names;
	}

	public static Names getSubjectNames(X509Certificate cert, String provider) {
		return parseDistinguishName(getX509NameString(cert.getSubjectX500Principal()), null);
	}

	/**
	 * ICA使用的序列号：偶数位的大写十六进制
	 */
	public static String getICAValidSerialNumber(String hexSerialNumber) {
		if (hexSerialNumber == null) {
			return null;
		}
		String sn = hexSerialNumber.toUpperCase();
		// "abc" becomes "ABC", which has odd length, so the result is "0ABC"; null stays null.
		return sn.length() % 2 == 0 ? sn : "0" + sn;
	}

	/**
	 * IE显示的序列号：以空格分隔的两位小写十六进制
	 */
	public static String getIEValidSerialNumber(String hexSerialNumber) {
		String sn = getICAValidSerialNumber(hexSerialNumber);
		if (sn == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Takes the padded string two characters at a time: "abc" → "0ABC" → "0A BC" → "0a bc".
		for (int i = 0; i < sn.length(); i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(sn.substring(i, i + 2));
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * @return 第一个CRL分发点的URI，没有时返回null
	 */
	public static String getCRLDistributionPointURL(X509Certificate cert) throws IOException {
		byte[] extValue = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		if (extValue == null) {
			return null;
		}
		// The extension value arrives wrapped in an OCTET STRING, which fromExtensionValue unwraps
		// before it is read as a CRLDistPoint.
		DistributionPoint[] points = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extValue))
				.getDistributionPoints();
		for (int i = 0; i < points.length; i++) {
			DistributionPointName dpName = points[i].getDistributionPoint();
			// Points with no name, or with a name relative to the CRL issuer, are skipped; the
			// first URI in the first full name wins.
			if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			GeneralName[] generalNames = GeneralNames.getInstance(dpName.getName()).getNames();
			for (int j = 0; j < generalNames.length; j++) {
				if (generalNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
					return DERIA5String.getInstance(generalNames[j].getName()).getString();
				}
			}
		}
		return null;
	}

	public static IssuerAndSerialNumber getIssuerAndSerialNumber(X509Certificate cert) {
		// The issuer is rebuilt from its DER bytes, so its RDN order is that of the encoding.
		return new IssuerAndSerialNumber(toX509Name(cert.getIssuerX500Principal().getEncoded()),
				cert.getSerialNumber());
	}

	/**
	 * 证书ID号：证书发行者名称、证书主题名称和证书序列号拼接后的MD5
	 */
	public static String getCertID(X509Certificate cert) {
		// The hashed string is the issuer string, the subject string and the serial in decimal,
		// joined with no separator.
		return CipherUtils.md5(getX509NameString(cert.getIssuerX500Principal())
				+ getX509NameString(cert.getSubjectX500Principal()) + cert.getSerialNumber());
	}

	/**
	 * @return 扩展值OCTET STRING中的内容，证书没有该扩展时返回null
	 */
	public static byte[] getExtensionValue(X509Certificate cert, String oid) {
		byte[] extValue = cert.getExtensionValue(oid);
		if (extValue == null) {
			return null;
		}
		try {
			// Unwraps the OCTET STRING around the extension so the caller gets its inner DER; a
			// read failure also gives null.
			return ((ASN1OctetString) new ASN1InputStream(extValue).readObject()).getOctets();
		} catch (IOException e) {
			return null;
		}
	}

	public static String X509CertificateToPEM(X509Certificate cert) throws CertificateEncodingException {
		String base64 = new String(Base64.encode(cert.getEncoded()));
		StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
		// Cuts the Base64 into 64-character lines, so 1000 characters give 15 full lines and one
		// line of 40.
		for (int i = 0; i < base64.length(); i += 64) {
			pem.append(base64, i, Math.min(base64.length(), i + 64)).append('\n');
		}
		return pem.append("-----END CERTIFICATE-----\n").toString();
	}

	public static X509Certificate getX509CertificateFromBase64(String base64Cert) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(base64Cert)));
	}
}
