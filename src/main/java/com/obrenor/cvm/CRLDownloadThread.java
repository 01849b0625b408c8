/*
 * Runs as a daemon for one CRLContext: it marks the context as downloading, and on each attempt
 * tries the user certificate's URL before the configured one. A CRL is kept only if the context
 * confirms it was issued by its CA certificate. On success the CRL is saved to the configured file
 * and handed to the context. After the last failed attempt the thread logs an error and calls
 * setDownloaded.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;
import com.obrenor.util.FileUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下载CRL的线程：先取用户证书中的CRL分发点，再取配置的CRL地址，失败后按RetryPolicy重试
 */
public class CRLDownloadThread extends Thread {

	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	private CRLContext context;

	public CRLDownloadThread(CRLContext context) {
		this.context = context;
		setDaemon(true);
	}

	public void run() {
		context.setDownloading();
		int[] retryPolicy = context.getRetryPolicy();
		// RetryPolicy "5,30" gives three attempts, sleeping 5 s before the second and 30 s before
		// the third; with no policy there is a single attempt.
		int attempts = retryPolicy == null ? 1 : retryPolicy.length + 1;
		for (int i = 0; i < attempts; i++) {
			if (i > 0) {
				try {
					Thread.sleep(retryPolicy[i - 1] * 1000L);
				} catch (InterruptedException e) {
					// An interrupt during a wait ends the retries and falls through to the failure
					// log and setDownloaded.
					break;
				}
			}
			X509CRL crl = download(context.getUserCrlUrl());
			if (crl == null) {
				crl = download(context.getCrlUrl());
			}
			if (crl != null) {
				save(crl);
				context.setX509CRL(crl);
				return;
			}
		}
		log.error("(" + context.getCaAlias() + ")" + "CRL下载失败。");
		context.setDownloaded();
	}

	private X509CRL download(String url) {
		if (url == null) {
			return null;
		}
		try {
			X509CRL crl = X509CRL.getInstanceFromURL(url);
			if (crl != null && context.isCRLIssuedByLegalCA(crl, context.getCaCert())) {
				log.info("(" + context.getCaAlias() + ")" + "下载CRL成功：" + url);
				return crl;
			}
			log.warn("(" + context.getCaAlias() + ")" + "下载到的CRL不是由指定CA颁发的：" + url);
		} catch (Exception e) {
			log.warn("(" + context.getCaAlias() + ")" + "下载CRL错误：[" + e.getMessage() + "]" + url);
		}
		return null;
	}

	private void save(X509CRL crl) {
		// With no CRL file configured the CRL lives only in the context. A failed write is only
		// logged, and setX509CRL still runs afterwards.
		if (context.getCrlFilePath() == null) {
			return;
		}
		try {
			FileUtils.saveBytesToFile(crl.getEncoded(), context.getCrlFilePath());
		} catch (Exception e) {
			log.warn("(" + context.getCaAlias() + ")" + "保存CRL文件错误：[" + e.getMessage() + "]"
					+ context.getCrlFilePath());
		}
	}
}
