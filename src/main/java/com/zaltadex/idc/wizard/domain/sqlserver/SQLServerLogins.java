/*
 * Groups the account entries found for one login name and answers whether any exist and whether
 * any of them is direct.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

public class SQLServerLogins 
{
	private String loginName;
	
	private SQLServerLoginInfo[] logins;
	
	public SQLServerLogins(String loginName)
	{
		this.logins = new SQLServerLoginInfo[0];
		
		this.loginName = loginName;
	}

	public String getLoginName() 
	{
		return loginName;
	}
	
	public void addSQLServerLoginInfo(SQLServerLoginInfo[] logins)
	{
		// Null is stored as an empty array, so the array field is never null; the given array
		// replaces the current one rather than extending it.
		if(logins == null)
		{
			this.logins = new SQLServerLoginInfo[0];
		}
		else
		{
			this.logins = logins;
		}
	}
	
	public SQLServerLoginInfo[] getLogins()
	{
		return logins;
	}
	
	public boolean loginPathExists()
	{
		return (logins.length > 0);
	}
	
	public boolean directLoginExists()
	{
		for(int i = 0; i < logins.length; i++)
		{
			if(logins[i].getPermissionPath().equals(logins[i].getAccountName()))
			{
				return true;
			}
		}
		
		return false;
	}
}
