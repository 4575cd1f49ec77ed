/*
 * Checks how the SQL Server properties builder turns the text values from a setup wizard into
 * typed properties, and which defaults apply when those values are null. The strings go in through
 * the fluent with-methods, and build() produces the properties that are read back.
 */
package com.telletix.dpa.database.sqlserver.properties.domain.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;

import org.junit.jupiter.api.Test;

class SqlServerDatabasePropertiesBuilderTest {

    @Test
    void mapsWizardValues() {
        // The constructor argument becomes the JDBC driver class name.
        SqlServerDatabaseProperties properties = new SqlServerDatabasePropertiesBuilder("driver.Class")
                .withHost("db01\\SALES")
                .withDomain("CORP")
                .withMonitoringUser("monitor")
                .withAuthenticationSchema("WIN_AUTH")
                .withSslMode("verify-full")
                .withDeploymentLocationType("Amazon")
                .build();

        assertEquals(DatabaseType.SQLSERVER, properties.getType());
        // A host written as server\instance is split at the backslash: db01 becomes the host and
        // SALES the instance name, which makes it a named instance.
        assertEquals("db01", properties.getHost());
        assertEquals("SALES", properties.getInstanceName());
        assertTrue(properties.isNamedInstance());
        // When a domain is set, the full user name is the domain, a backslash, then the user.
        assertEquals("CORP\\monitor", properties.getFullUserName());
        assertEquals("driver.Class", properties.getJdbcDriverClassName());
        // WIN_AUTH maps to Windows authentication, verify-full to VERIFY_FULL, and the deployment
        // location Amazon sets the RDS flag.
        assertEquals(AuthenticationSchema.WINDOWS_AUTHENTICATION, properties.getAuthenticationSchema());
        assertEquals(SslMode.VERIFY_FULL, properties.getSslMode());
        assertTrue(properties.isAmazonRds());
    }

    @Test
    void fallsBackForMissingValues() {
        // The no-argument constructor supplies no driver class, and that value is not checked in
        // this test.
        SqlServerDatabaseProperties properties = new SqlServerDatabasePropertiesBuilder()
                .withHost("db01")
                .withMonitoringUser("monitor")
                .withAuthenticationSchema((String) null)
                .withSslMode(null)
                .withDeploymentLocationType("On-premise")
                .build();

        // A host without a backslash is not a named instance, and without a domain the full user
        // name is just the user.
        assertFalse(properties.isNamedInstance());
        assertEquals("monitor", properties.getFullUserName());
        // A null authentication schema falls back to PASSWORD and a null SSL mode to DISABLE.
        // On-premise maps to ON_PREMISE.
        assertEquals(AuthenticationSchema.PASSWORD, properties.getAuthenticationSchema());
        assertEquals(SslMode.DISABLE, properties.getSslMode());
        assertEquals(DeploymentLocationType.ON_PREMISE, properties.getDeploymentLocationType());
    }
}
