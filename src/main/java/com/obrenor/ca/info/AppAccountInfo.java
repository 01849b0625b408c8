/*
 * Holds the settings used to reach an LDAP directory for application accounts: URL, port, base DN,
 * administrator name and password, and an attribute name, each with a plain getter and setter.
 * Strings start empty and the port starts at 389, the standard LDAP port, so an unset instance
 * carries blank values rather than nulls.
 */
package com.obrenor.ca.info;

/**
 * 
 * 描述：应用的LDAP连接信息
 * 
 */
public class AppAccountInfo
{
	private String ldapUrl="";
	private int    port=389;
	private String attrName="";
	private String ldapBaseDN="";
	private String ldapAdmin="";
	private String ldapPwd="";

	public void setLdapUrl(String ldapUrl)
	{
		this.ldapUrl = ldapUrl;
	}
	public String getLdapUrl()
	{
		return ldapUrl;
	}
	public void setLdapAdmin(String ldapAdmin)
	{
		this.ldapAdmin = ldapAdmin;
	}
	public String getLdapAdmin()
	{
		return ldapAdmin;
	}
	public void setLdapPwd(String ldapPwd)
	{
		this.ldapPwd = ldapPwd;
	}
	public String getLdapPwd()
	{
		return ldapPwd;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public int getPort()
	{
		return port;
	}
	public void setAttrName(String attrName)
	{
		this.attrName = attrName;
	}
	public String getAttrName()
	{
		return attrName;
	}
	public void setLdapBaseDN(String ldapBaseDN)
	{
		this.ldapBaseDN = ldapBaseDN;
	}
	public String getLdapBaseDN()
	{
		return ldapBaseDN;
	}

}
