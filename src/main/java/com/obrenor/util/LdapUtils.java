package com.obrenor.util;

import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapUtils {

	private static Log	log	= LogFactory.getLog(LdapUtils.class);


	public static Attributes getEntryAttributes(String ldapUrl, String[] attrNames) throws NamingException {
		String entryDn = RegexUtils.exceptMatches(ldapUrl, "^ldap://.*/");
		log.debug(new StringBuilder("Entry DN=[").append(entryDn).append("]").toString());

		// Removing the scheme and everything from the first slash on leaves the authority, e.g.
		// user:pw@host:1389.
		String ldapInfo = RegexUtils.exceptMatches(ldapUrl, "^ldap://|/.*");
		String ldapUser = null;
		String ldapPass = null;
		String ldapServerIp = null;
		String ldapPort = "389";
		// Credentials are parsed only when an @ appears after the first character; otherwise the
		// anonymous branch runs.
		if (ldapInfo.indexOf("@") > 0) {
			// Removing from the first @ on leaves user:pw.
			String ldapCredentials = RegexUtils.exceptMatches(ldapInfo, "@.*");
			// the password part is masked so it never reaches the log
			log.debug(new StringBuilder("Ldap Credentials=[").append(ldapCredentials.replaceFirst(":.*", ":******"))
					.append("]").toString());
			// The user is the text before the first colon; with no colon the whole string becomes
			// the user, the pattern below finds no match, and the password equals that same
			// string.
			ldapUser = RegexUtils.exceptMatches(ldapCredentials, ":.*");
			log.debug(new StringBuilder("Ldap User=[").append(ldapUser).append("]").toString());
			// Pattern.quote makes regex characters in the user name match literally, so only the
			// user: prefix is stripped and the rest, colons included, is the password.
			ldapPass = RegexUtils.exceptMatches(ldapCredentials, new StringBuilder("^").append(Pattern.quote(ldapUser))
					.append(":").toString());
			log.debug("Ldap Password=[******]");

			// Greedy .*@ removes up to the last @, leaving host or host:port.
			String ldapServerInfo = RegexUtils.exceptMatches(ldapInfo, ".*@");
			log.debug(new StringBuilder("Ldap Server Url=[ldap://").append(ldapServerInfo).append("]").toString());
			if (ldapServerInfo.indexOf(":") > 0) {
				ldapServerIp = RegexUtils.exceptMatches(ldapServerInfo, ":.*");
				log.debug(new StringBuilder("Ldap Server IP=[").append(ldapServerIp).append("]").toString());
				// Greedy .*: removes through the last colon, leaving only the port, e.g. 1389.
				ldapPort = RegexUtils.exceptMatches(ldapServerInfo, ".*:");
				log.debug(new StringBuilder("Ldap Server Port=[").append(ldapPort).append("]").toString());
			} else {
				ldapServerIp = ldapServerInfo;
				log.debug(new StringBuilder("Ldap Server IP=[").append(ldapServerIp).append("]").toString());
				log.debug(new StringBuilder("Ldap Server Port=[").append(ldapPort).append("]").toString());
			}
		} else {
			// Anonymous branch: user and password stay null, which is what the log shows.
			log.debug(new StringBuilder("Ldap User=[").append(ldapUser).append("]").toString());
			log.debug(new StringBuilder("Ldap Password=[").append(ldapPass).append("]").toString());
			log.debug(new StringBuilder("Ldap Server Url=[ldap://").append(ldapInfo).append("]").toString());
			if (ldapInfo.indexOf(":") > 0) {
				ldapServerIp = RegexUtils.exceptMatches(ldapInfo, ":.*");
				log.debug(new StringBuilder("Ldap Server IP=[").append(ldapServerIp).append("]").toString());
				ldapPort = RegexUtils.exceptMatches(ldapInfo, ".*:");
				log.debug(new StringBuilder("Ldap Server Port=[").append(ldapPort).append("]").toString());
			} else {
				ldapServerIp = ldapInfo;
				log.debug(new StringBuilder("Ldap Server IP=[").append(ldapServerIp).append("]").toString());
				ldapPort = "389";
				log.debug(new StringBuilder("Ldap Server Port=[").append(ldapPort).append("]").toString());
			}
		}

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		ldapInfo = new StringBuilder("ldap://").append(ldapServerIp).append(":").append(ldapPort).toString();

		env.put(Context.PROVIDER_URL, ldapInfo);
		// No user means an anonymous bind; otherwise a simple bind uses the parsed name and
		// password.
		if (ldapUser == null) {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, ldapUser);
			env.put(Context.SECURITY_CREDENTIALS, ldapPass);
		}
		// A failure while creating the context is thrown before the try, so there is then no
		// context to close.
		LdapContext ctx = new InitialLdapContext(env, null);
		try {
			return ctx.getAttributes(entryDn, attrNames);
		} finally {
			try {
				// Close errors are swallowed so they cannot replace the result or the exception
				// from getAttributes.
				ctx.close();
			} catch (NamingException e) {
			}
		}
	}

	public static Attribute getEntryAttribute(String ldapUrl, String attrName) throws NamingException {
		String[] attrNames = { attrName };
		Attributes attrs = LdapUtils.getEntryAttributes(ldapUrl, attrNames);
		// Null when the returned set has no attribute of that name.
		return attrs.get(attrName);
	}

	public static String getEntryStringAttr(String ldapUrl, String attrName) throws NamingException {
		Attribute attr = LdapUtils.getEntryAttribute(ldapUrl, attrName);
		// Only the first value is read; the cast throws ClassCastException if that value is not a
		// String.
		return attr == null ? null : (String) attr.get();
	}

	public static byte[] getEntryBinaryAttr(String ldapUrl, String attrName) throws NamingException {
		Attribute attr = LdapUtils.getEntryAttribute(ldapUrl, attrName);
		// JNDI returns a byte[] only for attributes the provider treats as binary; a String value
		// makes this cast throw.
		return attr == null ? null : (byte[]) attr.get();
	}




}
