package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.wizard.dao.OracleTablespaceDao;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.oracle.TablespaceStatus;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/***************************************************************************************************************************
 * Implementation of the OracleTablespaceDao interface methods.
 ******************************************************************************************************************************/
public class OracleTablespaceDaoImpl extends ThreadLocalDataSourceDao implements OracleTablespaceDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleTablespaceDaoImpl.class);

    /**
     * Seconds, applied only while the permanent tablespace query runs.
     */
    private int tableSpaceQueryTimeout = 30;

    /**
     * Sets the query timeout when querying for tablespace info
     * @param seconds query timeout in seconds
     */
    public void setTableSpaceQueryTimeout(int seconds) {
        this.tableSpaceQueryTimeout = seconds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getTablespacesForUser(String userName) {
        // Both entries stay null when the user is not found; with several rows, the last one wins.
        final String[] tablespaces = new String[2];

        // Username is uppercased and single quotes doubled before being placed in the literal.
        String sql = "select DEFAULT_TABLESPACE,TEMPORARY_TABLESPACE from DBA_USERS where USERNAME='"
                + userName.toUpperCase().replace("'", "''") + "'";
        this.getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                tablespaces[0] = rs.getString(1);
                tablespaces[1] = rs.getString(2);
            }
        });
        return tablespaces;
    }

    /**
     * Build the SQL query to fetch tablespace information
     * @param fetchFreeSpace true if should fetch freespace, false otherwise
     * @return fully qualified SQL statement
     */
    private String buildPermanentTablespaceSql(boolean fetchFreeSpace) {
        StringBuffer sb = new StringBuffer();
        // aggregate query of permanent tablespaces and their free space
        // and info into the dba_ files
        sb.append("select tsdata.tablespace_name, ");
        // Each fetchFreeSpace branch must stay in step with the others, or the select list, from
        // clause and where clause stop matching.
        if (fetchFreeSpace) {
            sb.append("tsdata.megsfree, ");
        }
        //these get appended from the subquery of the aggregate
        sb.append("tsdata.initial_extent, tsdata.min_extents, tsdata.next_extent, tsdata.pct_increase, ");
        // if the file data is null, then this is not auto extensible - any non null value in
        // the filedata indicates this is auto extensible
        sb.append(
                "decode(nvl(filedata.tablespace_name,''),'','NO','YES') autoextensible from (");

        sb.append("select t.tablespace_name, ");
        if (fetchFreeSpace) {
            sb.append(" nvl(floor(sum(f.bytes)/1024/1024),0) megsfree, ");
        }
        sb.append("t.initial_extent, t.min_extents, t.next_extent, t.pct_increase");

        // add free space table if required
        sb.append(" from dba_tablespaces t");
        if (fetchFreeSpace) {
            sb.append(", dba_free_space f");
        }
        // add join on free space if required
        if (fetchFreeSpace) {
            // The outer join keeps tablespaces with no free-space rows, and nvl turns their sum
            // into 0.
            sb.append(" where t.tablespace_name = f.tablespace_name(+)");
            sb.append(" and ");
        } else {
            sb.append(" where ");
        }

        sb.append("t.contents <> 'TEMPORARY' and t.contents <> 'UNDO' and t.status='ONLINE'");

        sb.append(" group by t.tablespace_name, t.initial_extent, t.min_extents, t.next_extent, t.pct_increase");
        sb.append(") tsdata, (");


        sb.append("select distinct tablespace_name from dba_data_files where ");
        sb.append("autoextensible='YES' and status='AVAILABLE'");

        sb.append(") filedata");
        sb.append(" where tsdata.tablespace_name = " + "filedata.tablespace_name(+)");
        sb.append(" order by tablespace_name");
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, OracleTablespace> getPermanentTablespaces(boolean fetchFreeSpace) {
        // Keys are uppercased names; TreeMap keeps them sorted.
        final TreeMap<String, OracleTablespace> tsMap = new TreeMap<>();
        // cleared when the free space query times out and is retried without free space
        final MutableBoolean queryFreeSpace = new MutableBoolean(fetchFreeSpace);
        RowCallbackHandler itemMapper = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // wrap returned tablespaces in domain object
                OracleTablespace thisTablespace = new OracleTablespace(rs.getString("tablespace_name"));
                // get free space if appropriate
                if (queryFreeSpace.booleanValue()) {
                    // megsfree is the field with the megabytes free
                    thisTablespace.setMegabytesOfFreeSpace(rs.getLong("megsfree"));
                }
                //  the following fields are part of all queries
                thisTablespace.setInitialExtentSizeInBytes(rs.getLong("initial_extent"));
                thisTablespace.setMinimumExtents(rs.getLong("min_extents"));
                thisTablespace.setNextExtentSizeInBytes(rs.getLong("next_extent"));
                thisTablespace.setPercentIncrease(rs.getFloat("pct_increase"));
                //  set autoextensible value
                final boolean autoExt = "YES".equals(rs.getString("autoextensible")) ? true : false;
                thisTablespace.setAutoExtensible(autoExt);

                // keep auto extensible tablespaces, tablespaces whose free space was not queried,
                // and tablespaces with free space left, in the sorted collection
                if (thisTablespace.isAutoExtensible()
                        || !queryFreeSpace.booleanValue() && thisTablespace.getMegabytesOfFreeSpace() == null
                        || (thisTablespace.getMegabytesOfFreeSpace() > 0)) {
                    tsMap.put(thisTablespace.getName().toUpperCase(), thisTablespace);
                }
            }
        };

        // the original query timeout is restored afterwards
        int originalTimeout = this.getJdbcTemplate().getQueryTimeout();
        // The template is shared, so the timeout is changed here and restored in finally even when
        // the query throws.
        this.getJdbcTemplate().setQueryTimeout(tableSpaceQueryTimeout);
        try {
            //fetch the sql to get permanent tablespaces
            String query = buildPermanentTablespaceSql(queryFreeSpace.booleanValue());
            try {
                //execute the query
                this.getJdbcTemplate().query(query, itemMapper);
            } catch (DataAccessException e) {
                // Retried only once, and only when free space was requested and the failure looks
                // like a timeout or cancel; anything else is rethrown.
                if (!queryFreeSpace.booleanValue() || !isConnectionTimeout(e))
                    throw e;
                // Must be cleared before the retry so that processRow stops reading megsfree,
                // which the second query leaves out.
                queryFreeSpace.setValue(false);
                //fetch a new sql to get permanent tablespaces w/o freespace
                query = buildPermanentTablespaceSql(queryFreeSpace.booleanValue());
                //execute the query
                this.getJdbcTemplate().query(query, itemMapper);
            }
            return tsMap;
        } finally {
            // reset timeout
            this.getJdbcTemplate().setQueryTimeout(originalTimeout);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultPermanentTablespaceDatabaseProperty() {
        String query = "select property_value from database_properties where property_name='DEFAULT_PERMANENT_TABLESPACE'";
        try {
            // Any failure, including no row, gives null.
            return this.getJdbcTemplate().queryForObject(query, String.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     */
    @Override
    public String getDefaultTemporaryTablespaceDatabaseProperty() {
        try {
            return this.getJdbcTemplate().queryForObject(
                    "select property_value from database_properties where property_name='DEFAULT_TEMP_TABLESPACE'", String.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getTablespaceExists(String tablespaceName) {
        String sql = "select count(*) from dba_tablespaces where upper(tablespace_name)='"
                + tablespaceName.toUpperCase().replace("'", "''") + "'";
        // Matching is case-insensitive on both sides.
        return SpringJdbcUtils.queryForInt(this.getJdbcTemplate(), sql) > 0;
    }


    /** fetches whether the system supports locally managed tablespaces
     * @return true if the system supports locally managed tablespaces, false otherwise
     */
    private boolean getLocallyManagedTablespacesSupported() {
        return SpringJdbcUtils.queryForInt(this.getJdbcTemplate(),
                "select count(*) from dba_tab_columns where table_name='DBA_TABLESPACES' and column_name='EXTENT_MANAGEMENT'") > 0;
    }


    /**
     * @return true if the SYSTEM tablespace is dictionary managed,
     * false if it is locally managed
     */
    private boolean getTablespacesAreDictionaryManaged() {
        return SpringJdbcUtils.queryForInt(this.getJdbcTemplate(),
                "select count(*) from dba_tablespaces where tablespace_name='SYSTEM' and extent_management='DICTIONARY'") > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, OracleTemporaryTablespace> getTemporaryTablespaces() {
        String sql;
        // With a dictionary-managed SYSTEM tablespace, dictionary-managed permanent tablespaces
        // can also serve as temporary, so they are listed too.
        if (getTablespacesAreDictionaryManaged()) {
            // dictionary managed permanent tablespaces are included along with the temporary ones
            sql = "select tablespace_name from dba_tablespaces where status='ONLINE' and (contents='TEMPORARY' or (contents='PERMANENT' and extent_management='DICTIONARY')) order by tablespace_name";
        } else {
            // assume locally managed tablespaces exist
            sql = "select tablespace_name from dba_tablespaces where contents='TEMPORARY' and status='ONLINE' order by tablespace_name";
        }
        final TreeMap tsMap = new TreeMap();
        RowCallbackHandler itemMapper = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                OracleTemporaryTablespace thisTablespace = new OracleTemporaryTablespace(rs.getString(1));
                tsMap.put(thisTablespace.getName().toUpperCase(), thisTablespace);
            }
        };
        this.getJdbcTemplate().query(sql, itemMapper);
        return tsMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public String[] getTemporaryTablespacesForActiveUsers() {
        String sql = "select tablespace_name, count(*) num from dba_tablespaces ts, dba_users u, v$session v where " +
                "u.temporary_tablespace=ts.tablespace_name and " + "u.username=v.username and " + "ts.contents='TEMPORARY' "
                + "group by tablespace_name order by num desc";
        // The result is sorted by how many current sessions use each temporary tablespace, busiest
        // first.
        List<String> tsList = this.getJdbcTemplate().query(sql, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int numRow) throws SQLException {
                return rs.getString(1);
            }
        });
        return tsList.toArray(new String[tsList.size()]);
    }

    /** Determine Oracle tablespace contents and extent management
     * @param name tablespace name
     * @return contents and extent management, or null when the tablespace does not exist
     */
    private String[] getContentsAndExtentManagement(String name) {
        String sql = "select contents,extent_management from dba_tablespaces where upper(tablespace_name) = '"
                + name.toUpperCase().replace("'", "''") + "'";
        final String[] keyValues = new String[2];

        this.getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                keyValues[0] = rs.getString(1);
                keyValues[1] = rs.getString(2);
            }
        });
        // A null contents value is taken to mean the tablespace was not found.
        return keyValues[0] != null ? keyValues : null;
    }

    /**
     * {@inheritDoc}
     * <p>
     */
    @Override
    public TablespaceStatus getTemporaryTablespaceStatus(String name) {
        // Stays NO_DATAFILES when the file query succeeds but returns no rows.
        TablespaceStatus status = TablespaceStatus.NO_DATAFILES;
        String[] contentsAndExtentProperties = getContentsAndExtentManagement(name);
        // not found?
        if (contentsAndExtentProperties == null)
            return TablespaceStatus.DOES_NOT_EXIST;
        // determine whether tablespace contents and extent management indicate a locally managed temporary tablespace
        String contents = contentsAndExtentProperties[0];
        String extentManagement = contentsAndExtentProperties[1];
        // if it is a locally managed tempfile...
        String tablespaceDataDict, tablespaceDataFilesDesc;
        // Locally managed temporary tablespaces keep their files in tempfile views; everything
        // else is joined through datafile views.
        if ("TEMPORARY".equals(contents) && "LOCAL".equals(extentManagement)) {
            // locally managed temporary tablespaces use tempfiles
            tablespaceDataDict = "v$tempfile";
            tablespaceDataFilesDesc = "dba_temp_files";
        } else {
            // or datafiles instead
            tablespaceDataDict = "v$datafile";
            tablespaceDataFilesDesc = "dba_data_files";
        }

        String sql = "select v.status from " + tablespaceDataDict + " v, " + tablespaceDataFilesDesc
                + " d where upper(d.tablespace_name) = '" + name.toUpperCase().replace("'", "''")
                + "' and v.file#=d.file_id";

        List queryResults = null;
        try {
            queryResults = this.getJdbcTemplate().query(sql, new RowMapper<String>() {
                @Override
                public String mapRow(ResultSet rs, int numRow) throws SQLException {
                    return rs.getString(1);
                }
            });
        } catch (DataAccessException daex) {
            // log the most specific message available
            String exceptionMsg = new String();
            // The root SQLException message is preferred, then the root cause, then the wrapper's
            // own message.
            SQLException sqlEx = ExceptionUtils.getRootSQLException(daex);
            if (sqlEx == null) {
                Throwable rootEx = ExceptionUtils.getRootException(daex);
                if (rootEx != null)
                    exceptionMsg = rootEx.getLocalizedMessage();
                else
                    exceptionMsg = daex.getLocalizedMessage();
            } else
                exceptionMsg = sqlEx.getLocalizedMessage();
            // The error is logged and not rethrown; the null results below become
            // DATAFILE_ACCESS_ERROR.
            LOGGER.error("Unable to determine status of Oracle tablespace name [{}].  {}", new Object[] {
                    name.toUpperCase(),
                    exceptionMsg});
        }
        // if it returns null, then there was an exception and we should record that the queryResults were bad
        if (queryResults == null)
            status = TablespaceStatus.DATAFILE_ACCESS_ERROR;
        // otherwise it returned successfully - test for empty and whether a file is online
        else if (!queryResults.isEmpty())
            if (queryResults.contains("ONLINE") || queryResults.contains("SYSTEM"))
                status = TablespaceStatus.VALID;
            else
                status = TablespaceStatus.NO_DATAFILES_ONLINE;
        return status;
    }

    private boolean isConnectionTimeout(Exception e) {
        // to catch
        // ORA-01013: user requested cancel of current operation
        // and
        // error code 17410: No more data to read from socket
        // either from the SQLException cause or from the exception message
        if (e.getCause() != null && e.getCause() instanceof SQLException) {
            SQLException ex = (SQLException) e.getCause();
            return (ex.getErrorCode() == 1013 || ex.getErrorCode() == 17410);
        } else
            return e.getMessage().contains("ORA-01013") || e.getMessage().contains("ORA-17410");
    }


}
