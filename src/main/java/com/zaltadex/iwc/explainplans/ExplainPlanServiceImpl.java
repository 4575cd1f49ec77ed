package com.zaltadex.iwc.explainplans;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnlicensedDatabaseException;
import com.zaltadex.iwc.explainplans.dao.PlanDao;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.exceptions.InvalidExplainPlanUserException;
import com.zaltadex.iwc.explainplans.exceptions.UnsupportedSQLForExplainPlanException;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanGenerator;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanGeneratorFactory;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionSchedule;
import com.zaltadex.iwc.explainplans.sampling.dao.PlanCollectionDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Default implementation of the {@link ExplainPlanService}.
 */
public class ExplainPlanServiceImpl
    extends AbstractRepositoryService
    implements ExplainPlanService
{
    // //////////////////////////////////////////////////////
    // Instance Member Variables
    // //////////////////////////////////////////////////////

    /** Data Access Objects: */
    private PlanDao planDao;
    /**
     * Holds plan-collection schedules; read by getPlanCollectionSchedule and written by
     * savePlanCollectionSchedule.
     */
    private PlanCollectionDao planCollectionDao;

    /** Services: */
    private SqlStatementService sqlStmtService;
    /**
     * Maps a database type to its plan generator; a null generator for a type makes plan
     * generation fail with IllegalStateException.
     */
    private ExplainPlanGeneratorFactory generatorFactory;
    private IgniteParameterService parameterService;
    /**
     * Supplies the monitored database's stored login, which every generated plan runs with,
     * whether or not DBA credentials are also set.
     */
    private CredentialsService credentialsService;

    // //////////////////////////////////////////////////////
    // IOC Initialization Methods
    // //////////////////////////////////////////////////////

    /**
     * Sets the Plan Data Access Object.
     * 
     * @param planDao Plan DAO
     */
    public void setPlanDao(PlanDao planDao)
    {
        this.planDao = planDao;
    }


    /**
     * Sets the Plan Collection Data Access Object.
     * 
     * @param planCollectionDao Plan Collection DAO
     */
    public void setPlanCollectionDao(PlanCollectionDao planCollectionDao)
    {
        this.planCollectionDao = planCollectionDao;
    }


    /**
     * Sets the Explain Plan Generator Factory.
     * 
     * @param generatorFactory factory object for getting {@link ExplainPlanGenerator} instances.
     */
    public void setExplainPlanGeneratorFactory(ExplainPlanGeneratorFactory generatorFactory)
    {
        this.generatorFactory = generatorFactory;
    }


    /**
     * Sets the sqlStmtService.
     * 
     * @param sqlStmtService the sqlStmtService to set
     */
    public void setSqlStatementService(SqlStatementService sqlStmtService)
    {
        this.sqlStmtService = sqlStmtService;
    }


    @Override
    public void setIgniteParameterService(IgniteParameterService parameterService)
    {
        this.parameterService = parameterService;
    }


    public void setCredentialsService(CredentialsService credentialsService)
    {
        this.credentialsService = credentialsService;
    }


    // //////////////////////////////////////////////////////
    // ExplainPlanService Implementation Methods
    // //////////////////////////////////////////////////////

    @Override
    public Map<String, List<String>> getExplainPlanDatabaseToUserMap(MonitoredDatabase database,
        String sqlHash, Map<DataDimension, String> dataFilters, long minCollectionDateMillis,
        long maxCollectionDateMillis)
    {
        // Only Db2 keys users by database; any other type is rejected here before the permission
        // check runs.
        if (database.getDatabaseType() != DatabaseType.DB2)
            throw new UnsupportedOperationException("Method only applies to Db2 monitored instances");

        // Make sure the user has permissions on the database:
        validateDatabasePermissions(database, false, "Retrieve Plan Information");

        Map<String, List<String>> dbUserMap = null;

        // When a single Db2 database is monitored, the users are keyed by the default database
        // name.
        if (database.isDb2MonitorSingleDatabase())
        {
            // In single-database mode the per-type lookup resolves to the user dimension for Db2,
            // so the list holds users under one key.
            List<String> explainUsersOrDatabases = getExplainUsersOrDatabases(database, sqlHash,
                dataFilters, minCollectionDateMillis, maxCollectionDateMillis);

            dbUserMap = new HashMap<String, List<String>>();
            dbUserMap.put(database.getDefaultDatabase(), explainUsersOrDatabases);

        }
        // Otherwise show the "database" dimension with the "user" dimension nested inside.
        else
        {
            // The final true is the same flag passed in getExplainUsersOrDatabases, so both paths
            // query the dimension the same way.
            dbUserMap = sqlStmtService.getDimensionMapForSql(database, DataDimension.DATABASE,
                DataDimension.DBUSER, sqlHash, dataFilters, minCollectionDateMillis,
                maxCollectionDateMillis, true);
        }

        return dbUserMap;
    }


    @Override
    public List<String> getExplainUsersOrDatabases(MonitoredDatabase database, String sqlHash,
        Map<DataDimension, String> dataFilters, long minCollectionDateMillis,
        long maxCollectionDateMillis)
    {
        // Make sure the user has permissions on the database:
        validateDatabasePermissions(database, false, "Retrieve Plan Information");

        DataDimension relevantDimension;

        // Oracle and Db2 run plans per user; the other listed types run them per database, so the
        // UI offers the matching dimension.
        switch (database.getDatabaseType())
        {
            case ORACLE:
            case DB2:
                relevantDimension = DataDimension.DBUSER;
                break;

            case SQLSERVER:
            case AZURESQLMI:
            case SYBASE:
            case MYSQL:
            case MARIADB:
            case POSTGRESQL:
                relevantDimension = DataDimension.DATABASE;
                break;

            // Unlisted types, including AZURESQLDB, get an empty list rather than an error.
            default:
                // No relevant dimension for other database types
                return Collections.emptyList();
        }

        return sqlStmtService.getDimensionListForSql(database, relevantDimension, sqlHash,
            dataFilters, minCollectionDateMillis, maxCollectionDateMillis, true);
    }


    @Override
    public ExplainPlan generateExplainPlan(MonitoredDatabase database,
        ExplainPlanProperties properties)
        throws ExplainPlanException
    {
        // A null data source makes the parameters build without one, so the generator gets its
        // connection another way.
        return generateExplainPlan(null, database, properties);
    }


    @Override
    public ExplainPlan generateExplainPlan(DataSource dataSource, MonitoredDatabase database,
        ExplainPlanProperties properties)
        throws ExplainPlanException
    {
        // Check the database license status
        LicenseStatus licenseStatus = database.getLicenseStatus();
        // The license is checked before permissions, so an unlicensed database fails with
        // UnlicensedDatabaseException even for a user without access.
        if (!licenseStatus.isLicensedForPerformance())
            throw new UnlicensedDatabaseException(database, licenseStatus);

        // Make sure the user has permissions on the database:
        validateDatabasePermissions(database, false, "Generate Explain Plan");

        // if set, validate that the Explain Plan user string doesn't contain any unacceptable
        // characters
        if (database.getDatabaseType() == DatabaseType.ORACLE)
        {
            String explainPlanUser = properties.getExplainPlanUser();
            // A blank user is allowed through; only a non-empty name is checked against the
            // invalid character set from ExplainPlanUtils.
            if (StringUtils.hasText(explainPlanUser)
                && !ExplainPlanUtils.isValidOracleExplainPlanUserName(explainPlanUser))
                throw InvalidExplainPlanUserException.getInvalidCharacterException(explainPlanUser,
                    database.getName());
        }

        if (database.getDatabaseType() == DatabaseType.DB2)
        {
            String sql = properties.getSQLText();

            // A Db2 package section reference needs all three markers; one or two alone still go
            // on to plan generation.
            if (sql.contains("PKGNAME=") && sql.contains("SECTNO=") && sql.contains("CREATOR="))
                throw new UnsupportedSQLForExplainPlanException(sql);
        }

        // Set when caller-supplied DBA credentials should be stored for this database after a
        // successful plan.
        boolean removeDbaCredentials = false;
        // Set when the DBA credentials were loaded here, so a connection failure can clear the
        // stored ones.
        boolean generatedDbaCredentials = false;

        // see if we need to auto-populate the DBA credentials if we're generating a
        // "live" plan that should be executed as the DBA user
        if (properties.getRunAsDBA())
        {
            // if we were not supplied a value, load the session/persisted values
            // for this database:
            if (properties.getDbaCredentials() == null)
            {
                String[] dbaCreds =
                    getDBACredentialsForExplainPlan(database);
                // Index 0 is passed as the user and index 1 as the password; the returned array
                // must hold at least two entries.
                properties.setDBACredentials(dbaCreds[0], dbaCreds[1]);

                // cleared again if connecting to the monitored database fails
                generatedDbaCredentials = true;
            }
            else
            {
                // we were supplied a value for the DBA credentials
                // these need to persist after the plan is generated

                // except for SQL Server hosted on Amazon
                if (database.getDatabaseType() == DatabaseType.SQLSERVER && database.isAmazon())
                    removeDbaCredentials = false;
                else
                    // Don't allow MySQL/PostgreSQL/MariaDB to set Run As DBA credentials
                    if (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.POSTGRESQL || database.getDatabaseType() == DatabaseType.MARIADB)
                        removeDbaCredentials = false;
                    else
                        removeDbaCredentials = true;
            }
        }

        Credentials credentials = credentialsService.getCredentials(database.getId().intValue());
        // String.valueOf turns the password into text; a null password becomes the text "null".
        String[] userCredentials = new String[] { credentials.getUsername(), String.valueOf(credentials.getPassword()) };
        
        ExplainPlanParameters epParameters = null;
        if (dataSource != null)
        {
            epParameters = new ExplainPlanParameters(properties, database, dataSource, userCredentials);
        }
        else
        {
            epParameters = new ExplainPlanParameters(properties, database, userCredentials);
        }
        
        // Live and sampled plans use different timeout parameters; 240 is used when the lookup
        // fails.
        int timeout = getPlanQueryTimeout(database, properties.isLivePlan());
        epParameters.setPlanQueryTimeout(timeout);

        ExplainPlan epResult = null;
        try
        {
            epResult = generateExplainPlan(epParameters);
            if (removeDbaCredentials)
            {
                // Stored only after the plan succeeds, so a failed attempt never keeps the
                // supplied credentials.
                setDBACredentialsForExplainPlan(database, properties.getDbaCredentials());
            }
        }
        catch (MonitoredDatabaseConnectionException ex)
        {
            // Only connection failures clear credentials; other ExplainPlanException errors keep
            // them stored.
            if (generatedDbaCredentials)
            {
                setDBACredentialsForExplainPlan(database, null);
            }
            // Rethrown after cleanup so the caller still sees the connection failure.
            throw ex;
        }

        return epResult;
    }


    private int getPlanQueryTimeout(MonitoredDatabase database, boolean livePlan)
    {
        Parameter epTimeoutParam;
        int planQueryTimeout = 240; // default timeout

        if (livePlan)
        {
            epTimeoutParam = Parameter.LIVE_PLAN_QUERY_TIMEOUT;
        }
        else
        {
            epTimeoutParam = Parameter.SAMPLED_PLAN_QUERY_TIMEOUT;
        }

        try
        {
            // Any failure, including a missing parameter value, is logged and the 240 default is
            // kept, so no timeout problem stops plan generation.
            planQueryTimeout =
                parameterService.getDatabaseParameterValue(database.getId(), epTimeoutParam).getInteger();
        }
        catch (Exception ex)
        {
            logger.warn("Error retrieving plan query timeout parameter [{}] for database [{}]",
                epTimeoutParam, database.getName(), ex);
        }

        return planQueryTimeout;
    }


    private ExplainPlan generateExplainPlan(ExplainPlanParameters parameters)
        throws ExplainPlanException
    {
        // Get database type and determine appropriate explain plan generator:
        DatabaseType databaseType = parameters.getDatabase().getDatabaseType();

        // If the SQL provided does not support explain plans, throw an exception:
        if (!parameters.getProperties().getExplainPlanSupported())
        {
            // SQL is cut to 30 characters plus "..." in the exception; a 100-character statement
            // shows its first 30 characters.
            String sql = parameters.getSQLText();
            // This runs before the null check below, so a null SQL text here with plans
            // unsupported throws NullPointerException.
            if (sql.length() > 30)
                sql = sql.substring(0, 30) + "...";
            throw new UnsupportedSQLForExplainPlanException(sql);
        }

        // If the SQL provided was null or zero-length, throw an exception:
        String sql = parameters.getSQLText();
        if (sql == null || sql.isEmpty())
            throw new IllegalArgumentException(
                "Explain Plan Parameters SQL Text property is null or zero-length");

        // Get the correct explain plan generator and generate the plan:
        ExplainPlanGenerator generator = generatorFactory.getGenerator(databaseType);
        // A null generator means the factory has none for this type, which becomes
        // IllegalStateException.
        if (generator != null)
        {
            try
            {
                // Debug logging for live plans, trace logging otherwise.
                if (parameters.getProperties().isLivePlan() && logger.isDebugEnabled())
                    logger.debug("Generating explain plan: {}", parameters);
                else if (logger.isTraceEnabled())
                    logger.trace("Generating explain plan: {}", parameters);

                return generator.generateExplainPlan(parameters);
            }
            catch (MonitoredDatabaseConnectionException cex)
            {
                // Only the connection properties string and message are logged, not the
                // parameters, then the same exception is rethrown.
                logger.warn("Explain Plan could not be generated due to error connecting"
                    + " to monitored database {} [connectionProperties={}]: {}",
                    parameters.getDatabase().getName(), cex.getConnectionPropertiesString(),
                    cex.toString());
                throw cex;
            }
            catch (ExplainPlanException epe)
            {
                // Output some useful debugging information in order to fix the problem later.
                Throwable cause = epe.getCause();
                // Sampled plans fail often in the background, so they log at debug; live plans are
                // user-requested and log at warn.
                if (parameters.getProperties().isLivePlan())
                {
                    // live plan, log as a WARN message
                    logger.warn("An error occurred while generating explain plan ({}): {}{}",
                        parameters.getProperties(), epe,
                        cause != null ? cause.toString() : "[no cause]");
                }
                else
                {
                    // sampled plan, log as a DEBUG message
                    logger.debug("An error occurred while generating explain plan ({}): {}{}",
                        parameters.getProperties(), epe,
                        cause != null ? cause.toString() : "[no cause]");
                }

                throw epe;
            }
        }
        else
        {
            throw new IllegalStateException("No valid explain plan generators have been"
                + " configured for repository and database types [dbType="
                + databaseType.toString() + "]");
        }
    }


    @Override
    public HistoricalPlanSample[] getHistoricalPlanSamples(MonitoredDatabase db, String sqlHash)
    {
        HistoricalPlanSample[] result = null;
        // Returns an empty array with no DAO call only when the database neither supports
        // collection nor already has plans.
        if (!db.supportsHistoricalPlanCollection() && !db.hasHistoricalPlans())
        {
            // Avoid database access when the DB can't actually support historical plans
            // based on the current version or platform.
            result = new HistoricalPlanSample[0];
        }
        else
        {
            result = planDao.getHistoricalPlanSamples(db, sqlHash);
        }
        return result;
    }


    @Override
    public ExplainPlan getHistoricalPlan(MonitoredDatabase db, String queryPlanId)
    {
        if (db == null)
            throw new IllegalArgumentException("Database argument cannot be null");

        // A null or empty plan id returns null, not an exception.
        if (StringUtils.isEmpty(queryPlanId))
            return null;

        switch (db.getDatabaseType())
        {
            case ORACLE:
                // Oracle 10 and above use the plan text table; older or unknown versions use
                // the historical plan table
                if (db.getDatabaseVersion() != null
                    && db.getDatabaseVersion().getMajorVersionNumber() >= 10)
                {
                    return planDao.getPlanFromOraclePlanTextTable(db, queryPlanId);
                }
                else
                {
                    return planDao.getPlanFromHistoricalPlanTable(db, queryPlanId);
                }
            case POSTGRESQL:
                return planDao.getPlanFromPostgresPlanTextTable(db, queryPlanId);
            case MYSQL:
                return planDao.getPlanFromMySqlPlanTextTable(db, queryPlanId);
            default:
                // Every other type, including SQL Server and Db2, reads the historical plan table.
                return planDao.getPlanFromHistoricalPlanTable(db, queryPlanId);
        }
    }


    @Override
    public PlanCollectionSchedule getPlanCollectionSchedule(MonitoredDatabase db)
    {
        if (db == null)
            throw new IllegalArgumentException("Database argument is null");

        return planCollectionDao.getPlanCollectionSchedule(db);
    }


    @Override
    public void savePlanCollectionSchedule(PlanCollectionSchedule planCollectionSchedule)
    {
        MonitoredDatabase database = planCollectionSchedule.getDatabase();
        Repository repository = database.getRepository();

        // Make sure user has access to repository
        // TODO: Is admin user enough, or do we actually have to check that
        // the user is an admin on the database as well?
        if (!isRepositoryFromAdminUser(repository))
            throw new InsufficientRepositoryPrivilegesException(repository,
                "Save Database Plan Collection Schedule");

        // Make the call:
        planCollectionDao.savePlanCollectionSchedule(planCollectionSchedule);
    }


    @Override
    public ExplainPlan getTruePlan(MonitoredDatabase database, String sqlText)
    {
        // The SQL text is passed as the lookup key; the DAO method reads the SQL Server plan text
        // table whatever the database type.
        return planDao.getPlanFromSQLServerPlanTextTable(database, sqlText);
    }


    // /////////////////////////////////////////////////////
    // PlanAdviceService Implementation Methods
    // /////////////////////////////////////////////////////

    @Override
    public List<PlanAdvice> getAdvice(MonitoredDatabase database, String planHash)
    {
        // Advice exists only for SQL Server and the two Azure SQL types; others get an empty list
        // without a DAO call.
        if (database.getDatabaseType() != DatabaseType.SQLSERVER
            && database.getDatabaseType() != DatabaseType.AZURESQLDB
            && database.getDatabaseType() != DatabaseType.AZURESQLMI)
        {
            return Collections.emptyList();
        }
        else
        {
            return planDao.getSqlServerAdvice(database, planHash);
        }
    }


}
