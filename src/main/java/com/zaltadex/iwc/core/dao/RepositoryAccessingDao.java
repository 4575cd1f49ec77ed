package com.zaltadex.iwc.core.dao;

/**
 * Marker interface for DAOs that access the repository.
 */
public interface RepositoryAccessingDao {
}
