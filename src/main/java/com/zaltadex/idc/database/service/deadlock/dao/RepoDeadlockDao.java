package com.zaltadex.idc.database.service.deadlock.dao;

import com.zaltadex.idc.database.domain.Deadlock;

import java.util.List;

/**
 * {@code RepoDeadlockDao} represents a deadlock data repository DAO.
 */
public interface RepoDeadlockDao {

    /**
     * Gets upper bound of mandatory rows to be inserted into deadlock tables for single deadlock in repository database
     *
     * @param deadlock Deadlock
     * @return Upper bound of the required rows
     */
    int getUpperBoundOfRequiredRepoRows(Deadlock deadlock);

    /**
     * Inserts a list of deadlocks into the repository database.
     *
     * @param deadlockList Deadlock list.
     * @param id Suffix of the target tables.
     */
    void insertDeadlockList(List<Deadlock> deadlockList, int id);
}
