package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

import java.util.Date;

/**
 * Holder for CRL download operation results.
 */
public class DownloadCRLResult extends OperationResult {
	/**
	 * CA cert serial number
	 */
	private String cASerialNumber;

	/**
	 * CRL buffer
	 */
	private String cRLBuf;

	/**
	 * begin date to valid
	 */
	private Date cRLLastUpdate;

	/**
	 * CRL update date
	 */
	private Date cRLNextUpdate;

	/**
	 * crl version
	 */
	private String cRLVersion;

	/**
	 * REVOKEID number.
	 */
	private String revokeIDEnd;

	/**
	 * CA cert name
	 */
	private String cAName;
	
	/**
	 * @return hex string of serial number(SN) of CA
	 */
	public String getCASerialNumber() {
		return cASerialNumber;
	}

	/**
	 * @param serialNumber
	 *            serial of ca certificate(HEX)
	 */
	public void setCASerialNumber(String serialNumber) {
		cASerialNumber = serialNumber;
	}

	/**
	 * @return CRL buffer
	 */
	public String getCRLBuf() {
		return cRLBuf;
	}

	/**
	 * @param buf
	 *            CRL buffer
	 */
	public void setCRLBuf(String buf) {
		cRLBuf = buf;
	}

	/**
	 * @return date used for crl updating last time
	 */
	public Date getCRLLastUpdate() {
		return cRLLastUpdate;
	}

	/**
	 * @param lastUpdate
	 *            last update date
	 */
	public void setCRLLastUpdate(Date lastUpdate) {
		cRLLastUpdate = lastUpdate;
	}

	/**
	 * @param lastUpdate
	 *            last update date string
	 */
	public void setCRLLastUpdate(String lastUpdate) {
		cRLLastUpdate = DateUtils.parseDateLongFormat(lastUpdate);
	}

	/**
	 * @return date for crl updating next time
	 */
	public Date getCRLNextUpdate() {
		return cRLNextUpdate;
	}

	/**
	 * @param nextUpdate
	 *            next update date
	 */
	public void setCRLNextUpdate(Date nextUpdate) {
		cRLNextUpdate = nextUpdate;
	}

	/**
	 * @param nextUpdate
	 *            next update date string
	 */
	public void setCRLNextUpdate(String nextUpdate) {
		cRLNextUpdate = DateUtils.parseDateLongFormat(nextUpdate);
	}

	/**
	 * @return crl version
	 */
	public String getCRLVersion() {
		return cRLVersion;
	}

	/**
	 * @param version
	 *            crl version
	 */
	public void setCRLVersion(String version) {
		cRLVersion = version;
	}

	/**
	 * @return REVOKEID number.
	 */
	public String getRevokeIDEnd() {
		return revokeIDEnd;
	}

	/**
	 * @param revokeIDEnd
	 *            REVOKEID number.
	 */
	public void setRevokeIDEnd(String revokeIDEnd) {
		this.revokeIDEnd = revokeIDEnd;
	}

	/**
	 * @return common name of ca
	 */
	public String getCAName() {
		return cAName;
	}

	/**
	 * @param name
	 *            ca common name
	 */
	public void setCAName(String name) {
		cAName = name;
	}	
}
