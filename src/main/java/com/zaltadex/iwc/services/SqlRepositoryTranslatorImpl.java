/*
 * Adapts the SqlRepositoryTranslator contract onto SQLTranslationManager: each call asks the
 * manager for its current translator and delegates to it.
 */
package com.zaltadex.iwc.services;

import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.telletix.dpa.service.SqlRepositoryTranslator;

import org.intellij.lang.annotations.Language;

/**
 * DPA implementation of {@link SqlRepositoryTranslator}.
 */
public class SqlRepositoryTranslatorImpl implements SqlRepositoryTranslator {

    private final SQLTranslationManager sqlTranslationManager;

    public SqlRepositoryTranslatorImpl(SQLTranslationManager sqlTranslationManager) {
        this.sqlTranslationManager = sqlTranslationManager;
    }

    public String createTopNFilterQuery(@Language("SQL") String sql, int topN) {
        return sqlTranslationManager.getTranslator().createTopNFilterQuery(sql, topN);
    }

}
