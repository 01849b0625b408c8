/*
 * Issue request whose account hash is derived from the organization and org unit.
 */
package com.obrenor.ica.ca;

import com.obrenor.raapi.info.UserInfo;
import com.obrenor.util.CipherUtils;

public class IssueCertInfo extends UserInfo {

	/**
	 * Returns null if either part is missing. Otherwise returns the upper-cased CipherUtils.md5 of
	 * the organization followed directly by the unit.
	 */
	public String getAccountHash() {
		if (getUserOrganization() == null || getUserOrgUnit() == null) return null;
		return CipherUtils.md5(new StringBuilder().append(getUserOrganization()).append(getUserOrgUnit()).toString()).toUpperCase();
	}
	
}
