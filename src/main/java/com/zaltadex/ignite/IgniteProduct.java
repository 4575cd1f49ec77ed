/*
 * Enumerates two products, each pairing a display description with a one-letter code.
 */
package com.zaltadex.ignite;

public enum IgniteProduct {
	PERFORMANCE("Performance", "P"), 
	VIRTUALIZATION("Virtualization", "V");
	
	private final String desc;
	private final String code;
	
	private IgniteProduct(String desc, String code) {
		this.desc = desc;
		this.code = code;
	}
	
	public String getDescription() {
		return desc;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * The lookup ignores case, so "p" yields PERFORMANCE; a null or unknown code returns null
	 * instead of throwing.
	 */
	public static IgniteProduct fromCode(String code) {
		if ("P".equalsIgnoreCase(code)) {
			return PERFORMANCE;
		} else if ("V".equalsIgnoreCase(code)) {
			return VIRTUALIZATION;
		} else {
			return null;
		}
	}
}
