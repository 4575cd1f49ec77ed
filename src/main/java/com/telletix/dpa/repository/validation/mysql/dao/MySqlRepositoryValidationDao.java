package com.telletix.dpa.repository.validation.mysql.dao;

/**
 * Contract for checking that a MySQL database chosen for the repository holds no tables yet.
 */
public interface MySqlRepositoryValidationDao {

    /**
     * Is database empty.
     *
     * @param databaseName database name
     * @return true if database has no tables
     */
    boolean isDatabaseEmpty(String databaseName);
}
