/*
 * Models a directory group as a parsed distinguished name plus a key and a raw group-type string.
 * The constructor normalizes the key against the name, while the group name and domain are worked
 * out from the name on each call. Instances sort by group name ignoring case, and a missing name
 * counts as empty.
 */
package com.zaltadex.idc.ldap;

import com.zaltadex.iwc.security.SecurityUtils;

import javax.naming.InvalidNameException;

import org.springframework.ldap.support.LdapEncoder;

public class LdapGroup implements Comparable<LdapGroup> {
	
	private DpaLdapName distinguishedName;
	private String groupKey;
	private String groupType;
	
	public LdapGroup(String distinguishedName, String groupKey, String groupType) throws InvalidNameException {
		this(new DpaLdapName(distinguishedName), groupKey, groupType);
	}
	
	public LdapGroup(DpaLdapName distinguishedName, String groupKey, String groupType) {
		this.distinguishedName = distinguishedName;
		
		this.groupKey = groupKey;
		
		// When the key is the DN itself and the DN contains escaped characters, store the key decoded
		if (distinguishedName != null) {
			// Comparing against both the raw and the decoded form accepts either spelling of the
			// DN as the key; a key that matches neither form, or a DN with nothing escaped, is
			// stored unchanged.
			if ((distinguishedName.toString().equals(groupKey)
					|| distinguishedName.toDecodedString().equals(groupKey))
					&& !distinguishedName.toString().equals(distinguishedName.toDecodedString())) {
				
				this.groupKey = LdapEncoder.nameDecode(groupKey);
			}
		}
		
		this.groupType = groupType;
	}
	
	public String getGroupName() {
		if (distinguishedName != null) {
			// Takes the decoded last component of the name and strips its CN= prefix.
			return LdapUtils.stripLdapAttribute(distinguishedName.getDecoded(distinguishedName.size() - 1), "CN=");
		} else {
			return null;
		}
	}
	
	public String getDomain() {
		return LdapUtils.getDomainFromDistinguishedName(distinguishedName);
	}
	
	public DpaLdapName getDistinguishedName() {
		return distinguishedName;
	}
	
	public String getDecodedDistinguishedName() {
		return distinguishedName.toDecodedString();
	}
	
	public String getGroupKey() {
		return groupKey;
	}
	
	public boolean isUniversalGroup() {
		// Outside Active Directory mode every group reports false, whatever its type.
		if (SecurityUtils.isAd()) {
			// 0x80000008: security-enabled universal group
			return "-2147483640".equals(groupType);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return "distinguishedName=" + getDecodedDistinguishedName() + ", groupKey=" + groupKey + ", groupType=" + groupType;
	}
	
	@Override
	public int compareTo(LdapGroup group) {
		String ln = getGroupName();
		if (ln == null) {
			ln = "";
		}
		
		String rn = group.getGroupName();
		if (rn == null) {
			rn = "";
		}
		
		return ln.toLowerCase().compareTo(rn.toLowerCase());
	}

}
