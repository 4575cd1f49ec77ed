/*
 * Compares a local version number with a remote one: a null remote gives UNKNOWN, a lower local
 * gives OLDER, a higher local gives NEWER, and equal gives SAME.
 */
package com.zaltadex.central.util;

public enum VersionCompareResults {
	SAME,
	OLDER,
	NEWER,
	UNKNOWN;
	
	public static VersionCompareResults compare(Integer localVer, Integer remoteVer) {
		
		if(remoteVer == null) {
			return VersionCompareResults.UNKNOWN;
		}
		
		VersionCompareResults result = UNKNOWN;
		
		switch(localVer.compareTo(remoteVer)) {
			case 0:
				result = SAME;
				break;
			case -1:
				result = OLDER;
				break;
			case 1:
				result = NEWER;
				break;
		}
		
		return result;
	}
}
