package com.zaltadex.iwc.webservice.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * LDAP details of a user logged in on the central server, pushed to a remote server so it can
 * authenticate the same user without its own directory lookup.
 */
@XmlRootElement( name = "CentralLdap" )
public class CentralLdap implements Serializable {

	/**
	 * Changing this makes Java serialization reject instances written with the current value.
	 */
	private static final long serialVersionUID = -3660553937335236457L;

	private String domain;

	/**
	 * May be empty or null when limitedGroups is set, since then only the user DN is sent.
	 */
	private List<String> groups;

	/**
	 * When true only the user DN is sent and the receiver looks the groups up itself.
	 */
	private boolean limitedGroups;

	private String userDn;

	/**
	 * These four flags default to false, so a body that omits one reports the account as disabled,
	 * locked or expired.
	 */
	private boolean enabled;

	private boolean accountNonLocked;

	private boolean credentialsNonExpired;

	private boolean accountNonExpired;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public List<String> getGroups() {
		return groups;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show here.
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public boolean isLimitedGroups() {
		return limitedGroups;
	}

	public void setLimitedGroups(boolean limitedGroups) {
		this.limitedGroups = limitedGroups;
	}

	public String getUserDn() {
		return userDn;
	}

	public void setUserDn(String userDn) {
		this.userDn = userDn;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAccountNonLocked() {
		return accountNonLocked;
	}

	public void setAccountNonLocked(boolean accountNonLocked) {
		this.accountNonLocked = accountNonLocked;
	}

	public boolean isCredentialsNonExpired() {
		return credentialsNonExpired;
	}

	public void setCredentialsNonExpired(boolean credentialsNonExpired) {
		this.credentialsNonExpired = credentialsNonExpired;
	}

	public boolean isAccountNonExpired() {
		return accountNonExpired;
	}

	public void setAccountNonExpired(boolean accountNonExpired) {
		this.accountNonExpired = accountNonExpired;
	}
}
