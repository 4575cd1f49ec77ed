/*
 * Supplies the on-premises SQL Server answers to the hooks of AbstractRepositoryCreationService.
 * It names the repository after the host name reported by the server through the injected DAO.
 * Only the database name goes into the repository property map, and no tablespace applies.
 * Building the connection properties takes more steps here than in the other services. After
 * mapping and attaching credentials, a shared utility sets the JDBC driver. A user name that
 * carries a domain then switches the connection to Windows authentication.
 */
package com.telletix.dpa.repository.creation.sqlserver.service;

import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.repository.creation.RepositoryValidationService;
import com.telletix.dpa.repository.creation.common.service.AbstractRepositoryCreationService;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;
import com.telletix.dpa.repository.dao.SqlServerRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.common.domain.ObsoleteConnectionPropertiesMapper;
import com.telletix.dpa.repository.validation.sqlserver.service.SqlServerRepositoryValidationService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SqlServerRepositoryCreationService extends AbstractRepositoryCreationService<BaseSqlServerRepositoryCreationProperties> {

    @Autowired
    private SqlServerRepositoryValidationService sqlServerRepositoryValidationService;

    /**
     * The qualifier selects the bean named sqlServerValidateRepositoryServerInfoDao; it is used
     * only to read the host name.
     */
    @Autowired
    @Qualifier("sqlServerValidateRepositoryServerInfoDao")
    private SqlServerRepositoryServerInfoDao sqlServerRepositoryServerInfoDao;

    @Override
    protected RepositoryValidationService getRepositoryValidationService() {
        return this.sqlServerRepositoryValidationService;
    }

    @Override
    protected DatabaseType getRepositoryType() {
        return DatabaseType.SQLSERVER;
    }

    @Override
    protected String getTablespaceName(BaseSqlServerRepositoryCreationProperties creationProperties) {
        return null;
    }

    @Override
    protected void setSpecificConprmParameters() {
        //not needed
    }

    @Override
    protected String getRepositoryName(BaseSqlServerRepositoryCreationProperties repositoryProperties) {
        // The name comes from the host name the server reports, not from the database name.
        String repositoryName = sqlServerRepositoryServerInfoDao.getHostName();

        // Falls back to the configured host when the reported name is empty, so the host must be
        // non-null in that case.
        if (StringUtils.isEmpty(repositoryName)) {
            repositoryName = repositoryProperties.getHost();
        }

        // Upper-cased, so a reported host "sqlhost" becomes "SQLHOST".
        return repositoryName.toUpperCase();
    }

    @Override
    protected void setSpecificRepoProperties(Map<RepositoryProperty, String> properties, BaseSqlServerRepositoryCreationProperties creationProperties) {
        properties.put(RepositoryProperty.DB_NAME, creationProperties.getDatabaseName());
    }

    @Override
    protected ConnectionProperties getObsoleteConnectionProperties(BaseSqlServerRepositoryCreationProperties creationProperties) {
        ConnectionProperties result = ObsoleteConnectionPropertiesMapper.sqlServerConPropertiesMapperFromRepoProperties(creationProperties);
        result.setCredentialsSupplier(this.getCredentialsSupplier(creationProperties));
        // The shared utility sets the JDBC driver on the already-mapped result before the
        // authentication scheme is decided.
        CommonJdbcConnectionUtils.setRepoJdbcDriver(result);
        final String fullUserName = result.getFullUserName();
        // The null check keeps getDomain from being called without a user name. When getDomain
        // finds a non-empty domain, Windows authentication replaces whatever scheme the mapper
        // set; otherwise the mapper's scheme is kept.
        if (fullUserName != null && !StringUtils.isEmpty(ConnectionProperties.getDomain(fullUserName))) {
            result.setAuthenticationScheme(AuthenticationSchema.WINDOWS_AUTHENTICATION);
        }
        return result;
    }
}
