/*
 * Mutable holder for one account's type, privilege, mapped login name and permission path, filled
 * in through setters after construction.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

public class SQLServerLoginInfo 
{
	private String accountName;

	private String type;

	private String privilege;
	
	private String mappedLoginName;
	
	private String permissionPath;
	
	public String getAccountName() 
	{
		return accountName;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public String getMappedLoginName() 
	{
		return mappedLoginName;
	}

	public void setMappedLoginName(String mappedLoginName) 
	{
		this.mappedLoginName = mappedLoginName;
	}

	public String getPermissionPath() 
	{
		// An unset path falls back to the account name; SQLServerLogins.directLoginExists counts
		// an entry as direct exactly when these two match.
		return permissionPath != null ? permissionPath : accountName;
	}

	public void setPermissionPath(String permissionPath) 
	{
		this.permissionPath = permissionPath;
	}

	public String getPrivilege() 
	{
		return privilege;
	}

	public void setPrivilege(String privilege) 
	{
		this.privilege = privilege;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}
}
