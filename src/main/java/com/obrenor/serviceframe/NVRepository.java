/*
 * Keeps name/value pairs in insertion order in a Vector and looks them up by name, ignoring case.
 * Its version acts as the protocol version for the whole packet. getSize copies it into every pair
 * before summing their encoded sizes, so a pair added with another version is switched over.
 */
package com.obrenor.serviceframe;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class NVRepository {

	private int version = 0;
	private Vector m_anvp;

	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * @param version
	 *            The version to set.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public NVRepository(int version) {
		m_anvp = new Vector();
		this.version = version;
	}

	public void add(NameValuePair nvp) {
		m_anvp.addElement(nvp);
	}

	/**
	 * Removes only the first pair whose name matches, then appends the new one, so a replaced pair
	 * moves to the end.
	 */
	public void replace(NameValuePair nvp) {
		String strName = nvp.getName();
		int iLast = size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvpAll = elementAt(i);
			if (strName.compareToIgnoreCase(nvpAll.getName()) == 0) {
				remove(i);
				break;
			}
		}
		add(nvp);
	}

	public void remove(NameValuePair nvp) {
		m_anvp.removeElement(nvp);
	}

	public void remove(int index) {
		m_anvp.removeElementAt(index);
	}

	public NameValuePair elementAt(int index) {
		return (NameValuePair) m_anvp.elementAt(index);
	}

	public int size() {
		return m_anvp.size();
	}

	public Enumeration elements() {
		return m_anvp.elements();
	}

	public NVRepository find(String strName) {
		// The result holds the same pair objects, so changes made through it show up here too.
		NVRepository nvr = new NVRepository(this.version);
		int iLast = size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvp = elementAt(i);
			if (strName.compareToIgnoreCase(nvp.getName()) == 0)
				nvr.add(nvp);
		}
		return nvr;
	}

	int getSize() throws IOException {
		int nTotal = 0;
		int iLast = size();
		for (int i = 0; i < iLast; i++) {
			NameValuePair nvp = elementAt(i);
			// This changes the pairs themselves: their size depends on the version, which picks a
			// 2-byte or 4-byte value length.
			nvp.setVersion(this.version); // !!!!!!版本号同步 !!!!!!
			nTotal += nvp.getSize();
		}
		
		if(nTotal > Integer.MAX_VALUE) throw new IllegalStateException();
		return nTotal;
	}
}
