/*
 * Reads an entry of an in-memory UnboundID directory through LdapUtils, both anonymously and with
 * credentials in the URL, and expects an AuthenticationException for a wrong password.
 */
package com.obrenor.util;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.TestConf;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import javax.naming.AuthenticationException;
import javax.naming.directory.Attributes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LdapUtils reads the attributes of the entry an ldap://[user:pass@]host:port/dn URL names. */
class LdapUtilsTest {
	static final byte[] CERT = { 0x30, 0x03, 0x02, 0x01, 0x07 };
	static InMemoryDirectoryServer ldap;
	static String entry;

	@BeforeAll
	static void directory() throws Exception {
		ldap = TestConf.ldap(CERT);
		// The entry part is host:port/dn, so callers can put user:pass@ in front of it.
		entry = "127.0.0.1:" + ldap.getListenPort() + "/cn=7654321,ou=acc," + TestConf.BASE_DN;
	}

	@AfterAll
	static void stop() {
		// Passing true also closes connections still open to the server.
		ldap.shutDown(true);
	}

	@Test
	void readsTheEntryAttributes() throws Exception {
		String url = "ldap://" + entry;
		assertEquals("7654321", LdapUtils.getEntryStringAttr(url, "cn"));
		// The description attribute holds three values, all returned as one attribute.
		assertEquals(3, LdapUtils.getEntryAttribute(url, "description").size());
		assertArrayEquals(CERT, LdapUtils.getEntryBinaryAttr(url, "userCertificate;binary"));
		// An attribute the entry lacks gives null.
		assertNull(LdapUtils.getEntryStringAttr(url, "mail"));

		Attributes attrs = LdapUtils.getEntryAttributes("ldap://cn=admin:secret@" + entry,
				new String[] { "cn", "description" });
		assertEquals("7654321", attrs.get("cn").get());
		assertTrue(attrs.get("description").contains("012300:acc2"));
	}

	@Test
	void wrongPasswordIsRefused() {
		assertThrows(AuthenticationException.class,
				() -> LdapUtils.getEntryAttributes("ldap://cn=admin:wrong@" + entry, new String[] { "cn" }));
	}
}
