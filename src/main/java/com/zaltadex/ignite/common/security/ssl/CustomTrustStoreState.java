package com.zaltadex.ignite.common.security.ssl;

/**
 * <p>
 * Describes the capability of the application to be able to read custom trust store files.
 * Some values represent the case when the trust store is NOT used.
 * </p>
 * 
 */
public enum CustomTrustStoreState {
	
	/**
	 * The custom trust store is not used.
	 */
	DISABLED,
	
	/**
	 * The custom trust store is used without being explicitly configured.
	 */
	ENABLED_IMPLICITLY,
	
	/**
	 * The custom trust store is explicitly configured.
	 */
	ENABLED_EXPLICITLY

}
