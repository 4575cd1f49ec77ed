/*
 * Supplies the Azure SQL Database answers to the hooks of AbstractRepositoryCreationService. It
 * shares the SQL Server creation-properties type but has its own validation service, database
 * type, mapper and server-info DAO. Only the database name goes into the repository property map,
 * and no tablespace applies. Unlike the other services, the display name combines the database and
 * server names, and it is built so that null inputs yield empty parts instead of failing.
 */
package com.telletix.dpa.repository.creation.sqlserver.service;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.repository.creation.RepositoryValidationService;
import com.telletix.dpa.repository.creation.common.service.AbstractRepositoryCreationService;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;
import com.telletix.dpa.repository.dao.AzureSqlDbRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.sqlserver.service.AzureSqlDbRepositoryValidationService;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AzureSqlDbRepositoryCreationService extends AbstractRepositoryCreationService<BaseSqlServerRepositoryCreationProperties> {

    @Autowired
    private AzureSqlDbRepositoryValidationService azureSqlDbRepositoryValidationService;

    /**
     * The qualifier selects the bean named azureSqlDbValidateRepositoryServerInfoDao; it is used
     * only to read the server name.
     */
    @Autowired
    @Qualifier("azureSqlDbValidateRepositoryServerInfoDao")
    private AzureSqlDbRepositoryServerInfoDao azureSqlDbRepositoryServerInfoDao;

    @Override
    protected RepositoryValidationService getRepositoryValidationService() {
        return this.azureSqlDbRepositoryValidationService;
    }

    @Override
    protected DatabaseType getRepositoryType() {
        return DatabaseType.AZURESQLDB;
    }

    @Override
    protected String getTablespaceName(BaseSqlServerRepositoryCreationProperties creationProperties) {
        return null;
    }

    @Override
    protected void setSpecificConprmParameters() {
        // not needed
    }

    @Override
    protected String getRepositoryName(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
        String serverName = azureSqlDbRepositoryServerInfoDao.getServerName();
        // An empty server name falls back to the configured host, and a null host becomes "", so
        // the later toUpperCase never sees null.
        if (StringUtils.isEmpty(serverName)) {
            serverName = Objects.requireNonNullElse(repositoryProperties.getHost(), "");
        }

        // Only the server part is upper-cased. Database "sales" on host "dbhost" gives
        // "sales@DBHOST"; a null database name gives "@DBHOST".
        return Objects.requireNonNullElse(repositoryProperties.getDatabaseName(), "") + "@" + serverName.toUpperCase();
    }

    @Override
    protected void setSpecificRepoProperties(Map<RepositoryProperty, String> properties, BaseSqlServerRepositoryCreationProperties creationProperties) {
        properties.put(RepositoryProperty.DB_NAME, creationProperties.getDatabaseName());
    }

    @Override
    protected ConnectionProperties getObsoleteConnectionProperties(BaseSqlServerRepositoryCreationProperties creationProperties) {
        // Builds the connection settings with the Azure-specific mapper and then attaches the
        // credentials supplier from the inherited helper.
        ConnectionProperties result = ObsoleteConnectionPropertiesMapper.azureSqlDbConPropertiesMapperFromRepoProperties(creationProperties);
        result.setCredentialsSupplier(this.getCredentialsSupplier(creationProperties));
        return result;
    }
}
