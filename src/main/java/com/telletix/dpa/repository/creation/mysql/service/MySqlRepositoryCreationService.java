/*
 * Supplies the MySQL-specific answers to the hooks of AbstractRepositoryCreationService: which
 * validation service and database type apply, what goes into the repository property map, how the
 * legacy connection properties are built, and what display name the repository gets. No tablespace
 * and no extra connection parameters apply to MySQL here. The name is read live from the server
 * through the injected server-info DAO, so that DAO must be reachable whenever getRepositoryName
 * is called.
 */
package com.telletix.dpa.repository.creation.mysql.service;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.repository.creation.RepositoryValidationService;
import com.telletix.dpa.repository.creation.common.service.AbstractRepositoryCreationService;
import com.telletix.dpa.repository.creation.domain.MySqlRepositoryCreationProperties;
import com.telletix.dpa.repository.dao.MySqlRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.mysql.service.MySqlRepositoryValidationService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class MySqlRepositoryCreationService extends AbstractRepositoryCreationService<MySqlRepositoryCreationProperties> {

    /**
     * Spring-injected and returned unchanged by getRepositoryValidationService.
     */
    @Autowired
    MySqlRepositoryValidationService mySQLRepositoryValidationService;

    /**
     * The qualifier selects the bean named mySqlValidateRepositoryServerInfoDao; it is used only
     * to read the server name.
     */
    @Autowired
    @Qualifier("mySqlValidateRepositoryServerInfoDao")
    private MySqlRepositoryServerInfoDao mySqlValidateRepositoryServerInfoDao;

    @Override
    protected ConnectionProperties getObsoleteConnectionProperties(MySqlRepositoryCreationProperties creationProperties) {
        // The mapper builds the connection settings from the creation properties, and the
        // credentials supplier from the inherited helper is attached before the result is
        // returned.
        ConnectionProperties result = ObsoleteConnectionPropertiesMapper.mySqlRepositoryPropertiesConnectionProperties(creationProperties);
        result.setCredentialsSupplier(this.getCredentialsSupplier(creationProperties));
        return result;
    }

    @Override
    protected RepositoryValidationService getRepositoryValidationService() {
        return mySQLRepositoryValidationService;
    }

    @Override
    protected DatabaseType getRepositoryType() {
        return DatabaseType.MYSQL;
    }

    @Override
    protected String getTablespaceName(MySqlRepositoryCreationProperties creationProperties) {
        // MySQL has no tablespace setting here, so null is returned.
        return null;
    }

    @Override
    protected void setSpecificConprmParameters() {
        // N/A
    }

    @Override
    protected void setSpecificRepoProperties(Map<RepositoryProperty, String> properties,
                                             MySqlRepositoryCreationProperties creationProperties) {
        // Only the database name is MySQL-specific; it is stored under DB_NAME.
        properties.put(RepositoryProperty.DB_NAME, creationProperties.getDatabaseName());
    }

    @Override
    protected String getRepositoryName(MySqlRepositoryCreationProperties repositoryProperties) {
        String repositoryName = mySqlValidateRepositoryServerInfoDao.getServerName();
        // Falls back to the configured host when the server reports an empty name, so the host
        // must be non-null in that case.
        if (StringUtils.isEmpty(repositoryName)) {
            repositoryName = repositoryProperties.getHost();
        }
        // Upper-cased, so a server name of "db01" becomes "DB01".
        return repositoryName.toUpperCase();
    }
}
