package com.zaltadex.idc.repo.utils;

import com.zaltadex.idc.repo.RepositoryProperties;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Provides static access to the repository GUID from the repository properties.
 */
public class RepositoryGUIDLocator {

	/**
	 * Static, so the latest setter call on any instance replaces the value for all callers.
	 */
	private static RepositoryProperties repositoryProperties;
	
	public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
		RepositoryGUIDLocator.setRepositoryPropertiesStatic(repositoryProperties);
	}

	private static void setRepositoryPropertiesStatic(RepositoryProperties repoProperties) {
		RepositoryGUIDLocator.repositoryProperties = repoProperties;
	}

	/**
	 * Grabs the internal GUID from the properties file and returns it.
	 * 
	 * @return The internal GUID from the properties file
	 * 
	 * @throws IllegalArgumentException When guid is not loaded from the properties file or is empty.
	 */
	public static String guid() {
		// Throws NullPointerException if properties were never injected.
		String guid = repositoryProperties.getGuid();
		Assert.hasText(guid, "The repo.properties GUID could not be located!");
		return guid;
	}

	/**
	 * Returns a non-negative number derived from the hash of the given String.
	 * 
	 * @param appKeyOrAnyString An application key or any other String from which a guid should be derived.
	 * 
	 * @return a number that is based on a mathematical hash of the input String
	 */
	public static String guidHash(String appKeyOrAnyString){
		long guid = appKeyOrAnyString.hashCode();
		// Widened to long before abs, so Integer.MIN_VALUE gives 2147483648 and not a negative
		// number.
		guid = Math.abs(guid);

		return Long.toString(guid);
	}

	/**
	 * @return True if guid is a valid GUID, false otherwise.
	 */
	public static boolean isGUID(String guid) {
		try {
			if (!StringUtils.hasText(guid))
				return false;
			
			// A GUID is four colon-separated parts, such as "ab12:1f:ffff:7".
			String[] parts = guid.trim().split("\\:");
			if (parts == null || parts.length != 4)
				return false;
			
			for (int x=0; x<parts.length; x++){
				if (!StringUtils.hasText(parts[x]))
					return false;
			}
	
			// The first part is checked digit by digit, so it has no length limit, unlike the
			// parsed parts.
			for (int x=0; x<parts[0].length(); x++){
				if (Character.digit(parts[0].charAt(x), 16) == -1)
					return false;
			}
	
			// The remaining parts must parse as hexadecimal numbers
			Integer.parseInt(parts[1], 16);
			Long.parseLong(parts[2], 16);
			// The last part must fit a signed short, at most 7fff in hex.
			Short.parseShort(parts[3], 16);
			return true;
		}
		catch (Exception e){
			return false;
		}
	}
}
