/*
 * Writes cvm.xml with Ldap settings for an in-memory directory, loads them with
 * AccountHelper.getLdapInfo and searches accounts by CN. getLdapInfo runs after cvm.xml is
 * written, and its AppAccountInfo is then passed to each search.
 */
package com.obrenor.ca.account;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestConf;
import com.obrenor.ca.Exception.AccountException;
import com.obrenor.ca.info.AppAccountInfo;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AccountHelper reads the Ldap* settings of cvm.xml and finds the accounts of a CN in the directory. */
class AccountHelperTest {
	static InMemoryDirectoryServer ldap;
	AccountHelper helper = new AccountHelper();

	@BeforeAll
	static void directory() throws Exception {
		ldap = TestConf.ldap(new byte[] { 1 });
	}

	@AfterAll
	static void stop() {
		ldap.shutDown(true);
	}

	@Test
	void findsTheAccountsAndTheDnOfACn() throws Exception {
		// A base DN of DEFAULT is read back as TestConf.BASE_DN.
		TestConf.writeCvmXml(TestConf.ldapContext(ldap, "DEFAULT"));
		AppAccountInfo info = helper.getLdapInfo("");
		assertEquals(TestConf.BASE_DN, info.getLdapBaseDN());

		// Given an app id, only that app's values come back with the "012300:" prefix removed;
		// without one, every raw value is returned, other apps included.
		assertEquals(Arrays.asList("acc1", "acc2"), helper.searchEntryStringAttr(info, "7654321", "012300"));
		assertEquals(Arrays.asList("012300:acc1", "012300:acc2", "999:other"),
				helper.searchEntryStringAttr(info, "7654321"));
		assertEquals("cn=7654321,ou=acc", helper.searchEntryStringDN(info, "7654321"));
	}

	@Test
	void readsAGivenFileAndPrefixesTheBaseDn() throws Exception {
		// An explicit path is read instead of the default file, and a base DN ending in a comma is
		// put in front of BASE_DN, so the DN found below is relative to the longer base.
		String path = TestConf.writeCvmXml(
				TestConf.ldapContext(ldap, "ou=acc,", "LdapAdmin", "cn=admin", "LdapPwd", "secret")).getPath();
		AppAccountInfo info = helper.getLdapInfo(path);
		assertEquals("ou=acc," + TestConf.BASE_DN, info.getLdapBaseDN());
		assertEquals("cn=admin", info.getLdapAdmin());
		assertEquals("secret", info.getLdapPwd());
		assertEquals("cn=7654321", helper.searchEntryStringDN(info, "7654321"));
		// A wrong password makes the search fail with AccountException.
		info.setLdapPwd("wrong");
		assertThrows(AccountException.class, () -> helper.searchEntryStringDN(info, "7654321"));

		// A cvm.xml built from just these three settings makes getLdapInfo throw IOException.
		TestConf.writeCvmXml(TestConf.context("LdapPort", "389", "LdapBaseDN", "DEFAULT", "LdapAttrName", "x"));
		assertThrows(IOException.class, () -> helper.getLdapInfo(""));
	}

	@Test
	void unknownCnAndUnreachableDirectory() throws Exception {
		TestConf.writeCvmXml(TestConf.ldapContext(ldap, "DEFAULT"));
		AppAccountInfo info = helper.getLdapInfo("");
		// An unknown CN is not an error: the list is empty and the DN is null.
		assertEquals(Arrays.asList(), helper.searchEntryStringAttr(info, "nobody", "012300"));
		assertNull(helper.searchEntryStringDN(info, "nobody"));

		// Nothing listens on port 1, so each of the three searches throws AccountException.
		info.setPort(1);
		assertThrows(AccountException.class, () -> helper.searchEntryStringAttr(info, "7654321", "012300"));
		assertThrows(AccountException.class, () -> helper.searchEntryStringDN(info, "7654321"));
		assertThrows(AccountException.class, () -> helper.searchEntryStringAttr(info, "7654321"));
	}
}
