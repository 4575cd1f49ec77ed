/*
 * Reads identifying details of a monitored database server (host name, instance, virtual server,
 * engine edition and licensed edition) through the JDBC template inherited from Spring's
 * JdbcDaoSupport. The public entry point switches on the database type and hands off to one
 * private reader per platform. Each reader runs its own queries, normalizes the raw edition text
 * and passes it to DatabaseEditionMapper, which supplies both a DatabaseEdition and a display
 * string. An optional SQL exception translator is copied onto the template during DAO
 * initialization, so it must be set before then. Each call builds a fresh DatabaseServerInfo, and
 * calls share no state beyond the template and translator.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.DatabaseServerInfoDao;
import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.mapping.DatabaseEditionMapper;
import com.zaltadex.ignite.license.mapping.DatabaseEditionMapper.DatabaseEditionInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.Assert;

/**
 * Every reader calls getJdbcTemplate() afresh, so the data source has to be configured before any
 * lookup is made.
 */
public class DatabaseServerInfoDaoJdbc extends JdbcDaoSupport implements DatabaseServerInfoDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseServerInfoDaoJdbc.class);

    /**
     * Read with queryForObject, which requires exactly one row and one column.
     */
    private static final String SELECT_ORACLE_HOSTNAME_SQL = "SELECT TRIM(host_name) FROM sys.v_$instance";

    /**
     * Also read with queryForObject, so exactly one product row may match the two LIKE patterns.
     */
    private static final String SELECT_ORACLE_EDITION = "select PRODUCT from sys.product_component_version where PRODUCT like '%Oracle%' or PRODUCT like '%Edition%'";

    /**
     * The SQL Server reader reads these aliases by name. COALESCE falls back to MachineName when
     * the NetBIOS name is null, and to '$DEFAULT' when no named instance is reported.
     */
    private static final String SELECT_SERVER_PROPERTIES_SQL =
            /**
             * The statement below returns one row with these columns:
             * SERVER_NAME HOST_NAME INSTANCE_NAME IS_CLUSTERED EDITION ENGINE_EDITION
             */
            "SELECT @@SERVERNAME as SERVER_NAME, "
                        + "COALESCE(convert(nvarchar(128), serverproperty('ComputerNamePhysicalNetBIOS')), convert(nvarchar(128), serverproperty('MachineName'))) as HOST_NAME, "
                        + "COALESCE(convert(nvarchar(128), serverproperty('InstanceName')), '$DEFAULT') as INSTANCE_NAME, "
                        + "convert(nvarchar(128), serverproperty('IsClustered')) as IS_CLUSTERED, "
                        + "convert(nvarchar(128), serverproperty('edition')) as EDITION,"
                        + "convert(nvarchar(128), serverproperty('EngineEdition')) as ENGINE_EDITION";

    /**
     * Used only after the separate engine-edition check shows a database that is not a managed
     * instance. Supplies server, database, service objective and edition in one row.
     */
    private static final String SELECT_SERVER_PROPERTIES_AZURESQLDB =
            "SELECT @@SERVERNAME as SERVER_NAME, "
            + "DB_NAME() as DATABASE_NAME, "
            + "convert(nvarchar(128), SERVICE_OBJECTIVE) as SERVICE_OBJECTIVE, "
            + "convert(nvarchar(128), EDITION) as EDITION "
            + "FROM sys.database_service_objectives";
    
    /**
     * Run on its own first, so the managed-instance case is detected before the service-objective
     * view is queried.
     */
    private static final String SELECT_SERVER_ENGINE_EDITION_AZURESQLDB =
            "SELECT convert(nvarchar(128), serverproperty('EngineEdition')) as ENGINE_EDITION";
    
    private static final String SELECT_ADDITIONAL_SERVER_PROPERTIES_AZURESQLMI =
            // Querying this for Managed Instance will return either the HardwareGeneration OR the service objective (edition), but the store procedure
            // used for 'classic' Azure SQL DB doesn't exist there.
            "SELECT TOP 1 sku as edition, hardware_generation "
            + "FROM sys.server_resource_stats "
            + "ORDER BY start_time DESC";
    
    /**
     * A one-row select with no FROM clause. The reader parses ENGINE_EDITION from text into an
     * int.
     */
    private static final String SELECT_SERVER_PROPERTIES_AZURESQLMI =
            "SELECT @@SERVERNAME as SERVER_NAME, "
            + "convert(nvarchar(128), serverproperty('edition')) as EDITION,"
            + "convert(nvarchar(128), serverproperty('EngineEdition')) as ENGINE_EDITION";

    /**
     * The name from the sysservers row with srvid 0 is stored as the host name.
     */
    private static final String SELECT_SYBASE_HOSTNAME_SQL = "SELECT srvname FROM sysservers WHERE srvid=0";

    /**
     * Each license flag is coalesced to 0, so all four keys exist in the result map. The reader
     * checks them in the order listed here, and the first flag equal to 1 wins.
     */
    private static final String SELECT_SYBASE_EDITION_SQL =
            "select coalesce(license_enabled('ase_server'), 0) as 'ase_server', "
            + "coalesce(license_enabled('ase_sbe'), 0) as 'ase_sbe', "
            + "coalesce(license_enabled('ase_dev'), 0) as 'ase_dev', "
            + "coalesce(license_enabled('ase_express'), 0) as 'ase_express'";

    /**
     * Passed to the DB2 constructor as the initial host name. The host query result overwrites it
     * right after.
     */
    private static final String DEFAULT_DB2_HOST_NAME = "BOGUS";

    private static final String SELECT_DB2_HOSTNAME_SQL =
            "SELECT host_name FROM TABLE(sysproc.env_get_sys_info()) AS SYSTEMINFO";

    private static final String SELECT_DB2_INSTANCE_SQL =
            "SELECT INST_NAME FROM TABLE(SYSPROC.ENV_GET_INST_INFO()) AS SYSTEMINFO";

    /**
     * Used for DB2 versions below 9.5 that are not handled by the version-8 path. It may return
     * several product rows, which the reader ranks.
     */
    private static final String SELECT_DB2_EDITION_SQL_91 =
            "SELECT INSTALLED_PROD from SYSIBMADM.ENV_PROD_INFO where IS_LICENSED = 1";

    /**
     * Used from DB2 9.5 on, where the column is LICENSE_INSTALLED = 'Y'. It may also return
     * several product rows.
     */
    private static final String SELECT_DB2_EDITION_SQL_95_AND_UP =
            "SELECT INSTALLED_PROD from SYSIBMADM.ENV_PROD_INFO where LICENSE_INSTALLED = 'Y'";

    /**
     * Returns up to two name/value rows. Tried for MySQL up to 5.7.5 and as the only attempt for
     * MariaDB.
     */
    private static final String SELECT_SERVER_PROPERTIES_MYSQL_OR_MARIADB_INFORMATION_SCHEMA =
            "select VARIABLE_NAME, VARIABLE_VALUE from information_schema.GLOBAL_VARIABLES"
                    + " where VARIABLE_NAME='HOSTNAME' or VARIABLE_NAME='VERSION_COMMENT'";

    /**
     * Reads the same two variables from the performance schema. Used for MySQL above 5.7.5, or
     * when the information-schema attempt failed or gave a null or UNKNOWN edition.
     */
    private static final String SELECT_SERVER_PROPERTIES_MYSQL_PERFORMANCE_SCHEMA =
            "select VARIABLE_NAME, VARIABLE_VALUE from performance_schema.global_variables"
                    + " where VARIABLE_NAME='HOSTNAME' or VARIABLE_NAME='VERSION_COMMENT'";
    
    /**
     * The reader looks up VERSION and IP_ADDRESS. Spring's queryForMap returns a case-insensitive
     * map, so the lowercase column name produced by version() still matches.
     */
    private static final String SELECT_POSTGRES_SERVER_INFORMATION =
            "SELECT version(), inet_server_addr() as IP_ADDRESS";
    
    /**
     * Optional; while null, the template keeps its default translator.
     */
    private SQLExceptionTranslator sqlExceptionTranslator;

    /**
     * Takes effect only if called before initDao runs. A later call changes this field but not the
     * template.
     */
    public final void setSQLExceptionTranslator(SQLExceptionTranslator exceptionTranslator) {
        this.sqlExceptionTranslator = exceptionTranslator;
    }

    /**
     * DaoSupport.afterPropertiesSet invokes this once, after the JdbcTemplate exists.
     */
    @Override
    protected void initDao() throws Exception {
        if (sqlExceptionTranslator != null) {
            getJdbcTemplate().setExceptionTranslator(sqlExceptionTranslator);
        }
    }
    
    /**
     * Passes no default host name, so the PostgreSQL reader keeps whatever address the server
     * reports.
     */
    @Override
    public DatabaseServerInfo getDatabaseServerInfo(DatabaseType dbType, DatabaseVersion dbVersion) {
        return getDatabaseServerInfo(dbType, dbVersion, null);
    }
    
    /**
     * Assert.notNull throws IllegalArgumentException with the given message for either null
     * argument. Only the DB2 reader uses the version, and only the PostgreSQL reader uses the
     * default host name.
     */
    @Override
    public DatabaseServerInfo getDatabaseServerInfo(DatabaseType dbType, DatabaseVersion dbVersion, String defaultHostName) {
        Assert.notNull(dbType, "Monitored Database Type must not be null.");
        Assert.notNull(dbVersion, "Monitored Database Version must not be null.");
        DatabaseServerInfo serverInfo = null;
        switch (dbType) {
            case ORACLE:
                serverInfo = getOracleServerInfo();
                break;
            case SQLSERVER:
                serverInfo = getSQLServerServerInfo();
                break;
            case AZURESQLDB:
                serverInfo = getAzureSqlDbServerInfo();
                break;
            case AZURESQLMI:
                serverInfo = getAzureSqlMIServerInfo();
                break;
            case SYBASE:
                serverInfo = getSybaseServerInfo();
                break;
            case DB2:
                serverInfo = getDB2ServerInfo(dbVersion);
                break;
            case MYSQL:
                serverInfo = getMySQLServerInfo();
                break;
            case MARIADB:
                serverInfo = getMariaDBServerInfo();
                break;
            case POSTGRESQL:
                serverInfo = getPostgreSqlServerInfo(defaultHostName);
                break;
        }
        // Still null when dbType matches none of the cases, because the switch has no default
        // branch.
        return serverInfo;
    }

    private DatabaseServerInfo getPostgreSqlServerInfo(String defaultHostName) {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.POSTGRESQL);
        
        // Expects exactly one row; queryForMap throws a DataAccessException otherwise.
        Map<String, Object> result = getJdbcTemplate().queryForMap(SELECT_POSTGRES_SERVER_INFORMATION);
        
        String pgEdition = PostgreSqlVersionUtils.parsePostgreSqlEdition(getStringFromObject(result.get("VERSION")));
        
        /*
         * If the server IP address is unavailable, use the specified (user-entered) host name instead.
         */
        String serverAddress = getStringFromObject(result.get("IP_ADDRESS"));
        if( StringUtils.isEmpty(serverAddress) || "0.0.0.0".equals(serverAddress) ) {
            if( StringUtils.isNotEmpty(defaultHostName) ) {
                serverAddress = defaultHostName;
            }
        } 
        dbServerInfo.setHostName(serverAddress);
        
        // The mapper is called once, and its result feeds both the edition setter and the display
        // string.
        DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.POSTGRESQL, pgEdition);
       
        dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());
        
        // We will set the edition string to something more friendly for the user.
        dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, pgEdition));
        return dbServerInfo;
    }

    /**
     * Runs two single-row queries, host name first and then product. An empty product string is
     * replaced by UNKNOWN's text, so the mapper always receives a value.
     */
    private DatabaseServerInfo getOracleServerInfo() {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.ORACLE);

        String hostName = getJdbcTemplate().queryForObject(SELECT_ORACLE_HOSTNAME_SQL, String.class);
        dbServerInfo.setHostName(hostName);
        
        String oracleEdition = getJdbcTemplate().queryForObject(SELECT_ORACLE_EDITION, String.class);
        if (StringUtils.isEmpty(oracleEdition)) {
            oracleEdition = DatabaseEdition.UNKNOWN.toString();
        }
        
        DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.ORACLE, oracleEdition);
        
        dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());

        dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, oracleEdition));
        LOGGER.trace("Retrieved Oracle edition string '{}' from monitored database {}. It was mapped to {}", oracleEdition, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());        
        return dbServerInfo;
    }

    /**
     * One row of server properties fills the virtual server, host, instance, cluster flag, engine
     * edition and edition.
     */
    private DatabaseServerInfo getSQLServerServerInfo() {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.SQLSERVER);

        Map<String, Object> result = getJdbcTemplate().queryForMap(SELECT_SERVER_PROPERTIES_SQL);
        dbServerInfo.setVirtualServer(getStringFromObject(result.get("SERVER_NAME")));
        dbServerInfo.setHostName(getStringFromObject(result.get("HOST_NAME")));
        dbServerInfo.setInstance(getStringFromObject(result.get("INSTANCE_NAME")));
        dbServerInfo.setClustered(getStringFromObject(result.get("IS_CLUSTERED")));
        // ENGINE_EDITION arrives as nvarchar and is parsed with Integer.valueOf, which throws
        // NumberFormatException for non-numeric text.
        int engineEdition = Integer.valueOf(getStringFromObject(result.get("ENGINE_EDITION")));
        dbServerInfo.setEngineEdition(engineEdition);
        // We are setting EDITION and edition string here... 
        String sqlServerEditionString = getStringFromObject(result.get("EDITION"));
        
        String editionForLicense = null;
        // The trimmed edition, or UNKNOWN's text when empty, is the single value used for mapping,
        // display and the trace log.
        if (StringUtils.isEmpty(sqlServerEditionString)) {
            editionForLicense = DatabaseEdition.UNKNOWN.toString();
        } else {
            editionForLicense = sqlServerEditionString.trim();
        }
        
        DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.SQLSERVER, editionForLicense);
        dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());

        // We will set the edition string to something more friendly for the user.
        dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, editionForLicense));
        LOGGER.trace("Retrieved SQL Server edition string '{}' from monitored database {}. It was mapped to {}", editionForLicense, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());
        return dbServerInfo;
    }

    /**
     * When the engine edition equals the managed-instance value, the method returns early with
     * only the type and engine edition set. No host name or edition is filled in that case.
     */
    private DatabaseServerInfo getAzureSqlDbServerInfo() {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.AZURESQLDB);
        
        // The driver converts the nvarchar value to Integer, and unboxing into the int requires a
        // non-null result.
        int engineEdition = getJdbcTemplate().queryForObject(SELECT_SERVER_ENGINE_EDITION_AZURESQLDB, Integer.class);
        dbServerInfo.setEngineEdition(engineEdition);
        
        if( engineEdition == SqlServerEngineEdition.AZURE_SQL_MANAGED_INSTANCE.getEdition() ) {
            return dbServerInfo;
        }
        
        Map<String, Object> result = getJdbcTemplate().queryForMap(SELECT_SERVER_PROPERTIES_AZURESQLDB);
        
        // Azure uses fully qualified domain names for server names.
        // The server name is used as both host name and virtual server.
        String serverName = getStringFromObject(result.get("SERVER_NAME"));
        dbServerInfo.setHostName(serverName);
        dbServerInfo.setVirtualServer(serverName);
        dbServerInfo.setDatabaseName(getStringFromObject(result.get("DATABASE_NAME")));
        
        // SERVICE_OBJECTIVE will either be a number representing the DTUs (Basic, S0, S1, etc.) or Elastic Pool
        String serviceObjective = getStringFromObject(result.get("SERVICE_OBJECTIVE")).trim();
        // Empty becomes UNKNOWN, and ElasticPool in any letter case becomes Elastic. The
        // normalized value is stored and also used to build the edition below.
        if( StringUtils.isEmpty(serviceObjective) ) {
            serviceObjective = "UNKNOWN";
        } else if( "ElasticPool".equalsIgnoreCase(serviceObjective) ) {
            // ElasticPool = Elastic
            serviceObjective = "Elastic";
        }
        dbServerInfo.setServiceObjective(serviceObjective);
        
        String azureEditionString = getStringFromObject(result.get("EDITION")).trim();
        // Examples: objective S1 with edition Standard gives 'Standard S1'. Objective ElasticPool,
        // now Elastic, with Standard gives 'Elastic Standard'. Objective GP_Gen5_2 with
        // GeneralPurpose gives 'General Purpose'. When objective and edition match ignoring case,
        // the edition is used alone.
        String azureEdition = null;
        if (StringUtils.isEmpty(azureEditionString)) {
            azureEdition = DatabaseEdition.UNKNOWN.toString();
        } else if( StringUtils.hasText(serviceObjective) && !serviceObjective.equalsIgnoreCase(azureEditionString) ) {
            // 1. Basic, S0, S1, S2, or Elastic
            // 2. Standard, Premium, or System
            if( "Elastic".equals(serviceObjective) ) {
                azureEdition = serviceObjective + " " + azureEditionString;
            } else if ("GeneralPurpose".equals(azureEditionString)) {
                azureEdition = "General Purpose";
            } else if ("BusinessCritical".equals(azureEditionString)) {
                azureEdition = "Business Critical";
            } else if ("Hyperscale".equals(azureEditionString)) {
                azureEdition = "Hyperscale";
            } else {
                azureEdition = azureEditionString + " " + serviceObjective;
            }
            
        } else {
            azureEdition = azureEditionString;
        }
        
        // May have something of the form FC_Gen4_80, DC_Gen5_2, etc...
        if( serviceObjective.contains("Gen") ) {
            int genIndex = serviceObjective.indexOf("Gen");
            // Just append the generation number: only the first character after the 'Gen' designation is used.
            azureEdition +=  " Gen " + serviceObjective.substring(genIndex + 3, genIndex + 4);
        }

        // The mapper and the display string both receive the composed text, including any Gen
        // suffix.
        DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.AZURESQLDB, azureEdition);
        dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());

        // We will set the edition string to something more friendly for the user.
        dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, azureEdition));
        LOGGER.trace("Retrieved Azure SQL DB edition string '{}' from monitored database {}. It was mapped to {}", azureEdition, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());
        return dbServerInfo;
    }

    /**
     * The base row is read outside the try, so a failure there propagates to the caller. Any
     * exception from the resource-stats query is only logged and leaves the SKU name as built so
     * far.
     */
    private DatabaseServerInfo getAzureSqlMIServerInfo() {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.AZURESQLMI);
        
        Map<String, Object> result = getJdbcTemplate().queryForMap(SELECT_SERVER_PROPERTIES_AZURESQLMI);
        
        // Starts empty, so a failed or unmatched resource-stats lookup still hands the mapper a
        // non-null string.
        String miSkuName = "";
        try {
            // Hardware generation isn't provided by any of our standard retrievals and isn't included in the server edition.
            // May throw a SQL Error if the db user configured for this instance doesn't have sufficient permissions. 
            Map<String, Object> resourceStats = getJdbcTemplate().queryForMap(SELECT_ADDITIONAL_SERVER_PROPERTIES_AZURESQLMI);
            String edition = getStringFromObject(resourceStats.get("edition"));
            String hardwareGeneration = getStringFromObject(resourceStats.get("hardware_generation"));
            // Only GeneralPurpose and BusinessCritical produce a name; any other SKU leaves the
            // string empty. A generation suffix can still be appended below.
            if( StringUtils.isNotEmpty(edition) ) {
                if ("GeneralPurpose".equals(edition)) {
                    miSkuName = "General Purpose";
                } else if ("BusinessCritical".equals(edition)) {
                    miSkuName = "Business Critical";
                }
            }
            
            // Example: hardware_generation Gen5 with sku BusinessCritical gives indexOf 0,
            // substring(3, 4) '5', and 'Business Critical Gen 5'. An unmatched sku gives ' Gen 5',
            // with a leading space.
            if( StringUtils.isNotEmpty(hardwareGeneration) ) {
                int genIndex = hardwareGeneration.indexOf("Gen");
                // Just append the generation number: only the first character after the 'Gen' designation is used.
                miSkuName +=  " Gen " + hardwareGeneration.substring(genIndex + 3, genIndex + 4);
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to retrieve Hardware Generation and/or edition for monitored instance {}", dbServerInfo.getHostName());
        }

        // The server name is used as both virtual server and host name, as in the Azure SQL DB
        // reader.
        String serverName = getStringFromObject(result.get("SERVER_NAME"));
        dbServerInfo.setVirtualServer(serverName);
        dbServerInfo.setHostName(serverName);
        int engineEdition = Integer.valueOf(getStringFromObject(result.get("ENGINE_EDITION")));
        dbServerInfo.setEngineEdition(engineEdition);
        
        // The EDITION is only logged; the edition mapping uses the SKU name from the resource stats.
        String sqlServerEditionString = getStringFromObject(result.get("EDITION"));
        
        String sqlServerEdition = null;
        if (StringUtils.isEmpty(sqlServerEditionString)) {
            sqlServerEdition = DatabaseEdition.UNKNOWN.toString();
        } else {
            sqlServerEdition = sqlServerEditionString.trim();
        }
        
        DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.AZURESQLMI, miSkuName);
        dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());

        // We will set the edition string to something more friendly for the user.
        dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, miSkuName));
        LOGGER.trace("Retrieved Azure SQL Managed Instance edition string '{}' from monitored database {}. It was mapped to {}", sqlServerEdition, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());
        return dbServerInfo;
    }

    /**
     * Runs two queries: the local server name, then all four license flags in one row.
     */
    private DatabaseServerInfo getSybaseServerInfo() {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.SYBASE);

        // First, get the name...
        String serverName = getJdbcTemplate().queryForObject(SELECT_SYBASE_HOSTNAME_SQL, String.class);
        dbServerInfo.setHostName(serverName);

        Map<String, Object> result = getJdbcTemplate().queryForMap(SELECT_SYBASE_EDITION_SQL);
        
        String sybaseEdition = null;
        // Each flag is compared through toString, so a numeric 1 and the text '1' both match.
        // Example: ase_server 0 and ase_sbe 1 select 'ase_sbe', and all zeros select UNKNOWN's
        // text.
        if ("1".equalsIgnoreCase(result.get("ase_server").toString())) {
            sybaseEdition = "ase_server";
        } else if ("1".equalsIgnoreCase(result.get("ase_sbe").toString())) {
            sybaseEdition = "ase_sbe";
        } else if ("1".equalsIgnoreCase(result.get("ase_dev").toString())) {
            sybaseEdition = "ase_dev";
        } else if ("1".equalsIgnoreCase(result.get("ase_express").toString())) {
            sybaseEdition = "ase_express";
        } else {
            sybaseEdition = DatabaseEdition.UNKNOWN.toString();
        }

        DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.SYBASE, sybaseEdition);
        dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());

        dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, sybaseEdition));
        LOGGER.trace("Retrieved Sybase edition string(s) '{}' from monitored database {}. It was mapped to {}", result, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());         
        return dbServerInfo;
    }

    /**
     * The version picks the license query. 9.5 and up use LICENSE_INSTALLED, versions accepted by
     * equalsOrLess(8) read a configured edition, and anything else, such as 9.1 or a null version,
     * uses IS_LICENSED.
     */
    private DatabaseServerInfo getDB2ServerInfo(DatabaseVersion dbVersion) {
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.DB2, DEFAULT_DB2_HOST_NAME);

        // First, get the name...
        String hostName = getJdbcTemplate().queryForObject(SELECT_DB2_HOSTNAME_SQL, String.class);
        dbServerInfo.setHostName(hostName);
        String instName = getJdbcTemplate().queryForObject(SELECT_DB2_INSTANCE_SQL, String.class);
        dbServerInfo.setInstance(instName);
        
        String licenseSql = null;
        
        if( dbVersion != null && dbVersion.equalsOrGreater(9, 5) ) {
            licenseSql = SELECT_DB2_EDITION_SQL_95_AND_UP;
        } else if (dbVersion != null && dbVersion.equalsOrLess(8)) {
            String selectSql;
            // Version 8 does not support sysibmadm.env_prod_info, so the edition is taken from a system property.
            String defaultEdition = System.getProperty("com.zaltadex.db2.8.default.edition");
            if (StringUtils.isEmpty(defaultEdition)) {
                defaultEdition = DatabaseEdition.UNKNOWN.toString();
            }
            // Select the edition as one dummy row from the sys table.
            selectSql = "select '" + defaultEdition + "' FROM SYSIBM.SYSDUMMY1";
            licenseSql = selectSql;
        } else {
            licenseSql = SELECT_DB2_EDITION_SQL_91;
        }
        
        // The first row is always taken because bestLicense starts null. A later row replaces the
        // edition and display string only when its license category isClassAbove the current best.
        LicenseKeyCategory bestLicense = null;
        List<String> dbEditions = getJdbcTemplate().queryForList(licenseSql, String.class);
        for (String dbEdition : dbEditions) {
            DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.DB2, dbEdition);
            
            LicenseKeyCategory currLicense = DatabaseEditionMapper.getLicenseKeyCategory(DatabaseType.DB2, databaseEditionInfo.getDatabaseEdition());
            if( bestLicense == null || currLicense.isClassAbove(bestLicense) ) {
                bestLicense = currLicense;
                dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());
                dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, dbEdition));
            }
            
            // Scanning stops at the first row mapped to ENTERPRISE, so later rows are never
            // mapped.
            if( databaseEditionInfo.getDatabaseEdition() == DatabaseEdition.ENTERPRISE ) {
                break;
            }
        }
        
        // Reached when no row set an edition, for example when the license query returned no rows.
        // UNKNOWN is stored directly, and the mapper still supplies its display string.
        if( dbServerInfo.getDatabaseEdition() == null ) {
            // This shouldn't happen, but....
            DatabaseEditionInfo unknownEdition = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.DB2, DatabaseEdition.UNKNOWN.toString());
            dbServerInfo.setDatabaseEdition(DatabaseEdition.UNKNOWN);
            dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(unknownEdition, DatabaseEdition.UNKNOWN.toString()));
            LOGGER.warn("Unable to determine edition from monitored database running on {} with version {}. Setting edition to '{}'.", dbServerInfo.getHostName(), dbVersion, dbServerInfo.getDatabaseEdition());
        }
        
        LOGGER.trace("Retrieved DB2 edition string(s) '{}' from monitored database {}. It was mapped to {}", dbEditions, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());           

        return dbServerInfo;
    }

    /**
     * MySQL up to 5.7.5 tries the information schema first. A later version, a failed first
     * attempt, or an edition mapped to null or UNKNOWN leads to the performance schema. Example:
     * 5.6 with a recognized comment needs one query, while 8.0 uses only the performance schema.
     */
    private DatabaseServerInfo getMySQLServerInfo() {

        boolean usedInformationSchema = false;
        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.MYSQL);

        // A connection is borrowed only for the version check and released in finally, so it is
        // returned even when the check throws.
        final Connection con = getConnection();
        final boolean upToVersion575;
        try {
            upToVersion575 = MySQLUtils.mySqlVersionLessOrEqual(con, 5, 7, 5);
        } finally {
            releaseConnection(con);
        }

        if (upToVersion575) {
            try {
                // The flag is set before the query, so the catch must reset it; otherwise a failed
                // attempt would skip the performance-schema fallback.
                usedInformationSchema = true;
                dbServerInfo = runMySQLInfoQuery(SELECT_SERVER_PROPERTIES_MYSQL_OR_MARIADB_INFORMATION_SCHEMA);
            } catch (DataAccessException e1) {
                usedInformationSchema = false;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Retrieving MySQL edition using INFORMATION SCHEMA failed due to the following error: {} - Will try querying the PERFORMANCE SCHEMA instead.", ExceptionUtils.getRootException(e1).getLocalizedMessage());
                }
            }
        }

        // After a successful information-schema run this holds its mapped edition. Otherwise the
        // flag is false and this value does not matter.
        DatabaseEdition mySQLEdition = dbServerInfo.getDatabaseEdition();
        if (!usedInformationSchema
                || (mySQLEdition == null || mySQLEdition == DatabaseEdition.UNKNOWN)) {
            try {
                // The new result replaces the earlier one only on success. If this query throws,
                // dbServerInfo keeps the information-schema result or the fresh MYSQL object, and
                // the warning reports that edition.
                dbServerInfo = runMySQLInfoQuery(SELECT_SERVER_PROPERTIES_MYSQL_PERFORMANCE_SCHEMA);
            } catch (DataAccessException e1) {
                LOGGER.debug("Retrieving MySQL edition using PERFORMANCE SCHEMA failed due to the following error: {}",
                        ExceptionUtils.getRootException(e1).getLocalizedMessage());
                LOGGER.warn("Unable to determine MySQL edition from monitored database. Setting edition to '{}'.", dbServerInfo.getDatabaseEdition());
            }
        }

        return dbServerInfo;
    }

    /**
     * Makes a single information-schema attempt. On failure, the freshly constructed MARIADB
     * object is returned unchanged.
     */
    private DatabaseServerInfo getMariaDBServerInfo() {

        DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.MARIADB);

        try {
            dbServerInfo = runMariaDBInfoQuery(SELECT_SERVER_PROPERTIES_MYSQL_OR_MARIADB_INFORMATION_SCHEMA);
        } catch (DataAccessException e1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Retrieving MariaDB edition using INFORMATION SCHEMA failed due to the following error: {} - Will try querying the PERFORMANCE SCHEMA instead.", ExceptionUtils.getRootException(e1).getLocalizedMessage());
            }
        }
        
        return dbServerInfo;
    }

    /**
     * A callback handles each name/value row and writes into the final local object. Names are
     * compared ignoring case, and any other name is only logged at debug. If the VERSION_COMMENT
     * row comes before HOSTNAME, the trace log shows no host name yet.
     */
    private DatabaseServerInfo runMySQLInfoQuery(String query) {

        final DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.MYSQL);

        getJdbcTemplate().query(query, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String variableName = rs.getString("VARIABLE_NAME");
                if ("HOSTNAME".equalsIgnoreCase(variableName)) {
                    dbServerInfo.setHostName(getStringFromObject(rs.getString("VARIABLE_VALUE")));
                } else if ("VERSION_COMMENT".equalsIgnoreCase(variableName)) {
                    String mySQLEditionString = getStringFromObject(rs.getString("VARIABLE_VALUE"));
                    // An empty comment becomes UNKNOWN's text, so the mapper and display string
                    // always get a value.
                    if (StringUtils.isEmpty(mySQLEditionString)) {
                        mySQLEditionString = DatabaseEdition.UNKNOWN.toString();
                    }
                    
                    DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.MYSQL, mySQLEditionString);
                    dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());
                    dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, mySQLEditionString));
                    LOGGER.trace("Retrieved MySQL edition string '{}' from monitored database {}. It was mapped to {}", mySQLEditionString, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());
                } else {
                    LOGGER.debug("Unknown MySQL variable name [{}] returned from server info query.", variableName);
                }
            }
        });

        return dbServerInfo;
    }

    /**
     * Same per-row handling as the MySQL reader, but it builds a MARIADB object and maps the
     * edition under MARIADB.
     */
    private DatabaseServerInfo runMariaDBInfoQuery(String query) {

        final DatabaseServerInfo dbServerInfo = new DatabaseServerInfo(DatabaseType.MARIADB);

        getJdbcTemplate().query(query, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String variableName = rs.getString("VARIABLE_NAME");
                if ("HOSTNAME".equalsIgnoreCase(variableName)) {
                    dbServerInfo.setHostName(getStringFromObject(rs.getString("VARIABLE_VALUE")));
                } else if ("VERSION_COMMENT".equalsIgnoreCase(variableName)) {
                    String mariaDBEditionString = getStringFromObject(rs.getString("VARIABLE_VALUE"));
                    if (StringUtils.isEmpty(mariaDBEditionString)) {
                        mariaDBEditionString = DatabaseEdition.UNKNOWN.toString();
                    }
                    
                    DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(DatabaseType.MARIADB, mariaDBEditionString);
                    dbServerInfo.setDatabaseEdition(databaseEditionInfo.getDatabaseEdition());
                    dbServerInfo.setEditionString(DatabaseEditionMapper.getDisplayString(databaseEditionInfo, mariaDBEditionString));
                    LOGGER.trace("Retrieved MariaDB edition string '{}' from monitored database {}. It was mapped to {}", mariaDBEditionString, dbServerInfo.getHostName(), dbServerInfo.getDatabaseEdition());
                } else {
                    LOGGER.debug("Unknown MariaDB variable name [{}] returned from server info query.", variableName);
                }
            }
        });

        return dbServerInfo;
    }    
    
    /**
     * Converts each column value for the readers, returning null rather than the text 'null' for a
     * missing value.
     */
    private String getStringFromObject(Object obj) {
        return obj == null ? null : obj.toString();
    }
    
}
