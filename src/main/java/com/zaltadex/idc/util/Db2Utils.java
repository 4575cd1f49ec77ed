package com.zaltadex.idc.util;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

@SuppressWarnings({"PMD.ExceptionAsFlowControl", "PMD.AvoidReassigningCatchVariables", "PMD.AvoidFileStream", "checkstyle:RedundantModifier"})
public class Db2Utils {
	
    /*
     * This is the value used on DB2 where the dbPartitionNum doesn't exist.  The point is to use a
     * value that will never happen in reality.
     */
    public static final int DB2_DEFAULT_DB_PARTITION_NUM = -2;
	
	
	/** Default logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(Db2Utils.class);

    private static Db2Utils instance;
    
    /** 
     * The following query is used to retrieve all applicable DB2 databases. This query is used on DB2 < v10.5.
     */ 
    private static String GET_DB_NAMES_QUERY = "select DISTINCT DB_NAME igniteex from table(SNAP_GET_DB(CAST(NULL as VARCHAR(1)), ${dbPartitionNum})) as DB";
    /** 
     * The following query is used to retrieve all applicable DB2 databases.  This query is used on DB2 >= v10.5.
     */
    private static String GET_DB_NAMES_QUERY_NEW = "select DISTINCT DB_NAME igniteex FROM TABLE(MON_GET_MEMORY_POOL(NULL,NULL,${dbPartitionNum})) WHERE DB_NAME IS NOT null";
	
    /**
     * Database unavailable error messages.
     */
    private static List<String> dbUnavailableErrors;
    
    static {
    	// This default list is replaced wholesale by setDatabaseUnavailableErrors, and a null list
    	// makes isDatabaseUnavailableError always return false.
    	if (dbUnavailableErrors == null) {
    		dbUnavailableErrors = new ArrayList<>();
    		dbUnavailableErrors.add("SQL1013"); // db does not exist
    		dbUnavailableErrors.add("SQL1015"); // communication error between gateway and DBMS
    		dbUnavailableErrors.add("SQL1117"); // bad db state
    		dbUnavailableErrors.add("SQL1611"); // db connection lost due to resource failure (eg. shutting down or stopping)
    	}
    }

    /**
     * Returns whether a database is 10.5 or higher.
     * @param dbVersion For the database.
     * @return true if the database is 10.5 or higher, false otherwise.
     */
    public static boolean isTenFiveOrHigher(final DatabaseVersion dbVersion) {
    	return dbVersion.equalsOrGreater(new int[] { 10, 5 });
    }

    public static boolean lessThanTenFive(final DatabaseVersion dbVersion) {
    	return dbVersion.less(new int[] { 10, 5 });
    }
    
    public static boolean isTenOneOrHigher(final DatabaseVersion dbVersion) {
    	return dbVersion.equalsOrGreater(new int[] { 10, 1 });
    }

    public static boolean lessThanTenOne(final DatabaseVersion dbVersion) {
    	return dbVersion.less(new int[] { 10, 1 });
    }
    
    public static boolean isNineFiveOrHigher(final DatabaseVersion dbVersion) {
    	return dbVersion.equalsOrGreater(new int[] { 9, 5 });
    }

    public static boolean isNineSevenOrHigher(final DatabaseVersion dbVersion) {
        return dbVersion.equalsOrGreater(new int[] { 9, 7 });
    }
    
    /**
     * Retrieve singleton instance of Db2Utils.
     * @return Instance of Db2Utils.
     */
    public static synchronized Db2Utils getInstance() {
        if (instance == null) {
            instance = new Db2Utils();
        }
        return instance;
    }
    
    /**
     * Private Constructor
     */
    private Db2Utils() {
    	// Nothing to do.
    }
    
    /**
     * Sets the configured list of errors that would indicate the database is either stopped or unavailable.
     * @param unavailableErrors List of unavailable error strings.
     */
    public void setDatabaseUnavailableErrors(final List<String> unavailableErrors) {
        Db2Utils.setDatabaseUnavailableErrorsStatic(unavailableErrors);
    }
    
    /**
     * This takes a BLOB object and returns the string representation of the data
     * 
     * @param blob	The BLOB to convert
     * @return	The data in the BLOB as a string
     * @throws SQLException	If an error occurs while converting the BLOB to a string.
     */
	public static String getStringValue(final Blob blob) throws SQLException {
		String sqlText = null;
		InputStream stream = null;
	    if (blob != null) {
	    	stream = blob.getBinaryStream();
	    }
	    if (stream != null) {
	    	StringBuilder text = new StringBuilder();
	    	int bit;
			try (BufferedInputStream bReader = new BufferedInputStream(stream,4096)) {
				// The loop stops at the first zero byte as well as at end of stream, so text after
				// an embedded NUL is dropped.
				while ((bit = bReader.read()) > 0) {
			    	try {
			    		// Each byte becomes one char, so multi-byte encodings are not decoded;
			    		// byte 0xC3 becomes the single char U+00C3.
			    		text.append((char)bit);
			    	} catch (Exception e) {
			    		text.append(' ');
			    	}
				}
			} catch (IOException e) {
				throw new SQLException(e.getMessage());
			}
	    	sqlText = text.toString();
	    }
		return sqlText;
	}

	/**
	 * Sets the configured list of errors that would indicate the database is either stopped or unavailable.
	 * @param unavailableErrors List of unavailable error strings.
	 */
	private static void setDatabaseUnavailableErrorsStatic(final List<String> unavailableErrors) {
	    dbUnavailableErrors = unavailableErrors;
	}
	
	/**
	 * Take a query specified to work on any DB2 database (multi-dpf), and change any parameters
	 * specific to multi-DPF and replace with strings that allow it to select against a single
	 * database.
	 * @param query
	 * @return query that will only select from one DB2 database at a time.
	 */
	public static String convertQueryToSingleDb(final String query) {
	    // Replacing CAST(NULL as VARCHAR(1)) with an empty string literal makes the monitor
	    // function target only the current database instead of all of them.
	    return replaceCastParameterWithString(query, "''");
	}
	
    /**
     * Take a query specified to work on any DB2 database (multi-dpf), and change any parameters
     * specific to multi-DPF and replace with strings that allow it to select against a single
     * database.
     * @param query
     * @param parameters Optional parameter keys and values to look for in query and replace.
     * @return query that will only select from one DB2 database at a time.
     */
    public static String convertQueryToSingleDb(final String query, 
    		                                    final Map<String, String> parameters) {
        String queryToSingleDb = StrSubstitutor.replace(query, parameters);
        return replaceCastParameterWithString(queryToSingleDb, "''");
    }

    /**
     * Converts query to sequentially join each specified DB2 database.
     * @param query
     * @param dbNames Names of databases to join together.
     * @return
     */
    public static String convertQueryToUnionAll(final String query, final List<String> dbNames) {
        return convertQueryToUnionAll(query, dbNames, null);
    }
    
    /**
     * Converts query to sequentially join each specified DB2 database.
     * @param query
     * @param dbNames Names of databases to join together.
     * @param parameters Optional parameter keys and values to look for in query and replace.
     * @return
     */
    public static String convertQueryToUnionAll(final String query, 
            final List<String> dbNames,
            final Map<String, String> parameters) {
        StringBuilder queryToUnionAll = new StringBuilder();
        // A null parameter map leaves ${...} placeholders unchanged.
        String queryWithParameters = StrSubstitutor.replace(query, parameters);
        // With no database names the query is returned with parameters substituted but the cast
        // left intact.
        if ((dbNames == null) || (dbNames.isEmpty())) {
            queryToUnionAll.append(queryWithParameters);
        } else {
            for (int i = 0; i < dbNames.size(); i++) {
                String dbName = dbNames.get(i);
                // Each copy of the query names one database, both in the cast parameter and in any
                // <DB_NAME> placeholder; for names A and B the result is query(A), newline, UNION
                // ALL, newline, query(B).
                String modifiedQuery = Db2Utils.replaceCastParameterWithString(queryWithParameters, "'" + dbName + "'");
                modifiedQuery = modifiedQuery.replace("<DB_NAME>", dbName);
                queryToUnionAll.append(modifiedQuery);
                if ((i + 1) < dbNames.size()) {
                    queryToUnionAll.append("\n");  
                    queryToUnionAll.append("UNION ALL");
                    queryToUnionAll.append("\n"); 
                }
            }
        }
        return queryToUnionAll.toString();
    }
	
	/**
	 * Check if the DB2 monitor is set to single database only. When generating SQL strings, you 
	 * need to make the SQL single DB (cast(dpnum as VARCHAR(1)) instead of cast(NULL as VARCHAR(1)))
	 * @return
	 */
	public static boolean isDb2MonitorSingleDatabase(final IgniteParameterService parameterService, final Integer dbPartitionNum) {
		if (parameterService != null) {
		    // The per-partition setting is read at database scope, while the overload below reads
		    // the repository-wide default; a null service means not single-database.
		    return parameterService.getParameterValue(Parameter.DB2_MONITOR_SINGLE_DB, ParameterScope.DATABASE, dbPartitionNum).getBoolean();
		}
		return false;
	}
	
	/**
	 * Check if the DB2 monitor is set to single database only. When generating SQL strings, you 
	 * need to make the SQL single DB (cast(dpnum as VARCHAR(1)) instead of cast(NULL as VARCHAR(1)))
	 * @return
	 */
	public static boolean isDb2MonitorSingleDatabase(final IgniteParameterService parameterService) {
		if (parameterService != null) {
		    return parameterService.getParameterValue(Parameter.DB2_MONITOR_SINGLE_DB_DEFAULT, ParameterScope.REPOSITORY, null).getBoolean();
		}
		return false;
	}

    /**
     * Gets all of the active DB2 databases on the server.
     * @param dataSource   Used to retrieve a connection to DB2
     * @param dbVersion   The DB2 version being used to communicate with the database
     * 
     * @return  The names of the databases that are active.
     * @deprecated should try to use the version of this method that accepts the database partition numbers.
     */
    @Deprecated
    public static List<String> getActiveDatabases(final DataSource dataSource,
                                                  final DatabaseVersion dbVersion) {
        return getActiveDatabases(dataSource, DB2_DEFAULT_DB_PARTITION_NUM, dbVersion);
    }
    
	/**
	 * Retrieve all of the active DB2 databases on the server.
	 * @param dataSource      Used to retrieve a connection to DB2
	 * @param dbPartitionNum  The database partition number to use when gathering the database names
	 * @param dbVersion       The DB2 version being used to communicate with the database.
	 * @return                List of DB2 database names.
	 */
    public static List<String> getActiveDatabases(final DataSource dataSource,
												  final int dbPartitionNum,
												  final DatabaseVersion dbVersion) {

        ResultSetExtractor<List<String>> findDbNameExtractor = new ResultSetExtractor<List<String>>() {
            @Override
            public List<String> extractData(final ResultSet rs) throws SQLException {
                List<String> dbNames = new ArrayList<String>();
                while (rs.next()) {
                    // A null DB_NAME here would throw on trim; the 10.5 query filters nulls in
                    // SQL, the older one does not.
                    String value = rs.getString(1).trim();
                    dbNames.add(value);
                }
                return dbNames;
            }
        };

        boolean dbVer105OrGreater = isTenFiveOrHigher(dbVersion);
        // Version 10.5 or later reads MON_GET_MEMORY_POOL, older versions SNAP_GET_DB; both select
        // the DISTINCT names so a name appears once.
        String sql = dbVer105OrGreater ? GET_DB_NAMES_QUERY_NEW : GET_DB_NAMES_QUERY;
		// Map.of rejects null, but dbPartitionNum is a primitive, so the default -2 from the
		// deprecated overload is substituted as the literal text -2.
		Map<String, Integer> parameters = Map.of("dbPartitionNum", dbPartitionNum);
        String sqlToExecute = StrSubstitutor.replace(sql, parameters);

        ResultSet rs = null;
        Statement stmt = null;
        Connection conn = null;
        try {
            conn = DataSourceUtils.getConnection(dataSource);

            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlToExecute);

            return findDbNameExtractor.extractData(rs);
        } catch (SQLException se) {
        	// Closing and nulling here keeps the finally block from closing the result set and
        	// statement a second time; the connection is still released there.
        	JdbcUtils.closeResultSet(rs);
        	JdbcUtils.closeStatement(stmt);
        	rs = null;
        	stmt = null;
        	// The SQL exception is translated into a Spring DataAccessException carrying the
        	// executed SQL text.
        	throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(DatabaseType.DB2).translate("StatementCallback", sqlToExecute, se);

        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(stmt);
            DataSourceUtils.releaseConnection(conn, dataSource);
        }

    }

    /**
     * Determines if the passed in exception (a DataAccessException) is a DB2 exception that is an indication that the DB2 database is shut down
     * or unavailable.  Do that by looking at the nested exception and seeing if that is a SQLException.  If it is, then look at the database
     * messages to see if one of the database unavailable messages is in there.
     * 
     * @param throwable The throwable object.
     * @return boolean indicating whether the exception indicates that the database is shutdown or unavailable.
     */
    public static boolean isDatabaseUnavailableError(final Throwable throwable) {
    	boolean unavailable = false;
    	// Only the direct cause is examined, not deeper causes, and the message match is
    	// case-sensitive against the list entries after uppercasing the message.
    	if (throwable.getCause() != null) {
    		if (throwable.getCause() instanceof SQLException) {
    			// If the list of database unavailable errors is null then just return false.
    			if (dbUnavailableErrors != null) {
	    			SQLException se = (SQLException)throwable.getCause();
	    			String msg = se.getMessage();
	    			if (msg != null) {
	    				// Uppercase for comparison since all the error numbers in the list will be uppercase, eg SQL1013.
	    				msg = msg.toUpperCase();
	    				for (String unavailableError : dbUnavailableErrors) {
	    					if (msg.contains(unavailableError)) {
	    						// Found one of the db unavailable error numbers.
	    						unavailable = true;
	    						break;
	    					}
	    				}
	    			}
    			}
    		}
    	}
    	return unavailable;
    }

    public static boolean installExplainObjects(final JdbcTemplate jdbcTemplate, 
                                                final DatabaseVersion dbVersion) throws DataAccessException {
        boolean success = false;
        
        // Explain objects are only handled on 9.5 or later; otherwise, or with a null template or
        // version, false is returned without touching the database.
        if ((jdbcTemplate != null) && (dbVersion != null) && (dbVersion.equalsOrGreater(new int[] {9, 5}))) {
            // see if the explain objects are valid
            String schemaName = jdbcTemplate.queryForObject("select current_schema from sysibm.sysdummy1", String.class);

            try {
                // check if objects already exist and are valid
                jdbcTemplate.execute("call SYSPROC.SYSINSTALLOBJECTS('EXPLAIN',"
                                + " 'V', CAST(NULL AS VARCHAR(128)), '" + schemaName + "')");
                success = true;
            } catch (DataAccessException dae) {
                // objects either didn't exist to begin with or they are invalid
                SQLException sqlExceptionDae = ExceptionUtils.getRootSQLException(dae);
                // Error code -438 from the validate call is the one case treated as repairable;
                // any other failure is logged and leaves success false.
                boolean invalidObjects = (sqlExceptionDae != null) && (sqlExceptionDae.getErrorCode() == -438);
                if (invalidObjects) {
                    // check if objects are wrong version, or if objects need to be rebuilt due to corruption
                    LOGGER.warn("Explain tables are not valid, DPA will attempt to rebuild");

                    try {
                        // A drop that fails with anything other than -438 is rethrown; on -438 the
                        // code still goes on to create and validate.
                        jdbcTemplate.execute("call SYSPROC.SYSINSTALLOBJECTS('EXPLAIN',"
                                + " 'D', CAST(NULL AS VARCHAR(128)), '" + schemaName + "')");
                    } catch (DataAccessException daeD) {
                        invalidObjects = false;

                        // drop did not succeed, check if needs to be rebuilt
                        SQLException sqlExceptionDaeD = ExceptionUtils.getRootSQLException(daeD);
                        if ((sqlExceptionDaeD != null) && (sqlExceptionDaeD.getErrorCode() == -438)) {
                            invalidObjects = true;
                        }

                        if (!invalidObjects) {
                            throw daeD;
                        }
                    }

                    // create the objects and validate them
                    jdbcTemplate.execute("call SYSPROC.SYSINSTALLOBJECTS('EXPLAIN',"
                            + " 'C', CAST(NULL AS VARCHAR(128)), '" + schemaName + "')");
                    // Validating after creation means a still-invalid result throws out of this
                    // method instead of returning true.
                    jdbcTemplate.execute("call SYSPROC.SYSINSTALLOBJECTS('EXPLAIN',"
                            + " 'V', CAST(NULL AS VARCHAR(128)), '" + schemaName + "')");
                    success = true;
                } else {
                    // unknown error, most likely database side problem
                    LOGGER.warn("Unknown error occurred creating explain tables using SYSINSTALLOBJECTS: {}", dae.getMessage());
                }
            }
        }
        
        return success;
    }
    
    /**
     * Used to replace any occurrence of CAST(NULL as VARCHAR(1)) with replacementText in a query that
     * doesn't use MON_GET_CONNECTION.
     * @param query            Query string.
     * @param replacementText  Text to replace "CAST(NULL AS VARCHAR(1))" in query string.
     */
    private static String replaceCastParameterWithString(final String query,
            final String replacementText) {
        final String castNullAsVarcharOne = "(?i)CAST\\(NULL as VARCHAR\\(1\\)\\)"; //$NON-NLS-1$
        // The contains check is case-sensitive while the cast pattern is case-insensitive, so a
        // lowercase mon_get_connection query is still rewritten.
        boolean mon_get_connection = query.contains("MON_GET_CONNECTION");
        // Queries on MON_GET_CONNECTION are left unchanged
        return mon_get_connection ? query : query.replaceAll(castNullAsVarcharOne, Matcher.quoteReplacement(replacementText));
    }
}
