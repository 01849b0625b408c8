/*
 * Holds one CA's certificate and its current CRL, both loaded from configured files when the
 * object is built, and hands out the CRL to callers. Each call to getX509CRL takes the semaphore's
 * read side and checks the CRL. If the CRL is missing or outside its validity period, it starts a
 * background CRLDownloadThread given this object. setX509CRL swaps in a CRL under the exclusive
 * lock and sets m_status back to idle. m_status is the shared flag that keeps downloads to one at
 * a time.
 */
package com.obrenor.cvm;

import com.obrenor.cert.Names;
import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;
import com.obrenor.util.Semaphore;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRLContext {

	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	private String m_CaAlias;
	/**
	 * 当前独立CA的CRL列表
	 */
	private X509CRL m_X509CRL = null;
	/**
	 * 独立CA证书 CA证书
	 */
	private X509Certificate m_CaCert = null;
	private String m_CAFilePath = null;
	/**
	 * 配置文件中配置的CRL下载地址
	 */
	private String m_CrlUrl = null;
	/**
	 * 用户证书中CRL DP可用的下载地址
	 */
	private String m_UserCrlUrl = null;
	private String m_CrlFilePath = null;
	private String m_AccountHash = null;
	private int[] m_RetryPolicy = null;
	private boolean m_isNotCheckCRL = false;

	private Semaphore m_semaphore = new Semaphore(); // 多读/排他访问 同步对象
	private int m_status = 0; // 0:空闲，1：下载中

	/**
	 * @param P_CRLContextConfInfo
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public CRLContext(CRLContextConfInfo P_CRLContextConfInfo) throws IOException,
			CertificateException, NoSuchProviderException {
		m_CaCert = X509Certificate.getInstanceFromFile(P_CRLContextConfInfo
				.getCAFilePath()); // 构造CA证书对象
		m_CAFilePath = P_CRLContextConfInfo.getCAFilePath();
		m_CrlFilePath = P_CRLContextConfInfo.getCRLFilePath(); // 初始化默认的CRL存放路径
		m_CrlUrl = P_CRLContextConfInfo.getCRLUrl();
		m_RetryPolicy = P_CRLContextConfInfo.getRetryPolicy();
		Names names = m_CaCert.getSubjectNames();
		// The alias is the subject CN if there is one; otherwise it is the first value of
		// whichever key the subject names enumerate first.
		m_CaAlias = names.getItem("CN") != null ? names.getItem("CN")
				: (String) names.getItems((String) names.keys().nextElement())
						.elementAt(0);
		m_isNotCheckCRL = P_CRLContextConfInfo.isNotCheckCRL();
		m_AccountHash = P_CRLContextConfInfo.getAccountHash();
		// 构造CRL对象
		try {
			// If the file cannot be read, the exception is only logged and m_X509CRL stays null,
			// so construction still succeeds.
			m_X509CRL = X509CRL.getInstanceFromFile(m_CrlFilePath);
			// The signature check is skipped when isNotCheckCRL is set; otherwise a CRL that does
			// not verify against the CA key is dropped.
			if (!m_isNotCheckCRL && !isCRLIssuedByLegalCA(m_X509CRL, m_CaCert)) {
				// 如果加载的CRL不是由指定的CA颁发的，丢弃该CRL
				log.warn("(" + m_CaAlias + ")" + "下载到的CRL不是由指定CA颁发的。");
				m_X509CRL = null;
			}
			log.info("加载CRL成功(" + m_CaAlias + ")," + "(CrlFilePath:"
					+ m_CrlFilePath + ")。");
		} catch (Exception e) {
			log.warn("(" + m_CaAlias + ")" + "读取CRL文件错误：[" + e.getMessage()
					+ "]" + m_CrlFilePath);
		}
		// Run once at the end so that, with no valid CRL loaded and a URL known, a download starts
		// straight away.
		getX509CRL();
	}

	public boolean isCRLIssuedByLegalCA(X509CRL P_X509CRL, X509Certificate caCert) {
		try {
			// Any exception from verify, including one from a null CRL, is turned into false.
			P_X509CRL.verify(caCert.getPublicKey());
			return true;
		} catch (Exception e) {
			log.debug(e.getMessage());
			return false;
		}
	}

	public X509Certificate getCaCert() {
		return m_CaCert;
	}

	/**
	 * 获得用户证书中CRL列表的可用下载地址
	 * 
	 * @param P_UserCrlUrl
	 * @return 指定用户证书所在独立CA的CRL列表
	 */
	public X509CRL getX509CRL(String P_UserCrlUrl) {
		// The user URL is kept on this shared context, replacing any earlier one for later calls
		// too.
		m_UserCrlUrl = P_UserCrlUrl;
		return getX509CRL();
	}

	/**
	 * 获得独立根所用户证书的CRL列表
	 * 
	 * @return 指定用户证书所在独立根的CRL列表
	 */
	public X509CRL getX509CRL() {
		try {
			m_semaphore.waitReadSemaphore(); // 取得读信号量

			// Both a null CRL at startup and an expired one lead to a download attempt.
			if (m_X509CRL == null || !m_X509CRL.isOnValidPeriod()) {
				/**
				 * CVM启动时m_X509CRL为null 或者 CRL过期了
				 */
				if (m_CrlUrl != null || m_UserCrlUrl != null) {
					if (m_status == 0) { // 如果空闲就启动下载线程
						synchronized (this) { // 实现单线程原子操作
							// Checked again under the lock because another thread may have started
							// a download between the first check and entering synchronized.
							if (m_status == 0) {
								// Set before start so other threads reading m_status skip starting
								// their own thread.
								setDownloading(); // 启动前置为下载中，其他线程不再启动
								CRLDownloadThread thread = new CRLDownloadThread(
										this);
								thread.start();
							}
						}
					} else {
						// 如果下载线程已经启动了，就直接退出，使用旧的CRL来进行验证
						log.info("(" + m_CaAlias + ")" + "已经启动了下载线程，退出……");
					}
				} else {
					log.error("(" + m_CaAlias + ")" + "无法从配置文件或用户证书中取得CRL下载地址。");
				}
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} finally {
			m_semaphore.releaseReadSemaphore(); // 释放读信号量
		}
		// The download runs asynchronously, so this returns whatever CRL is current, which may
		// still be null or expired.
		return m_X509CRL;
	}

	public void setX509CRL(X509CRL P_X509CRL) {
		try {
			m_semaphore.lock();
			m_X509CRL = P_X509CRL;
			m_status = 0; // 标识为空闲状态
		} catch (InterruptedException e) {
			return;
		} finally {
			m_semaphore.unlock();
		}
	}

	public int[] getRetryPolicy() {
		return m_RetryPolicy;
	}

	public int getStatus() {
		return m_status;
	}

	public void setDownloaded() {
		m_status = 0;
	}

	public void setDownloading() {
		m_status = 1;
	}

	public String getCrlUrl() {
		return m_CrlUrl;
	}

	public void setCrlUrl(String P_strUrl) {
		m_CrlUrl = P_strUrl;
	}

	public String getUserCrlUrl() {
		return m_UserCrlUrl;
	}

	public String getCrlFilePath() {
		return m_CrlFilePath;
	}

	public String getCaAlias() {
		return m_CaAlias;
	}

	public boolean isNotCheckCRL() {
		return m_isNotCheckCRL;
	}

	public String getCAFilePath() {
		return m_CAFilePath;
	}

	public String getAccountHash() {
		return m_AccountHash;
	}
}
