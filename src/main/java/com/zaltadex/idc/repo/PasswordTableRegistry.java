/*
 * Contract for registering password table properties and reading back every registered entry as
 * one collection.
 */
package com.zaltadex.idc.repo;

import com.zaltadex.ignite.common.security.domain.PasswordTableProperties;

import java.util.Collection;

public interface PasswordTableRegistry {

	void register(PasswordTableProperties passwordTableProperties);
	
	Collection<PasswordTableProperties> getPasswordTableProperties();
}
