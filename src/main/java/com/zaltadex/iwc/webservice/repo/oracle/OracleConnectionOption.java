package com.zaltadex.iwc.webservice.repo.oracle;

/**
 * How an Oracle repository is reached. The assigned name is the wizard's connect option value:
 * "direct" (host, port and service name), "descriptor" (a TNS connect descriptor) or "name" (a
 * TNS or LDAP net service name).
 */
public enum OracleConnectionOption {
	DIRECT("direct"),
	TNSDESC("descriptor"),
	TNSNAME("name"),
	/**
	 * Shares the assigned name "name" with TNSNAME, so the assigned name cannot tell the two
	 * apart. Compare the constants instead.
	 */
	LDAPNAME("name");

	private final String assignedName;

	OracleConnectionOption(String assignedName) {
		this.assignedName = assignedName;
	}

	public String getAssignedName() {
		return assignedName;
	}
}
