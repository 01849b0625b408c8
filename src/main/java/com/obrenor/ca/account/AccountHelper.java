/*
 * Reads LDAP connection settings from an XML file into an AppAccountInfo, then uses that object to
 * run searches that match an LDAP entry's cn exactly. Each search method builds its provider URL,
 * bind credentials and returned attribute from the AppAccountInfo, so that object must be filled
 * first, by getLdapInfo or by the caller. Each search opens its own InitialDirContext, searches
 * the whole subtree under the base DN, and closes the enumeration and then the context in finally.
 * The three searches differ only in what they take from the results: values filtered by
 * application ID, every value, or the name of the last matching entry.
 */
package com.obrenor.ca.account;

import com.obrenor.ca.Exception.AccountException;
import com.obrenor.ca.info.AppAccountInfo;
import com.obrenor.cvm.CVM;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AccountHelper {
	//默认配置文件名称
	private static String DEFAULT_CONFIG_FILE_NAME = "cvm.xml";
	//默认BaseDN取值
	private static String DEFAULT_PICC_BASE_DN = "o=p&c,o=picc,c=cn";

	/**
	 * 查询LDAP(主账户AttrName)中包含的其他账户属性信息
	 * @param info AppAccountInfo
	 * @param CertDN 主账户名(dn)
	 * @param appId 应用ID
	 * @return List<String>
	 * @throws AccountException
	 */
	public List searchEntryStringAttr(AppAccountInfo info,String CertDN,String appId) throws AccountException {
		String[] strings = null;
		DirContext ctx = null;
		NamingEnumeration rss = null;
		//返回list
		List list = new ArrayList();
		try {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
			"com.sun.jndi.ldap.LdapCtxFactory");
			StringBuilder sb = new StringBuilder("ldap://");
			sb.append(info.getLdapUrl()).append(":").append(info.getPort()).append("/");
			sb.append(info.getLdapBaseDN());
			System.out.println(sb.toString());
			env.put(Context.PROVIDER_URL, sb.toString());
			// Credentials must be in env before the InitialDirContext is built, because the
			// context reads its environment when it is constructed.
			addCredentials(env, info);
			/*创建初始目录环境*/
			ctx = new InitialDirContext(env);
			/* 指定检索目录*/
			SearchControls sh = new SearchControls();

			sh.setSearchScope(SearchControls.SUBTREE_SCOPE); //子树范围检索

			// Only the configured attribute is requested, so the loops below see that attribute's
			// values and not the whole entry.
			sh.setReturningAttributes(new String[]{info.getAttrName()}); //查询的对象

			// JNDI puts CertDN into {0} and escapes the filter's special characters in it, so a cn
			// that contains "*" or "(" is matched literally.
			rss = ctx.search("", "cn={0}", new Object[]{CertDN}, sh); //查询的条件
			System.out.println(rss);
			while (rss != null && rss.hasMore()) {

				SearchResult sr = (SearchResult) rss.next();
				String dn = sr.getName();
				System.out.println("dn" + dn);

				Attributes attrs = sr.getAttributes();

				for (NamingEnumeration ne = attrs.getAll(); ne.hasMoreElements(); ) {
					Attribute attr = (Attribute) ne.next();
					String attrID = attr.getID();
					System.out.println(attrID + ":");

					for (Enumeration vals = attr.getAll(); vals != null && vals.hasMoreElements(); ) {

						String strTmp = (String) vals.nextElement();
						// Each value is read as "appId:account". With appId "OA", the value
						// "OA:user01" adds "user01" and "HR:user02" is skipped. With "OA:a:b",
						// only "a" is kept.
						String[] strTmpArray = strTmp.split(":");
						if(strTmpArray!=null && appId.equals(strTmpArray[0])){
							//从ldap属性中获取主从账户信息，并添加返回list中
							list.add(strTmpArray[1]);
						}
					}
				}
			}

		}

		catch (Exception ex) {
			// Connection, bind and search failures all arrive here. Only their message text is
			// carried into the AccountException.
			throw new AccountException("LDAP主从账号查询异常：" + ex.getMessage());
		}

		finally {
			// The enumeration is closed before the context that produced it.
			if (rss != null) {
				try {
					rss.close();
				} catch (Exception ex) {
					throw new AccountException("关闭LDAPNamingEnumeration连接异常"
						+ ex.getMessage());
				}
			}
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception ex) {
					throw new AccountException("关闭DirContext连接异常"
						+ ex.getMessage());
				}
			}
		}
		return list;
	}

	/**
	 * 查询LDAP(主账户AttrName)中包含的其他账户属性信息
	 * @param info AppAccountInfo
	 * @param CertDN 主账户名(dn)
	 * @return List<String>
	 * @throws AccountException
	 */
	public List searchEntryStringAttr(AppAccountInfo info, String CertDN) throws AccountException {
		String[] strings = null;
		DirContext ctx = null;
		NamingEnumeration rss = null;
		//返回list
		List list = new ArrayList();
		try {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			StringBuilder sb = new StringBuilder("ldap://");
			sb.append(info.getLdapUrl()).append(":").append(info.getPort()).append("/");
			sb.append(info.getLdapBaseDN());
			System.out.println(sb.toString());
			env.put(Context.PROVIDER_URL, sb.toString());
			addCredentials(env, info);
			/*创建初始目录环境*/
			ctx = new InitialDirContext(env);
			/* 指定检索目录*/
			SearchControls sh = new SearchControls();

			sh.setSearchScope(SearchControls.SUBTREE_SCOPE); //子树范围检索

			sh.setReturningAttributes(new String[]{info.getAttrName()}); //查询的对象

			// This overload uses the same cn search as the three-argument version.
			rss = ctx.search("", "cn={0}", new Object[]{CertDN}, sh); //查询的条件
			System.out.println(rss.toString());
			while (rss != null && rss.hasMore()) {

				SearchResult sr = (SearchResult) rss.next();
				String dn = sr.getName();
				Attributes attrs = sr.getAttributes();

				for (NamingEnumeration ne = attrs.getAll(); ne.hasMoreElements(); ) {
					Attribute attr = (Attribute) ne.next();
					String attrID = attr.getID();
					for (Enumeration vals = attr.getAll(); vals != null && vals.hasMoreElements(); ) {

						String strTmp = (String) vals.nextElement();
						System.out.println(attrID + "=" + strTmp);
						// Values are added whole and unfiltered, so "OA:user01" is returned as
						// "OA:user01". The list mixes values from every matching entry.
						list.add(strTmp);
					}
				}
			}
			System.out.println("\n");
		}
		catch (Exception ex) {
			throw new AccountException("LDAP主从账号查询异常：" + ex.getMessage());
		} finally {
			// Unlike the three-argument overload, failures while closing are ignored here, so a
			// completed search still returns its list.
			if (rss != null) {
				try {
					rss.close();
				} catch (Exception ex) {
				}
			}
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception ex) {
				}
			}
		}
		return list;
	}

	/**
	 * 获取LDAP主账户DN内容
	 * @param info AppAccountInfo
	 * @param CertDN 主账户CN字段
	 * @return String
	 * @throws AccountException
	 */
	public String searchEntryStringDN(AppAccountInfo info, String CertDN) throws AccountException {
		// This stays null when no entry matches the cn.
		String dn = null;
		DirContext ctx = null;
		NamingEnumeration rss = null;
		try {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
			StringBuilder sb = new StringBuilder("ldap://");
			sb.append(info.getLdapUrl()).append(":").append(info.getPort()).append("/");
			sb.append(info.getLdapBaseDN());
			env.put(Context.PROVIDER_URL, sb.toString());
			addCredentials(env, info);
			/*创建初始目录环境*/
			ctx = new InitialDirContext(env);
			/* 指定检索目录*/
			SearchControls sh = new SearchControls();

			sh.setSearchScope(SearchControls.SUBTREE_SCOPE); //子树范围检索

			sh.setReturningAttributes(new String[]{info.getAttrName()}); //查询的对象

			rss = ctx.search("", "cn={0}", new Object[]{CertDN}, sh); //查询的条件
			System.out.println(rss);
			while (rss != null && rss.hasMore()) {

				SearchResult sr = (SearchResult) rss.next();
				// Each match overwrites dn, so with several matching entries the last one returned
				// wins. getName gives the entry name relative to the base DN in the provider URL,
				// not the full DN.
				dn = sr.getName();
				System.out.println("dn" + dn);
			}
		}
		catch (Exception ex) {
			throw new AccountException("LDAP主从账号查询异常：" + ex.getMessage());
		}
		finally {
			if (rss != null) {
				try {
					rss.close();
				} catch (Exception ex) {
					throw new AccountException("关闭LDAPNamingEnumeration连接异常" + ex.getMessage());
				}
			}
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception ex) {
					throw new AccountException("关闭DirContext连接异常" + ex.getMessage());
				}
			}
		}
		return dn;
	}

	/**
	 * 配置了LdapAdmin时以它和LdapPwd绑定，否则匿名访问
	 */
	private void addCredentials(Hashtable env, AppAccountInfo info) {
		// An empty or null LdapAdmin leaves the environment without security settings, which means
		// an anonymous bind. LdapPwd is passed exactly as configured.
		if (info.getLdapAdmin() != null && !"".equals(info.getLdapAdmin())) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, info.getLdapAdmin());
			env.put(Context.SECURITY_CREDENTIALS, info.getLdapPwd());
		}
	}

	/**
	 * 读取CVM配置信息
	 * @param configFileName 配置文件名称
	 * @return AppAccountInfo
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public AppAccountInfo getLdapInfo(String configFileName) throws ParserConfigurationException,IOException,SAXException {
		System.out.println("getLdapInfo读取配置文件");
		// With no file name given, the file is looked for beside the "classes" directory on the
		// class path.
		if ((configFileName == null) || ("".equals(configFileName))) {
			String configPath = CVM.class.getResource("/").getPath();
			// "%20" is replaced before URL decoding. Decoding then turns any other escapes, such
			// as those for non-ASCII characters, back into plain characters.
			configPath = configPath.replaceAll("%20", " ");
			configPath = URLDecoder.decode(configPath, "utf-8");
			int classesPos = configPath.indexOf("classes");
			// For a class path root of "/app/WEB-INF/classes/", the path is cut at "classes",
			// which gives "/app/WEB-INF/cvm.xml". If "classes" is absent, the file is looked for
			// in the class path root itself.
			configFileName = (classesPos < 0 ? configPath : configPath.substring(0,classesPos)) + DEFAULT_CONFIG_FILE_NAME;
		}
		String ldapUrl = null;
		String ldapPort = null;
		String ldapBaseDN = null;
		String ldapAttrName = null;
		String ldapAdmin = null;
		String ldapPwd = null;

		AppAccountInfo accountInfo = null;

		String configInfo = "（配置文件：" + configFileName + "）";
		String error = null;
		String configParent = null;
		Document doc = null;

		System.out.println(configInfo);
		//读取LDAP配置
		File file = new File(configFileName);
		configParent = file.getParent();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.parse(file);

		NodeList nl = doc.getElementsByTagName("CRLContext");

		boolean notCheckCRL = false;
		// Every CRLContext element is scanned in document order. A later element that contains a
		// tag overwrites the value taken from an earlier one. getElementsByTagName matches
		// descendants at any depth.
		for (int i = 0; i < nl.getLength(); i++) {
			Element element = (Element) nl.item(i);
			if (element.getElementsByTagName("LdapUrl").getLength() >= 1) {
				ldapUrl = element.getElementsByTagName("LdapUrl").item(0)
							        .getFirstChild().getNodeValue().trim();
				System.out.println("ldapUrl:" + ldapUrl);
			}
			if (element.getElementsByTagName("LdapPort").getLength() >= 1) {
				ldapPort = element.getElementsByTagName("LdapPort").item(0)
							 .getFirstChild().getNodeValue().trim();
			}
			if (element.getElementsByTagName("LdapBaseDN").getLength() >= 1) {
				ldapBaseDN = element.getElementsByTagName("LdapBaseDN")
								   .item(0).getFirstChild().getNodeValue().trim();
				// "DEFAULT" selects the default base DN alone. Any other value is put in front of
				// it: "ou=x," becomes "ou=x,o=p&c,o=picc,c=cn". The configured part therefore
				// needs its own trailing comma.
				if ("DEFAULT".equals(ldapBaseDN)) {
					ldapBaseDN = DEFAULT_PICC_BASE_DN;
				}else{
					ldapBaseDN = ldapBaseDN + DEFAULT_PICC_BASE_DN;
				}
			}
			if (element.getElementsByTagName("LdapAttrName").getLength() >= 1) {
				ldapAttrName = element.getElementsByTagName("LdapAttrName").item(0)
								      .getFirstChild().getNodeValue().trim();
			}
			if (element.getElementsByTagName("LdapAdmin").getLength() >= 1) {
				ldapAdmin = element.getElementsByTagName("LdapAdmin").item(0)
								      .getFirstChild().getNodeValue().trim();
			}
			if (element.getElementsByTagName("LdapPwd").getLength() >= 1) {
				ldapPwd = element.getElementsByTagName("LdapPwd").item(0)
								   .getFirstChild().getNodeValue().trim();
			}

		}
		// The required settings are checked in this order: LdapUrl, then LdapBaseDN, then
		// LdapAttrName. The first one missing or empty raises the IOException, with the file path
		// appended to the message.
		if (ldapUrl != null && !"".equals(ldapUrl)) {
			//检查必需的配置项，缺失则抛出异常
			if (ldapBaseDN != null && !"".equals(ldapBaseDN)) {
				if (ldapAttrName != null && !"".equals(ldapAttrName)) {
					accountInfo = new AppAccountInfo();
					accountInfo.setLdapUrl(ldapUrl);
					// LdapPort is not part of the checks above. It must be a decimal integer, or
					// parseInt throws NumberFormatException, which is not one of the declared
					// exceptions.
					accountInfo.setPort(Integer.parseInt(ldapPort));
					accountInfo.setAttrName(ldapAttrName);
					accountInfo.setLdapBaseDN(ldapBaseDN);
					// LdapAdmin and LdapPwd may still be null here. addCredentials then treats the
					// connection as anonymous.
					accountInfo.setLdapAdmin(ldapAdmin);
					accountInfo.setLdapPwd(ldapPwd);
					System.out.println(accountInfo.getLdapBaseDN());
					return accountInfo;
				}
				else {
					throw new IOException("<CRLContext>必须配置<ldapAttrName>！" +
										configInfo);
				}
			}
			else {
				throw new IOException("<CRLContext>必须配置<ldapBaseDN>！" +
									configInfo);
			}
		}
		else {
			throw new IOException("<CRLContext>必须配置<LdapUrl>！" +
								configInfo);
		}
	}
}
