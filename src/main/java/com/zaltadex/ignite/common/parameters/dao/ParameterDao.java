/*
 * Declares how parameters, plain name/value strings, are read, saved and deleted at three scopes:
 * repository-wide, per database and per Vsphere server, with the last two keyed by an Integer
 * entity ID. Most calls name a parameter through a Parameter, while deleteParameter and
 * saveDatabaseTableParameter take a raw name string.
 */
package com.zaltadex.ignite.common.parameters.dao;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.EntitySpecificParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;
import java.util.Map;

public interface ParameterDao extends RepositoryAccessingDao {

    Map<String, String> getRepositoryParameterMap();

    List<ParameterNameValuePair> getRepositoryParameterList();

    List<EntitySpecificParameterNameValuePair> getDatabaseParameters();

    Map<String, String> getDatabaseParameterMap(Integer databaseId);

    /**
     * Returns option columns of the database's own record, keyed by column name, rather than its
     * per-database parameter rows.
     */
    Map<String, String> getDatabaseTableParameters(Integer databaseId);

    List<EntitySpecificParameterNameValuePair> getVsphereServerParameters();

    Map<String, String> getVsphereServerParameterMap(Integer vsphereServerId);

    String getRepositoryParameterValue(Parameter parameter);

    String getDatabaseParameterValue(Integer databaseId, Parameter parameter);

    String getVsphereServerParameterValue(Integer vsphereServerId, Parameter parameter);

    void saveRepositoryParameter(Parameter parameter, String value, String description);

    void saveDatabaseParameter(Integer databaseId, Parameter parameter, String value, String description);

    void saveDatabaseTableParameter(Integer databaseId, String parameterName, String value);

    void saveVsphereServerParameter(Integer vsphereServerId, Parameter parameter, String value, String description);

    /**
     * Picks the table from the scope; entityId is needed only for the entity scopes, not for
     * repository scope.
     */
    void deleteParameter(String parameterName, ParameterScope scope, Integer entityId);

    void deleteRepositoryParameter(Parameter parameter);

    void deleteDatabaseParameter(Integer databaseId, Parameter parameter);

    void deleteVsphereServerParameter(Integer vsphereServerId, Parameter parameter);

}
