/*
 * Mutable holder of a host and port pair; the no-argument constructor leaves the host null and the
 * port 0.
 */
package com.obrenor.raapi.info;

public class RaServiceInfo {
	private String raHost;
	private int raPort;

	public RaServiceInfo() {

	}

	public RaServiceInfo(String raHost, int raPort) {
		this.raHost = raHost;
		this.raPort = raPort;
	}

	public String getRaHost() {
		return raHost;
	}

	public void setRaHost(String raHost) {
		this.raHost = raHost;
	}

	public int getRaPort() {
		return raPort;
	}

	public void setRaPort(int raPort) {
		this.raPort = raPort;
	}
}
