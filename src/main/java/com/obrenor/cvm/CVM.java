/*
 * Maps a certificate to a CertificateStatus code. It picks the configured CA whose subject DN
 * equals the certificate's issuer DN, then checks the signature, the optional account hash, the
 * validity period and, unless disabled, the CRL. Contexts are built from cvm.xml and rebuilt
 * whenever the file's bytes differ from those last loaded; the synchronized getCRLContexts guards
 * this static state. A read or parse failure clears the cache, and verification returns
 * CVM_INIT_ERROR until the file loads again.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;
import com.obrenor.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 证书验证：按cvm.xml中配置的CA和CRL检查证书状态
 */
public class CVM {

	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	private static final String DEFAULT_CONFIG_FILE_NAME = "cvm.xml";

	/**
	 * 已加载的cvm.xml内容，文件内容变化时重新加载
	 */
	private static byte[] loadedConfig = null;

	/**
	 * Built from loadedConfig; null before the first successful load and after any failed one.
	 */
	private static Vector crlContexts = null;

	/**
	 * 验证证书
	 * 
	 * @return CertificateStatus中的状态码
	 */
	public static int verifyCertificate(java.security.cert.X509Certificate cert) {
		Vector contexts = getCRLContexts();
		if (contexts == null) {
			return CertificateStatus.CVM_INIT_ERROR;
		}
		X509Certificate userCert;
		try {
			userCert = X509Certificate.getInstance(cert);
		} catch (Exception e) {
			// A certificate that cannot be converted is reported as ILLEGAL_ISSUER.
			return CertificateStatus.ILLEGAL_ISSUER;
		}
		CRLContext context = null;
		// The first context whose subject DN matches is used, so a later CA with the same subject
		// DN in cvm.xml is never consulted.
		for (int i = 0; i < contexts.size() && context == null; i++) {
			CRLContext candidate = (CRLContext) contexts.elementAt(i);
			if (candidate.getCaCert().getSubjectDNString().equals(userCert.getIssuerDNString())) {
				context = candidate;
			}
		}
		if (context == null) {
			return CertificateStatus.UNKNOWN_ISSUER;
		}
		if (!userCert.verify(context.getCaCert())) {
			return CertificateStatus.ILLEGAL_ISSUER;
		}
		// Checked only when the context sets an AccountHash, and compared ignoring case.
		if (context.getAccountHash() != null && !context.getAccountHash().equalsIgnoreCase(userCert.getAccountHash())) {
			return CertificateStatus.ACCOUNT_MISMATCH;
		}
		// Expiry is recorded rather than returned at once, so a revoked certificate past its
		// period reports REVOKED_AND_EXPIRED instead of plain EXPIRED.
		boolean expired = !userCert.isOnValidPeriod();
		if (!context.isNotCheckCRL()) {
			// The certificate's CRL distribution point URL is passed to the context; a null result
			// gives CRL_UNAVAILABLE.
			X509CRL crl = context.getX509CRL(userCert.getCRLDistributionPointURL());
			if (crl == null) {
				return CertificateStatus.CRL_UNAVAILABLE;
			}
			if (crl.isRevoked(userCert)) {
				return expired ? CertificateStatus.REVOKED_AND_EXPIRED : CertificateStatus.REVOKED;
			}
		}
		return expired ? CertificateStatus.EXPIRED : CertificateStatus.VALID;
	}

	/**
	 * cvm.xml所在位置：类目录所在的目录（如WEB-INF/classes对应WEB-INF/cvm.xml）
	 */
	public static String getConfigFileName() throws UnsupportedEncodingException {
		// The classpath root is URL-decoded and cut at the first "classes" anywhere in it; for
		// example /opt/app/target/classes/ gives /opt/app/target/cvm.xml, and a root without
		// "classes" gets cvm.xml appended directly.
		String configPath = URLDecoder.decode(CVM.class.getResource("/").getPath().replaceAll("%20", " "), "utf-8");
		int classesPos = configPath.indexOf("classes");
		return (classesPos < 0 ? configPath : configPath.substring(0, classesPos)) + DEFAULT_CONFIG_FILE_NAME;
	}

	private static synchronized Vector getCRLContexts() {
		try {
			String configFileName = getConfigFileName();
			byte[] config = FileUtils.readBytesFromFile(configFileName);
			// Reloading is decided by content: an unchanged file reuses the cached contexts, and
			// the initial null in loadedConfig forces a load on the first read.
			if (!Arrays.equals(config, loadedConfig)) {
				crlContexts = loadCRLContexts(config, new File(configFileName).getParentFile());
				// loadedConfig is updated only after parsing succeeds, so a bad file is parsed
				// again on every call.
				loadedConfig = config;
			}
		} catch (Exception e) {
			log.error("CVM初始化错误：" + e.getMessage());
			loadedConfig = null;
			crlContexts = null;
		}
		return crlContexts;
	}

	private static Vector loadCRLContexts(byte[] config, File configParent) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		NodeList nl = factory.newDocumentBuilder().parse(new ByteArrayInputStream(config))
				.getElementsByTagName("CRLContext");
		Vector contexts = new Vector();
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			CRLContextConfInfo info = new CRLContextConfInfo();
			info.setCAFilePath(getPath(element, "CAFilePath", configParent));
			info.setCRLFilePath(getPath(element, "CRLFilePath", configParent));
			info.setCRLUrl(getText(element, "CRLUrl"));
			// A missing element or any text other than "true" (ignoring case) keeps CRL checking
			// on.
			info.setNotCheckCRL("true".equalsIgnoreCase(getText(element, "NotCheckCRL")));
			info.setAccountHash(getText(element, "AccountHash"));
			String retryPolicy = getText(element, "RetryPolicy");
			if (retryPolicy != null) {
				// For example "5, 30" becomes {5, 30}; a non-numeric item throws
				// NumberFormatException, which fails the whole load.
				String[] items = retryPolicy.split(",");
				int[] seconds = new int[items.length];
				for (int j = 0; j < items.length; j++) {
					seconds[j] = Integer.parseInt(items[j].trim());
				}
				info.setRetryPolicy(seconds);
			}
			contexts.add(new CRLContext(info));
		}
		return contexts;
	}

	private static String getText(Element element, String name) {
		NodeList nl = element.getElementsByTagName(name);
		// Reads the first matching descendant's first child; a missing element, no child, or empty
		// or whitespace-only text gives null.
		if (nl.getLength() == 0 || nl.item(0).getFirstChild() == null) {
			return null;
		}
		String text = nl.item(0).getFirstChild().getNodeValue().trim();
		return "".equals(text) ? null : text;
	}

	/**
	 * 相对路径按cvm.xml所在目录解析
	 */
	private static String getPath(Element element, String name, File configParent) {
		String path = getText(element, name);
		// Absolute paths are kept; a relative ca.cer with the config in /srv/app becomes
		// /srv/app/ca.cer.
		if (path == null || new File(path).isAbsolute()) {
			return path;
		}
		return new File(configParent, path).getPath();
	}
}
