/*
 * Builds a new c3p0 pool for one repository. The factory sets, in order, a connection customizer
 * chosen by database type, the monitoring JDBC URL and properties, the validation query, the
 * generic pool properties and then, for MySQL, the MySQL pool properties, so later settings
 * override earlier ones. Before the pool is built for MySQL, the MySQL properties are also handed
 * to the MySQL customizer, whose onAcquire reads them. Any failure other than CredentialsException
 * is wrapped in DataSourceCreationException naming the repository.
 */
package com.zaltadex.idc.repo.datasource;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.datasource.customizer.C3PORepositoryConnectionCustomizerClassNameFactory;
import com.zaltadex.idc.repo.datasource.customizer.MySQLC3PORepositoryConnectionCustomizer;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionInformation;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.C3P0ImplUtils;
import com.telletix.dpa.credentials.domain.CredentialsException;

import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;

public class C3P0RepositoryDataSourceFactory implements RepositoryDataSourceFactory {
    private Properties poolProperties;
    private Properties mySQLPoolProperties;

    @Override
    public ComboPooledDataSource createDataSource(final RepositoryProperties repositoryProperties) throws DataSourceCreationException {

        final DatabaseType databaseType = repositoryProperties.getDatabaseType();

        try {
            // If the database is MySQL then set the properties for the repository connection customizer
            if (databaseType == DatabaseType.MYSQL) {
                // The customizer field is static, so all MySQL pools share these properties and
                // the latest call applies to each of them.
                MySQLC3PORepositoryConnectionCustomizer.setMySQLPoolProperties(mySQLPoolProperties);
            }

            // Autoregistration is off so the pool enters C3P0Registry only after its identity
            // token is set below.
            final ComboPooledDataSource newTarget = new ComboPooledDataSource(false);

            // Set the connection customizer class name based on the database type
            newTarget.setConnectionCustomizerClassName(
                    C3PORepositoryConnectionCustomizerClassNameFactory.getConnectionCustomizerClassName(databaseType));

            // Set the DataSource Url and properties
            final JdbcConnectionInformation jdbcConnectionInformation =
                    JdbcConnectionUtils.getMonitoringConnectionInformation(repositoryProperties.getConnectionProperties());
            newTarget.setJdbcUrl(jdbcConnectionInformation.getUrl());
            newTarget.setProperties(jdbcConnectionInformation.getProperties());
            newTarget.setDescription("RepositoryDataSource");

            // Set the validation query according to the database type
            final String validationQuery = JdbcConnectionUtils.getValidationQuery(databaseType);
            if (null != validationQuery) {
                newTarget.setPreferredTestQuery(validationQuery);
            }

            setDataSourceProperties(newTarget, poolProperties);
            if (databaseType == DatabaseType.MYSQL) {
                // Applied after the generic set, so a key present in both ends with the MySQL
                // value.
                setDataSourceProperties(newTarget, mySQLPoolProperties);
            }

            newTarget.setIdentityToken(C3P0ImplUtils.allocateIdentityToken(this));
            // Registers the pool under the identity token it was just given.
            C3P0Registry.reregister(newTarget);
            return newTarget;

        } catch (final CredentialsException ce) {
            throw ce;
        } catch (final Exception e) {
            throw new DataSourceCreationException("Error creating datasource for Repository [" + repositoryProperties.getName() + "]", e);
        }
    }

    private void setDataSourceProperties(final ComboPooledDataSource newTarget, final Properties properties) {
        if (properties != null) {
            // Each key sets a pool bean property through BeanUtils, for example maxPoolSize=20
            // calls the matching setter; the first failure stops the loop as
            // IllegalArgumentException, which createDataSource then wraps.
            properties.forEach((key, value) -> {
                try {
                    BeanUtils.setProperty(newTarget, (String) key, value);
                } catch (final Exception e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            });
        }
    }

    public void setConnectionPoolProperties(final Properties props) {
        this.poolProperties = props;
    }

    public void setMySQLConnectionPoolProperties(final Properties props) {
        this.mySQLPoolProperties = props;
    }
}
