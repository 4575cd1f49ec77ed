/*
 * Turns one row of the monitored-database query into a DatabaseProperties, built from id, name and
 * type and then filled through setters with flags, version details and connection settings. Labels
 * are passed in lowercase while the query lists them in uppercase, which works because JDBC column
 * labels are case-insensitive.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.iwc.core.properties.DatabaseProperties;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class MonitoredDatabaseRowMapper implements RowMapper<DatabaseProperties>
{

    @Override
    public DatabaseProperties mapRow(ResultSet resultSet, int i)
            throws SQLException
    {
        // id is read with getInt, so a NULL id becomes 0.
        DatabaseProperties database = new DatabaseProperties(resultSet.getInt( "id" ),
                                                             resultSet.getString( "name" ),
                                                             resultSet.getString( "db_type" )
        );
        database.setGroupId( resultSet.getString( "dbgroupid" ) );
        // Flags need an exact uppercase Y; lowercase y, any other value or null gives false.
        database.setMonitoringEnabled( "Y".equals( resultSet.getString( "f" ) ) );
        database.setAlertingEnabled( "Y".equals( resultSet.getString( "alertflag" ) ) );
        database.setTrendingEnabled( "Y".equals( resultSet.getString( "trendflag" ) ) );
        // sp is the alias the query gives to the LICENSE column.
        database.setServerProperties( resultSet.getString( "sp" ) );
        database.setVersionString( resultSet.getString( "mondbversion" ) );
        database.setEditionString( resultSet.getString( "edition" ) );
        database.setSecurityModel( resultSet.getString( "security_model" ) );
        database.setMachineName( resultSet.getString( "machine_name" ) );
        database.setInstanceName( resultSet.getString( "instance_name" ) );
        database.setOracleDatabaseName( resultSet.getString( "oracle_dbname" ) );
        database.setIPAddress(resultSet.getString("ip_address"));
        database.setOracleEBusinessEnabled( "Y".equals( resultSet.getString( "oracle_erp" ) ) );

        database.setHostName( resultSet.getString( "conn_host" ) );
        database.setPort( resultSet.getString( "conn_port" ) );
        database.setDefaultDatabase( resultSet.getString( "conn_database" ) );
        database.setServiceName( resultSet.getString( "conn_service_name" ) );
        database.setOracleSID( resultSet.getString( "conn_sid" ) );

        database.setOracleConnectionString( resultSet.getString( "conn_string" ) );
        // The value stays in its stored encrypted form; the SecurityRead annotation on the DAO
        // query names this same column and property.
        database.setEncryptedAdditionalProperties( resultSet.getString( "conn_add_props" ) );
        database.setJdbcConnectionProperties( JdbcUtils.deserializeProperties(resultSet.getString( "conn_url_props" )));
        database.setSslMode( resultSet.getString( "SSL_MODE" ) );
        database.setJdbcDriverClassName( resultSet.getString( "JDBC_DRIVER" ) );
        database.setAuthenticationSchema( AuthenticationSchema.fromString( resultSet.getString( "AUTH_SCHEMA" ) ) );

        // getLong returns 0 for SQL NULL, so getObject is checked first to keep a missing virtual
        // machine id as null rather than 0.
        if ( resultSet.getObject( "vmid" ) != null )
        {
            database.setVirtualMachineId( resultSet.getLong( "vmid" ) );
        }
        else
        {
            database.setVirtualMachineId( null );
        }
        database.setVirtualMachineName( resultSet.getString( "vmname" ) );

        return( database );
    }
}
