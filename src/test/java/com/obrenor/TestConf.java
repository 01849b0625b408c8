package com.obrenor;

import com.obrenor.cvm.CVM;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

/** cvm.xml where CVM and AccountHelper look for it, files beside it, and the in-memory LDAP directory. */
public class TestConf {
	public static final String BASE_DN = "o=p&c,o=picc,c=cn";
	private static int written;

	/** The cvm.xml that CVM.verifyCertificate and AccountHelper.getLdapInfo("") read. */
	public static File cvmXml() throws Exception {
		return new File(CVM.getConfigFileName());
	}

	/** Writes cvm.xml with these contexts (each write differs, so CVM makes new CRLContexts). */
	public static File writeCvmXml(String... contexts) throws Exception {
		StringBuilder xml = new StringBuilder("<CVM><!-- ").append(++written).append(" -->");
		for (String c : contexts) {
			xml.append(c);
		}
		File f = cvmXml();
		Files.write(f.toPath(), xml.append("</CVM>").toString().getBytes("UTF-8"));
		return f;
	}

	/** A &lt;CRLContext&gt; of name, value pairs. */
	public static String context(String... nameValue) {
		StringBuilder xml = new StringBuilder("<CRLContext>");
		for (int i = 0; i < nameValue.length; i += 2) {
			xml.append('<').append(nameValue[i]).append('>').append(nameValue[i + 1])
					.append("</").append(nameValue[i]).append('>');
		}
		return xml.append("</CRLContext>").toString();
	}

	/** Writes data (null: no file) under testfiles/ beside cvm.xml; returns the path relative to cvm.xml. */
	public static String file(String name, byte[] data) throws Exception {
		File f = new File(cvmXml().getParentFile(), "testfiles/" + name);
		f.getParentFile().mkdirs();
		Files.deleteIfExists(f.toPath());
		if (data != null) {
			Files.write(f.toPath(), data);
		}
		return "testfiles/" + name;
	}

	/**
	 * An in-memory directory on 127.0.0.1 with cn=7654321,ou=acc,o=p&c,o=picc,c=cn whose description holds
	 * "appId:account" values and whose userCertificate;binary holds cert; cn=admin / secret may bind.
	 */
	public static InMemoryDirectoryServer ldap(byte[] cert) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=cn");
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
				0, null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		ds.add("dn: c=cn", "objectClass: top");
		ds.add("dn: o=picc,c=cn", "objectClass: top");
		ds.add("dn: " + BASE_DN, "objectClass: top");
		ds.add("dn: ou=acc," + BASE_DN, "objectClass: top");
		ds.add(new com.unboundid.ldap.sdk.Entry("cn=7654321,ou=acc," + BASE_DN,
				new com.unboundid.ldap.sdk.Attribute("objectClass", "top"),
				new com.unboundid.ldap.sdk.Attribute("cn", "7654321"),
				new com.unboundid.ldap.sdk.Attribute("description", "012300:acc1", "012300:acc2", "999:other"),
				new com.unboundid.ldap.sdk.Attribute("userCertificate;binary", cert)));
		ds.startListening();
		return ds;
	}

	/** A &lt;CRLContext&gt; with the Ldap* settings for that directory and the more name, value pairs. */
	public static String ldapContext(InMemoryDirectoryServer ds, String baseDn, String... more) {
		String[] all = java.util.Arrays.copyOf(new String[] { "LdapUrl", "127.0.0.1", "LdapPort",
				String.valueOf(ds.getListenPort()), "LdapBaseDN", baseDn, "LdapAttrName", "description" },
				8 + more.length);
		System.arraycopy(more, 0, all, 8, more.length);
		return context(all);
	}
}
