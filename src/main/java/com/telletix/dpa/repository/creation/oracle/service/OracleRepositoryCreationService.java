/*
 * Supplies the Oracle-specific answers to the hooks of AbstractRepositoryCreationService. The
 * validation service, database type and tablespace come from injected beans or the creation
 * properties. Service name, SID and connect descriptor go into the repository property map. The
 * repository's display name is read from the live server through the injected server-info DAO.
 * That name is chosen by database version and multitenancy, with the configured host as the last
 * fallback. Connection properties come from the shared mapper, with credentials attached
 * afterwards.
 */
package com.telletix.dpa.repository.creation.oracle.service;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.core.domain.Version;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.database.oracle.OracleVersion;
import com.telletix.dpa.repository.creation.RepositoryValidationService;
import com.telletix.dpa.repository.creation.common.service.AbstractRepositoryCreationService;
import com.telletix.dpa.repository.creation.domain.OracleRepositoryCreationProperties;
import com.telletix.dpa.repository.dao.OracleRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.oracle.service.OracleRepositoryValidationService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class OracleRepositoryCreationService extends AbstractRepositoryCreationService<OracleRepositoryCreationProperties> {

    @Autowired
    private OracleRepositoryValidationService oracleRepositoryValidationService;

    /**
     * The qualifier selects the bean named oracleValidateRepositoryServerInfoDao; it is the source
     * of version, multitenancy and name data.
     */
    @Autowired
    @Qualifier("oracleValidateRepositoryServerInfoDao")
    private OracleRepositoryServerInfoDao oracleRepositoryServerInfoDao;

    @Override
    protected RepositoryValidationService getRepositoryValidationService() {
        return this.oracleRepositoryValidationService;
    }

    @Override
    protected DatabaseType getRepositoryType() {
        return DatabaseType.ORACLE;
    }

    @Override
    protected String getTablespaceName(OracleRepositoryCreationProperties creationProperties) {
        // Oracle is the only database type in these services that passes a tablespace through,
        // taken directly from the creation properties.
        return creationProperties.getTablespace();
    }

    @Override
    protected void setSpecificConprmParameters() {
        //not needed
    }

    @Override
    protected String getRepositoryName(OracleRepositoryCreationProperties repositoryProperties) {
        Version databaseVersion = oracleRepositoryServerInfoDao.getDatabaseVersion();
        String repositoryName;
        // A version of 12 or higher that is multitenant uses the container name; a 19 multitenant
        // server gets its container name, while an 11 server gets its database name. Because of
        // the short-circuit, isMultitenant is not queried for versions below 12.
        if (VersionRange.lowerBound(OracleVersion._12).contains(databaseVersion)
                && oracleRepositoryServerInfoDao.isMultitenant()) {
            repositoryName = oracleRepositoryServerInfoDao.getContainerName();
        } else {
            repositoryName = oracleRepositoryServerInfoDao.getDatabaseName();
        }
        // When the chosen name is empty, the configured host is used instead, so the host must be
        // non-null in that case.
        if (StringUtils.isEmpty(repositoryName)) {
            repositoryName = repositoryProperties.getHost();
        }
        // The name is upper-cased, so a database name of "orcl" becomes "ORCL".
        return repositoryName.toUpperCase();
    }

    @Override
    protected void setSpecificRepoProperties(Map<RepositoryProperty, String> properties, OracleRepositoryCreationProperties creationProperties) {
        // All three Oracle addressing values are put whether set or not, so the map holds whatever
        // each getter returns, including unset ones.
        properties.put(RepositoryProperty.ORACLE_SERVICE_NAME, creationProperties.getServiceName());
        properties.put(RepositoryProperty.ORACLE_SID, creationProperties.getSid());
        properties.put(RepositoryProperty.ORACLE_CONNECT_DESCRIPTOR, creationProperties.getTnsDescriptor());
    }

    @Override
    protected ConnectionProperties getObsoleteConnectionProperties(OracleRepositoryCreationProperties creationProperties) {
        // The credentials supplier is set after mapping so the connection uses the credentials
        // derived from this creation request.
        ConnectionProperties result = ObsoleteConnectionPropertiesMapper.oracleConPropertiesMapperFromRepoProperties(creationProperties);
        result.setCredentialsSupplier(this.getCredentialsSupplier(creationProperties));
        return result;
    }
}
