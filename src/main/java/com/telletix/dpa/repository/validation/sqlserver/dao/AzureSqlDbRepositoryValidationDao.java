/*
 * Queries about the connected Azure SQL database's user and contents.
 */
package com.telletix.dpa.repository.validation.sqlserver.dao;

public interface AzureSqlDbRepositoryValidationDao {

    boolean isDbOwner();

    boolean isDatabaseEmpty();

    String getCurrentUser();

    boolean schemaExists();

}
