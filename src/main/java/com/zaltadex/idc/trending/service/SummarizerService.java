/*
 * Joins the summarization operations with access to the repository data source, the repository
 * properties and parameter lookups; TrendSummarizerManager reads the daily interval through
 * getRepoParameter.
 */
package com.zaltadex.idc.trending.service;

import com.zaltadex.idc.database.service.ServiceListenerAware;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import javax.sql.DataSource;

public interface SummarizerService extends ServiceListenerAware, SummarizerServiceMBean {

    /**
     * Get repository source
     * @return repository data source
     */
    DataSource getRepositoryDataSource();
    void setRepositoryDataSource(DataSource ds);

    RepositoryProperties getRepositoryProperties();
    void setRepositoryProperties(RepositoryProperties properties);

    /**
     * The manager treats a null or empty result as unset and falls back to its default.
     */
    ParameterValue getRepoParameter(Parameter parameter);
    /**
     * Per-database lookup that takes the database id as well as the parameter.
     */
    ParameterValue getDatabaseParameter(Parameter parameter, int databaseId);
}
