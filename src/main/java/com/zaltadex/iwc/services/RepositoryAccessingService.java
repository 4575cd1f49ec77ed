/*
 * Adds no methods to IgniteService; it only groups the services that extend it.
 */
package com.zaltadex.iwc.services;

public interface RepositoryAccessingService extends IgniteService {}
