/*
 * Derives the Find SQL backfill and cleaner cutoffs for a database from two per-database
 * parameters and hands the day count to the summarizer DAO. Both cutoffs go through the same DAO
 * call and differ only in the number of days passed. Dependencies arrive through setter injection.
 */
package com.telletix.dpa.findsql.service;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.findsql.summarizer.dao.FindSqlSummarizerDao;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common implementation of some FIND SQL delegate service methods.
 *
 */
public abstract class FindSqlCommonDelegateService implements FindSqlDelegateService {

    private IgniteParameterService igniteParameterService;
    private FindSqlSummarizerDao findSqlSummarizerDao;

    /**
     * Both cutoff methods read this and the DAO field, so both setters must run before either
     * method is called.
     */
    @Autowired
    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
    }

    @Autowired
    public void setFindSqlSummarizerDao(FindSqlSummarizerDao findSqlSummarizerDao) {
        this.findSqlSummarizerDao = findSqlSummarizerDao;
    }

    @Override
    public LocalDateTime getBackfillCutoff(int dbId) {
        int backfillDays = igniteParameterService
                .getDatabaseParameterValue(dbId, Parameter.FIND_SQL_BACKFILL_DAYS).getInteger();
        int cleanDays = igniteParameterService
                .getDatabaseParameterValue(dbId, Parameter.CLEAN_DAYS_OF_FIND_SQL_DATA).getInteger();
        // Passes the smaller day count, so backfill looks back no further than the clean window;
        // e.g. 30 backfill days and 14 clean days pass 14.
        return findSqlSummarizerDao.getBackFillCutoff(dbId, Math.min(backfillDays, cleanDays));
    }

    @Override
    public LocalDateTime getCleanerCutoff(int dbId) {
        int cleanDays = igniteParameterService
                .getDatabaseParameterValue(dbId, Parameter.CLEAN_DAYS_OF_FIND_SQL_DATA).getInteger();
        // Uses the clean-days parameter alone, so this cutoff only moves when that parameter
        // changes.
        return findSqlSummarizerDao.getBackFillCutoff(dbId, cleanDays);
    }
}
