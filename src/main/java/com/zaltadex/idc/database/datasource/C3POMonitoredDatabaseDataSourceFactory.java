/*
 * Builds a c3p0 pooled data source for one monitored database. createDataSource takes a pool from
 * the object factory, names it, sets its connection customizer and builds a credentials supplier.
 * That supplier reports success or failure through the notification service when isCyberArkEnabled
 * is true for database credentials. The supplier is attached to the connection properties, which
 * produce the JDBC URL and driver properties. A server certificate is added when one exists, along
 * with a validation query, and the pool is re-registered with c3p0 under a new identity token. The
 * supplier is also stored in a field that getCredentialsSupplier reads on every call, so that
 * supplier follows the most recent createDataSource call.
 */
package com.zaltadex.idc.database.datasource;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.datasource.customizer.C3POMonitoredDatabaseConnectionCustomizerClassNameFactory;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionInformation;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.iwc.notifications.credentials.CyberArkNotificationService;
import com.zaltadex.iwc.security.servercert.ServerCertificatesManagementService;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.C3P0ImplUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;

public class C3POMonitoredDatabaseDataSourceFactory implements MonitoredDatabaseDataSourceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(C3POMonitoredDatabaseDataSourceFactory.class);

    private ObjectFactory<ComboPooledDataSource> datasourceObjectFactory;
    private C3POMonitoredDatabaseConnectionCustomizerClassNameFactory customizerClassNameFactory;
    private ServerCertificatesManagementService serverCertificatesManagementService;
    private CredentialsInitializer credentialsInitializer;
    private CredentialsService credentialsService;
    /**
     * Null until createDataSource runs; each call replaces it with the supplier for the database
     * just created.
     */
    private Supplier<Credentials> credentialsSupplier;
    private CyberArkNotificationService cyberArkNotificationService;

    public void setCyberArkNotificationService(CyberArkNotificationService cyberArkNotificationService) {
        this.cyberArkNotificationService = cyberArkNotificationService;
    }

    public void setDatasourceObjectFactory(ObjectFactory<ComboPooledDataSource> datasourceObjectFactory) {
        this.datasourceObjectFactory = datasourceObjectFactory;
    }

    public void setCustomizerClassNameFactory(C3POMonitoredDatabaseConnectionCustomizerClassNameFactory customizerClassNameFactory) {
        this.customizerClassNameFactory = customizerClassNameFactory;
    }

    public void setServerCertificatesManagementService(ServerCertificatesManagementService serverCertificatesManagementService) {
        this.serverCertificatesManagementService = serverCertificatesManagementService;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * The returned lambda reads the field each time it is invoked, so it follows later
     * replacements and yields null before any data source has been created.
     */
    @Override
    public Supplier<Credentials> getCredentialsSupplier() {
        return () -> Optional.ofNullable(credentialsSupplier).map(Supplier::get).orElse(null);
    }

    @Override
    public ComboPooledDataSource createDataSource(MonitoredDatabaseProperties monitoredDatabaseProperties) throws DataSourceCreationException {
        String name = monitoredDatabaseProperties.getName();
        DatabaseType databaseType = monitoredDatabaseProperties.getDatabaseType();
        try {
            ComboPooledDataSource dataSource = datasourceObjectFactory.getObject();
            // Example: id 12 and name host:50000 give the description 12-host_50000, because each
            // ':' becomes '_'.
            dataSource.setDescription(monitoredDatabaseProperties.getId() + "-" + monitoredDatabaseProperties.getName()
                    .replace(':', '_'));
            // The customizer class name comes from the per-database properties, so different
            // databases can get different customizers.
            dataSource.setConnectionCustomizerClassName(customizerClassNameFactory.getConnectionCustomizerClassName(monitoredDatabaseProperties));

            if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
                // Failure is notified before the same exception is rethrown, and success only
                // after credentials were returned, so each call sends exactly one notification.
                credentialsSupplier = () -> {
                    Credentials credentials;
                    try {
                        credentials = credentialsService.getCredentials(monitoredDatabaseProperties.getId());
                    } catch (Exception e) {
                        cyberArkNotificationService.notifyFailure(monitoredDatabaseProperties.getId());
                        throw e;
                    }
                    cyberArkNotificationService.notifySuccess(monitoredDatabaseProperties.getId());

                    return credentials;
                };
            } else {
                // Without isCyberArkEnabled the supplier fetches credentials directly and sends no
                // notifications.
                credentialsSupplier = () -> credentialsService.getCredentials(monitoredDatabaseProperties.getId());
            }

            ConnectionProperties connectionProperties = monitoredDatabaseProperties.getConnectionProperties();
            // The supplier itself is attached, not its result, so credentials are fetched only
            // when it is invoked.
            connectionProperties.setCredentialsSupplier(credentialsSupplier);
            JdbcConnectionInformation monitoringConnectionInformation = JdbcConnectionUtils.getMonitoringConnectionInformation(connectionProperties);
            dataSource.setJdbcUrl(monitoringConnectionInformation.getUrl());
            LOGGER.debug("Connection url for monitored database with id [{}]: url = [{}]",
                    monitoredDatabaseProperties.getId(), monitoringConnectionInformation.getUrl());
            Properties properties = monitoringConnectionInformation.getProperties();
            // The certificate is stored under the driver property DPA_CERTIFICATE only when it is
            // non-blank; otherwise the properties are left as built.
            final String serverCertificate = serverCertificatesManagementService.getServerCertificate(monitoredDatabaseProperties.getId());
            if (StringUtils.isNotBlank(serverCertificate)) {
                properties.setProperty("DPA_CERTIFICATE", serverCertificate);
            }
            dataSource.setProperties(properties);

            // A null validation query leaves the pool's own test query setting unchanged.
            String preferredTestQuery = JdbcConnectionUtils.getValidationQuery(databaseType);
            if (preferredTestQuery != null) {
                dataSource.setPreferredTestQuery(preferredTestQuery);
            }
            //Give the data source a fresh identity token before registering it again.
            dataSource.setIdentityToken(C3P0ImplUtils.allocateIdentityToken(this));
            //Register the data source with C3P0Registry under its new identity.
            C3P0Registry.reregister(dataSource);
            return dataSource;
        } catch (CredentialsException e) {
            // CredentialsException passes through unwrapped, while every other exception is
            // wrapped with the database name.
            throw e;
        } catch (Exception ex) {
            throw new DataSourceCreationException("Error creating datasource for database " + name, ex);
        }
    }
}
