/*
 * Checked exception carrying a message and cause for failed LDAP operations.
 */
package com.zaltadex.idc.ldap;

public class LdapException extends Exception
{
	private static final long serialVersionUID = -4783348354352218058L;
	
	public LdapException(String errMsg, Throwable throwable) {
		super(errMsg, throwable);
	}

}
