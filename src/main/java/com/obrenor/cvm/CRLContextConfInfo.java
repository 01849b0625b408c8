/*
 * Holds the values read from one CRLContext element of cvm.xml. CVM.loadCRLContexts fills it, with
 * relative file paths already resolved against the config directory, and passes it to the
 * CRLContext constructor.
 */
package com.obrenor.cvm;

/**
 * cvm.xml中一个&lt;CRLContext&gt;的配置
 */
public class CRLContextConfInfo {
	private String cAFilePath;
	private String cRLFilePath;
	private String cRLUrl;
	private int[] retryPolicy;
	/**
	 * Stays false unless the element's NotCheckCRL text equals "true" ignoring case.
	 */
	private boolean notCheckCRL = false;
	private String accountHash;

	public String getCAFilePath() {
		return cAFilePath;
	}

	public void setCAFilePath(String filePath) {
		cAFilePath = filePath;
	}

	public String getCRLFilePath() {
		return cRLFilePath;
	}

	public void setCRLFilePath(String filePath) {
		cRLFilePath = filePath;
	}

	public String getCRLUrl() {
		return cRLUrl;
	}

	public void setCRLUrl(String url) {
		cRLUrl = url;
	}

	/**
	 * @return CRL下载失败后每次重试前等待的秒数
	 */
	public int[] getRetryPolicy() {
		return retryPolicy;
	}

	public void setRetryPolicy(int[] retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	public boolean isNotCheckCRL() {
		return notCheckCRL;
	}

	public void setNotCheckCRL(boolean notCheckCRL) {
		this.notCheckCRL = notCheckCRL;
	}

	public String getAccountHash() {
		return accountHash;
	}

	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}
}
