/*
 * Extends the platform X.509 certificate implementation with helpers built on the issuer and
 * subject names. The names are rendered as RFC 1779 strings and split into maps from attribute to
 * values. The same strings, with the serial number, feed an identifier hash. Other helpers pull
 * CRL distribution point entries out of the extension's text form and check the validity window
 * against the current clock. The name parsers and the identifier all start from getSubjectDNString
 * and getIssuerDNString.
 */
package com.obrenor.cert.sun;

import com.obrenor.cert.Names;
import com.obrenor.util.CipherUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.X509CertImpl;

public class X509Certificate extends X509CertImpl {

	static final long serialVersionUID = 0L;

	public X509Certificate(byte[] certData) throws CertificateException {
		super(certData);
	}

	public X509Certificate(InputStream inputStream) throws CertificateException {
		super(inputStream);
	}

	public String getSubjectDNString() {
		// The encoded principal is decoded again with the package's X500Name to get the RFC 1779
		// form; on an IOException the trace is printed and null is returned.
		byte[] subjectDN = this.getSubjectX500Principal().getEncoded();

		String sDN = null;
		try {
			sDN = new X500Name(subjectDN).getRFC1779Name();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return sDN;
	}

	public String getIssuerDNString() {
		byte[] issuerDN = this.getIssuerX500Principal().getEncoded();

		String sDN = null;
		try {
			sDN = new X500Name(issuerDN).getRFC1779Name();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return sDN;
	}

	/**
	 * 获取证书主题信息
	 */
	public Names getSubjectNames() {
		return parseDistinguishName(this.getSubjectDNString());
	}

	/**
	 * 获取证书发行者信息
	 */
	public Names getIssuerNames() {
		return parseDistinguishName(this.getIssuerDNString());
	}

	/**
	 * 解析DN字符串，同名属性的值保存在同一个Vector中
	 * 
	 * @param disNameStr
	 *            主题或发行者信息字符串
	 * @return 以属性名为键的解析结果
	 */
	private Names parseDistinguishName(String disNameStr) {

		Names names = new Names();

		// 解析信息
		String[] Items = disNameStr.split(", ");

		// 属性信息列
		String itemStr = "";
		// 从后向前读入信息，不含“=”的片段并入前一个属性值
		for (int i = Items.length - 1; i >= 0; i--) {

			// Fragments are walked from the last one backward; a fragment with no "=" is prefixed
			// with ", " and held so it joins the fragment before it, e.g. "CN=Doe, Jane, O=Org"
			// yields O→[Org], then CN→[Doe, Jane].
			if (!itemStr.equals(""))
				itemStr = Items[i] + itemStr;
			else
				itemStr = Items[i];

			int pos = itemStr.indexOf("=");
			if (-1 == pos) {
				itemStr = ", " + itemStr;
			} else {
				// 获取属性名
				String name = itemStr.substring(0, pos);
				// 获取属性值
				String value = itemStr.substring(pos + 1, itemStr.length());

				// 去掉可能存在的首尾引号
				if (value.indexOf("\"") == 0
						&& value.length() - 1 == value.lastIndexOf("\"")) {
					value = value.substring(1, value.length());
					value = value.substring(0, value.length() - 1);
				}

				// Because fragments are read from the end, a repeated attribute collects its
				// values in reverse order of appearance.
				if (names.containsKey(name)) {
					Vector<String> vector = (Vector<String>) names.get(name);
					vector.add(value);
					names.remove(name);
					names.put(name, vector);
				} else {
					Vector<String> vector = new Vector<String>();
					vector.add(value);
					names.put(name, vector);
				}
				// Cleared so the next fragment starts a fresh attribute instead of joining this
				// one.
				itemStr = "";
			}
		}

		return names;
	}

	/**
	 * 取证书ID号，证书ID号是证书发行者名称、证书主题名称和证书序列号拼接后的MD5
	 */
	public String getCertID() {
		// Issuer string, subject string and the serial number's string form are joined with no
		// separator, and a null DN string enters the hash as "null".
		return CipherUtils.md5(this.getIssuerDNString() + this.getSubjectDNString() + this.getSerialNumber());
	}

	/**
	 * 获取所有CRL分发点
	 * <p>
	 * 结果为扩展文本中各个最内层方括号里的内容，如：<br>
	 * URIName: https://crl.example/xxx.crl<br>
	 * 
	 * @return 字符串列表，证书没有CRL分发点扩展时返回null
	 */
	public Vector getCRLDistributionPoints() {

		CRLDistributionPointsExtension crlDistributionPointsExtension = getCRLDistributionPointsExtension();

		if (crlDistributionPointsExtension == null)
			return null;

		String crlDistributionPoints = crlDistributionPointsExtension.toString();

		Vector arrCrlDistPoint = new Vector();

		// Positions of '[' are stacked so each ']' pairs with the nearest open bracket; the
		// trimmed text between them is kept only when it holds no brackets itself, so only
		// innermost groups survive, e.g. "[A [x] [y]]" gives "x" and "y".
		Stack stackPos = new Stack();
		char[] chars = crlDistributionPoints.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '[')
				stackPos.push(new Integer(i));
			else if (chars[i] == ']') {
				String partStr = crlDistributionPoints.substring(((Integer) stackPos
						.pop()).intValue() + 1, i).trim();

				if (!(partStr.indexOf("[") > -1
						|| partStr.indexOf("]") > -1))
					arrCrlDistPoint.add(partStr);
			}
		}

		return arrCrlDistPoint;
	}

	/**
	 * 判断证书是否过期
	 * @return 校验是否在有效期内
	 */
	public boolean isValid() {
		Date validityNotBefore = getNotBefore();
		Date validityNotAfter = getNotAfter();

		Date nowTime = new Date();
		// Both bounds are inclusive: a current time equal to notBefore or notAfter still counts as
		// valid.
		if (nowTime.before(validityNotBefore)
				|| nowTime.after(validityNotAfter)) {
			return false;
		} else {
			return true;
		}
	}

}
