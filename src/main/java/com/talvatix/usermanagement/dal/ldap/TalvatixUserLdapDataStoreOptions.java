/*
 * Holds the connection and lookup settings that TalvatixUserLdapDataStore reads when it connects
 * and when it searches for users. Values can be given all at once through the annotated
 * constructor or one at a time through the setters, and each getter returns the stored field
 * itself.
 */
package com.talvatix.usermanagement.dal.ldap;

import java.beans.ConstructorProperties;

/**
 * Settings for TalvatixUserLdapDataStore. The no-arg constructor leaves every field null except
 * numConnections, for setter-based configuration.
 */
public class TalvatixUserLdapDataStoreOptions
{
	/**
	 * Server host names, paired by index with ports for the round-robin server set.
	 */
	private String[] hosts;
	private int[] ports;
	/**
	 * Initial size of the connection pool; the pool may grow beyond it when all connections are in
	 * use.
	 */
	private int numConnections = 10;
	/**
	 * Admin DN and password used for the simple bind of every pooled connection.
	 */
	private String adminDn;
	private String adminPassword;
	private String baseDc;
	/**
	 * Search base for users; only its direct children are matched.
	 */
	private String userBaseDn;
	/**
	 * Attribute whose value must equal the username exactly once among the entries under
	 * userBaseDn.
	 */
	private String usernameLdapAttribute;

	public TalvatixUserLdapDataStoreOptions()
	{
	}

	/**
	 * Names the parameters so bean-based configuration can map properties to this constructor.
	 */
	@ConstructorProperties({ "hosts", "ports", "numConnections", "adminDn", "adminPassword", "baseDc", "userBaseDn", "usernameLdapAttribute" })
	public TalvatixUserLdapDataStoreOptions(String[] hosts, int[] ports, int numConnections, String adminDn, String adminPassword, String baseDc, String userBaseDn, String usernameLdapAttribute)
	{
		this.hosts = hosts;
		this.ports = ports;
		this.numConnections = numConnections;
		this.adminDn = adminDn;
		this.adminPassword = adminPassword;
		this.baseDc = baseDc;
		this.userBaseDn = userBaseDn;
		this.usernameLdapAttribute = usernameLdapAttribute;
	}

	public String[] getHosts()
	{
		return hosts;
	}

	public void setHosts(String[] hosts)
	{
		this.hosts = hosts;
	}

	public int[] getPorts()
	{
		return ports;
	}

	public void setPorts(int[] ports)
	{
		this.ports = ports;
	}

	public int getNumConnections()
	{
		return numConnections;
	}

	public void setNumConnections(int numConnections)
	{
		this.numConnections = numConnections;
	}

	public String getAdminDn()
	{
		return adminDn;
	}

	public void setAdminDn(String adminDn)
	{
		this.adminDn = adminDn;
	}

	public String getAdminPassword()
	{
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword)
	{
		this.adminPassword = adminPassword;
	}

	public String getBaseDc()
	{
		return baseDc;
	}

	public void setBaseDc(String baseDc)
	{
		this.baseDc = baseDc;
	}

	public String getUserBaseDn()
	{
		return userBaseDn;
	}

	public void setUserBaseDn(String userBaseDn)
	{
		this.userBaseDn = userBaseDn;
	}

	public String getUsernameLdapAttribute()
	{
		return usernameLdapAttribute;
	}

	public void setUsernameLdapAttribute(String usernameLdapAttribute)
	{
		this.usernameLdapAttribute = usernameLdapAttribute;
	}
}
