/*
 * Routes cleaning to the cleaner service registered for a repository's database type. A
 * string-keyed map supplied from outside is converted to DatabaseType keys, and lookups fail with
 * an exception when nothing is registered.
 */
package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.repo.cleaner.RepositoryCleanerService;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.EnumMap;
import java.util.Map;

/**
 * RepositoryCleanerDelegatingService is a simple wrapper to delegate to a DB-specific {@link RepositoryCleanerService}.
 *
 */
public class RepositoryCleanerDelegatingService {

	/**
	 * The EnumMap is keyed by the enum, so two names that fromString maps to the same type leave
	 * only the entry applied last.
	 */
	private final Map<DatabaseType, RepositoryCleanerService> repositoryCleanerServiceTargetMap = new EnumMap<>(DatabaseType.class);

	public void setRepositoryCleanerServiceTargetMap(final Map<String, RepositoryCleanerService> targetMap) {
		targetMap.forEach(
				(databaseTypeName, service) -> repositoryCleanerServiceTargetMap.put(DatabaseType.fromString(databaseTypeName), service));
	}

	public RepositoryCleanerService getRepositoryCleanerServiceFromTargetMap(final DatabaseType defaultSchemaDatabaseType) {
		RepositoryCleanerService repositoryCleanerService = repositoryCleanerServiceTargetMap.get(defaultSchemaDatabaseType);
		if (repositoryCleanerService != null) {
			return repositoryCleanerService;
		}

		// Thrown instead of returning null, so a caller never continues without a cleaner.
		throw new IllegalArgumentException("No Cleaner Service implementation provided for Repository Database Type [" + defaultSchemaDatabaseType + "]");
	}

}
