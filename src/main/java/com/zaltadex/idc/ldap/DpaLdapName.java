/*
 * Turns a distinguished-name string into an LdapName, first with the standard parser and, when
 * that rejects the text, with a fallback that splits on commas. In the fallback, a piece starts a
 * new RDN only if it begins with a known attribute type and '='. Any other piece is joined back
 * onto the previous value, so unescaped commas inside values survive. The accessors add decoding
 * of escaped text and removal of a leading suffix.
 */
package com.zaltadex.idc.ldap;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.support.LdapEncoder;

/**
 * Extended LdapName which can deal with non-encoded DN names.
 * 
 */
public class DpaLdapName extends LdapName {
	private static final Logger LOGGER = LoggerFactory.getLogger(DpaLdapName.class);
	
	private static final long serialVersionUID = 588175551307730811L;

	public DpaLdapName(String unencodedDn) throws InvalidNameException {
		super(parseUnencodedName(unencodedDn));
	}
	
	/**
	 * Attribute types the fallback parser accepts. Matching ignores case because the candidate
	 * type is built from upper-cased characters. A piece such as "mail=x" is not a new RDN; it
	 * becomes part of the previous value.
	 */
	private static final Set<String> attrMap = new HashSet<String>();
	
	static {
		attrMap.add("CN");
		attrMap.add("L");
		attrMap.add("ST");
		attrMap.add("O");
		attrMap.add("OU");
		attrMap.add("C");
		attrMap.add("STREET");
		attrMap.add("DC");
		attrMap.add("UID");
	}
	
	/**
	 * Gets the decoded element at the specified position.
	 * @param posn int - The position
	 * @return The decoded element at the specified position.
	 */
	public String getDecoded(int posn) {
		String s = super.get(posn).toString();
		if (s == null) {
			return s;
		}
		// Positions follow LdapName order, so 0 is the rightmost RDN. The RDN text is trimmed and
		// unescaped, e.g. "CN=Smith\, John" becomes "CN=Smith, John".
		return LdapEncoder.nameDecode(s.trim());
	}

	public void removeFirst(Name pathToRemove) {
		// Remove matching number of components
		if (pathToRemove != null && this.startsWith(pathToRemove)) {
			for (int i=0; i < pathToRemove.size(); i++) {
				try {
					this.remove(0);
				} catch (Exception e) {
					LOGGER.warn("Unable to remove path: {} - {}", pathToRemove, e.toString());
				}
			}
		}
	}

	/**
		 * Convert this DN to a string.
		 * @return The decoded string version of this DN.
		 */
		public String toDecodedString() {
			return LdapEncoder.nameDecode(this.toString());
		}
		
		/**
		 * DN toString.
		 * @return The encoded toString for the DN.
		 */
		public String toString() {
			return super.toString();
		}
	
	/**
	 * Example fallback for "CN=Smith, John,OU=Users,DC=com": the pieces are "CN=Smith", " John",
	 * "OU=Users" and "DC=com". " John" has no known type, so it is appended, giving CN="Smith,
	 * John". Each pending pair is flushed into the list when the next typed piece appears.
	 */
	private static List<Rdn> parseUnencodedName(String unencodedDn) throws InvalidNameException {
		List<Rdn> rdns = null;
		try {
			LdapName ldapName = new LdapName(unencodedDn);
			rdns = ldapName.getRdns();
		}
		catch (InvalidNameException | IllegalArgumentException ine) {
			String[] keyValuePairs = unencodedDn.split(",");
			RdnTypeValue rdnTypeVal = null;
			List<RdnTypeValue> rdnTypeValuePairs = new ArrayList<>();

			for (int i =0; i < keyValuePairs.length; i++) {
				StringBuilder sb = new StringBuilder();
				String nvPair = keyValuePairs[i];

				for (int j = 0; j < nvPair.length(); j++) {
					char c = nvPair.charAt(j);
					if (c == '=' && attrMap.contains(sb.toString().trim())) {
						if (rdnTypeVal != null) {
							rdnTypeValuePairs.add(rdnTypeVal);
						}
						
						String type = nvPair.substring(0, j);
						String value = nvPair.substring(j+1, nvPair.length());
						
						rdnTypeVal = new RdnTypeValue(type, value);
						
						// The last piece has no later typed piece to flush it, so it is added
						// here. The check after the loop then finds it already listed and skips
						// it.
						if ((keyValuePairs.length - 1) == i) {
							rdnTypeValuePairs.add(rdnTypeVal);
						}
						break;
					}
					else {
						sb.append(Character.toUpperCase(c));
						// No attribute type found: the pair is part of the previous value
						if (((nvPair.length() - 1) == j) && rdnTypeVal != null) {
							rdnTypeVal.appendValue("," + nvPair);
						}
					}
				} // end inner for
			} // end for

			if (rdnTypeVal != null && !rdnTypeValuePairs.contains(rdnTypeVal)) {
				rdnTypeValuePairs.add(rdnTypeVal);
			}

			if (StringUtils.isNotEmpty(unencodedDn) && rdnTypeValuePairs.isEmpty()) {
				throw ine;
			}

			rdns = new ArrayList<>(rdnTypeValuePairs.size());
			// Pairs were collected left to right, but LdapName keeps the rightmost RDN at index 0,
			// so they are added in reverse.
			for (int i =(rdnTypeValuePairs.size()-1); i >= 0; i--) {
				if (rdnTypeValuePairs.get(i).getRdn() != null) {
					rdns.add(rdnTypeValuePairs.get(i).getRdn());
				}
			}
		}
		
		return Collections.unmodifiableList(rdns);
	}
	
	static class RdnTypeValue {
		String type;
		String value;
		
		public RdnTypeValue(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public void appendValue(String val) {
			this.value = this.value + val;
		}
		
		public Rdn getRdn() throws InvalidNameException {
			Rdn rdn = null;
			
			if (this.type != null && this.value != null) {
				return new Rdn(this.type.trim(), this.value.trim());
			}
			
			return rdn;
		}

	}
}
