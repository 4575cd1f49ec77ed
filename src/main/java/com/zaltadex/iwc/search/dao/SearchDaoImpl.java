package com.zaltadex.iwc.search.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.search.SearchResult;
import com.zaltadex.iwc.search.SearchScope;
import com.zaltadex.iwc.sqlstatement.dao.SqlStatementDao;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.zaltadex.iwc.utils.sql.SQLTranslator;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class SearchDaoImpl extends AbstractRepositoryDao implements
        SearchDao {
    // maximum number of rows returned by a search
    private static final int DEFAULT_MAX_SEARCH_RESULTS = 1000;

    private SqlStatementDao sqlStatementDao;
    private IgniteParameterService parameterService;
    private JdbcTemplate searchTemplate;

    public void setSqlStatementDao(SqlStatementDao sqlStatementDao){
        this.sqlStatementDao = sqlStatementDao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Search queries use their own template with a max-row limit. Lookups and existence checks
     * keep using the unlimited shared template, so their results are never truncated by this
     * setting.
     */
    protected void initTemplateConfig(){
        // create separate JdbcTemplate for our search operations, so we can
        // set a limit of the number of rows fetched
        searchTemplate = new JdbcTemplate(getDataSource());
        // Fixed at DEFAULT_MAX_SEARCH_RESULTS. Every query run by runSearchQuery is truncated to
        // this many rows.
        int rows = DEFAULT_MAX_SEARCH_RESULTS;
        searchTemplate.setMaxRows(rows);
    }

    /**
     * Returns the SQL literal for the '!' escape character.
     * Unicode-aware databases must evaluate the string in the escape clause as a single escape character
     * string in order to properly parse it, and this requires appending 'N' to the single quotes.
     *
     * @return
     *   The escape clause wth proper handling for Unicode.
     */
    private String getUnicodeAwareEscapeClause() {
        // The choice depends on the repository server's character handling, not on the monitored
        // database.
        return ServerInfoUtils.isUsingDoubleByteCharacters() ? "N'!'" : "'!'";
    }


    @Override
    public String getParameterId(MonitoredDatabase database, DataDimension dimension,
            String parameterName) {
        String databaseId = database.getId().toString();
        String tableName = dimension.getLookupTable(databaseId, database.getDatabaseType());
        if(tableName==null){
            // data dimension doesn't require a lookup table for parameter names
            return null;
        }

        // query is guaranteed to return at most 1 row because of min() aggregate function
        StringBuilder sql = new StringBuilder();
        sql.append("select min(").append(dimension.getLookupIdColumn());
        sql.append(") from ").append(tableName);
        sql.append(" where lower(NAME)=?");

        // The name is trimmed and lower-cased to match lower(NAME), so the lookup ignores case and
        // surrounding spaces.
        Object[] params = new Object[] { parameterName.trim().toLowerCase() };
        int[] types = new int[] { Types.VARCHAR };
        // min() on no matching rows yields a single null, so an unknown name returns null. The
        // catch covers a driver that returns no row at all.
        try {
            return getJdbcTemplate().queryForObject(sql.toString(), params, types, String.class);
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
    public Map<String, String> getParameterNames(MonitoredDatabase database,
            DataDimension dimension, String[] parameterIds) {
        // SQL names are resolved through hash-specific logic, not the dimension's lookup table.
        if (dimension == DataDimension.SQL) {
             return getSQLNames(database, parameterIds);
        }
        Map<String,String> retval = new HashMap<String,String>();
        String databaseId = database.getId().toString();
        String tableName = dimension.getLookupTable(databaseId, database.getDatabaseType());
        // Without a lookup table, each ID is its own display name.
        if(tableName==null){
            // data dimension doesn't require a lookup table to get parameter names
            for(String parameterId : parameterIds){
                retval.put(parameterId, parameterId);
            }
            return retval;
        }
        String idColumn = dimension.getLookupIdColumn();

        Map<String,String> results = new HashMap<String,String>();
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(idColumn).append(" ID, NAME from ");
        sql.append(tableName).append(" where ID in (:IDS)");
        String parameterName = "IDS";
        // IDs with no row in the lookup table are absent from the returned map. This differs from
        // the SQL dimension, where they map to themselves.
        runLookUpQuery(sql.toString(), parameterIds, parameterName, results);
        return results;
    }

    /**
     * Returns the SQL names keyed by their hash codes
     *
     * @param database
     *            the monitored database
     * @param parameterIds
     *            List of SQL hash codes
     * @return
     *            the SQL names by hash code; hashes without a name map to themselves
     */
    private Map<String, String> getSQLNames(MonitoredDatabase database,
            String[] parameterIds) {
        Map<String, String> retval = new HashMap<String, String>();
        // Every hash first maps to itself, so hashes without a stored name still appear. The
        // putAll calls below overwrite only the hashes that have names.
        for (String parameterId : parameterIds) {
            retval.put(parameterId, parameterId);
        }
        // now replace the above with real SQL names

        if (database.getDisplaySqlId()) { // use the list of IDs returned by the SqlStatementDao
            retval.putAll(sqlStatementDao.getSQLNameIDByHashMap(database
                    .getId(), parameterIds));
        } else { // correlate the hashcode to SQL through table  CON_SQL_NAME
            Map<String, String> results = new HashMap<String, String>();
            StringBuilder sql = new StringBuilder();
            sql.append("select HASH ID, NAME from CON_SQL_NAME where HASH in (:HASHES)");
            String parameterName = "HASHES";
            runLookUpQuery(sql.toString(), parameterIds, parameterName, results);
            retval.putAll(results);
        }

        return retval;
    }

    @Override
    public Map<String, String> getDatabaseNames(String[] parameterIds) {
        Map<String, String> results = new HashMap<String, String>();
        StringBuilder sql = new StringBuilder();
        sql.append("select ID, NAME from COND where ID in (:IDS)");
        String parameterName = "IDS";
        // Database IDs not present in COND are simply absent from the map.
        runLookUpQuery(sql.toString(), parameterIds, parameterName, results);
        return results;
    }

    /**
     * Runs the specified query substituting the IDs into the parameterName place holder.
     * Builds and populates a HashMap with the search results.
     *
     * @param query
     *              The specific query to execute
     * @param IDs
     *              Array of IDs to look up information for
     * @param parameterName
     *              The place holder for the IDs in the query
     * @param results
     *              A HashMap to hold and return results
     */
    private void runLookUpQuery (String query, String[] IDs, String parameterName, Map<String, String> results) {

        // One map is reused for every batch. Each pass replaces the single named parameter, so no
        // IDs from an earlier batch remain bound.
        Map<String, Object> inputParams = new HashMap<String,Object>();

        // a hard limit for the max number of IDs in an IN() clause, the IDs are queried in batches of this size
        int IN_CLAUSE_LIMIT = 950;
        int from = 0;
        int to = Math.min(IDs.length, IN_CLAUSE_LIMIT);
        // parse IDs to longs
        List<Object> ids = Arrays.asList(parseAttributes(IDs));
        do {
            if(StringUtils.isNotEmpty(parameterName)) {
                // If parameterName is empty, nothing is bound and the query runs with whatever the
                // map already holds.
                inputParams.put(parameterName, ids.subList(from, Math.min(ids.size(), to)));
            }
            getNamedParameterJdbcTemplate().query(query.toString(), inputParams, (RowCallbackHandler) rs -> results
                    .put(rs.getString("ID"), rs.getString("NAME")));
            // Moves the window forward. to is clamped to the list size, so the last batch may be
            // shorter than IN_CLAUSE_LIMIT.
            from = Math.min(ids.size(), to);
            int newTo = to + IN_CLAUSE_LIMIT;
            to = Math.min(ids.size(), newTo);
        } while(from < IDs.length);
    }

    private Object[] parseAttributes (String[] attrs) {
        try {
            // Parsing happens eagerly, so the whole array is validated before the first batch
            // runs.
            return Arrays.stream(attrs).map(Long::parseLong).toArray();
        } catch (NumberFormatException e) {
            logger.error("Identifier attributes [{}] cannot be parsed to numeric values", attrs, e);
            throw new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR,
                    HttpStatus.BAD_REQUEST, "Identifier attributes cannot be parsed to numeric values");
        }
    }

    @Override
    public List<SearchResult> searchDimensionByName(MonitoredDatabase database,
            DataDimension dimension, String searchText, SearchScope searchScope) {

        String databaseId = database.getId().toString();
        DatabaseType databaseType = database.getDatabaseType();
        String tableName = dimension.getLookupTable(databaseId, databaseType);
        if (tableName != null) { // data dimension requires a lookup to display its ID labels
            StringBuilder sql = new StringBuilder();
            // With no search text, the LIKE clause and its placeholder are omitted, so
            // runSearchQuery runs with no bind values and every name is listed.
            boolean hasFilteringPredicate = !StringUtils.isEmpty(searchText); // searchText of "" returns names of all the dimensions
            sql.append("select ID,NAME from ").append(tableName);

            if(hasFilteringPredicate) {
                sql.append(" where lower(NAME) like ? escape ");
                if(dimension.isUnicodeNameColumn()){
                    sql.append(getUnicodeAwareEscapeClause()); // append the escape symbol based on the engine
                } else {
                    sql.append("'!'");
                }
            }
            // The scope restricts names to IDs that actually occur in the hourly summary table
            // (trend) or in CONSW_<id> (detail). The keyword is "and" or "where" depending on
            // whether a LIKE clause was already added.
            if (searchScope == SearchScope.TREND_DATA) {
                String hourlySummaryTableName = dimension
                        .getHourlySummaryTableName(databaseId, databaseType);
                // A dimension with no hourly summary table for this database yields an empty list
                // rather than an unrestricted search.
                if (hourlySummaryTableName == null) { // table does not exist for this database, return empty result set
                    return new ArrayList<SearchResult>();
                }
                String summaryIdColumn = dimension.getSummaryTableIDColumn(databaseType);
                sql.append(hasFilteringPredicate ? " and" : " where");
                sql.append(" ID in (select distinct ").append(summaryIdColumn);
                sql.append(" from ").append(hourlySummaryTableName).append(")");
            } else if (searchScope == SearchScope.DETAILED_DATA) {
                String columnName = dimension.getDataColumn(database.getDatabaseType());
                // With no detail column, the detail scope adds no restriction and all matching
                // names are returned.
                if (columnName == null) { // dimension not recorded at detail level
                    // do nothing, all results are good to query
                } else {
                    sql.append(hasFilteringPredicate ? " and" : " where");
                    sql.append(" ID in (select distinct ").append(columnName);
                    sql.append(" from CONSW_").append(databaseId).append(")");
                }
            }

            sql.append(" order by lower(NAME)");
            return runSearchQuery(sql.toString(), searchText, 1, false);
        } else {
            // data dimension does not require a lookup, hence no IDs to be searched
            return new ArrayList<SearchResult>();
        }
    }

    @Override
    public List<SearchResult> searchSQLByHash(MonitoredDatabase database,
            String searchText, SearchScope searchScope) {

        // return list of all SQL hashes that contain the searchText, along with corresponding
        // sql names (names may not necessarily contain the search text)

        SQLTranslator translator = getSqlTranslator();
        String coalesce = translator.getCoalesceFunction();
        // Any scope other than DETAILED_DATA, including null, reads the summary table.
        boolean isTrendScope = searchScope != SearchScope.DETAILED_DATA;
        String tableName = isTrendScope ? "CON_SQL_SUM_" : "CONSW_";
        tableName = tableName + database.getId();
        String columnName = isTrendScope ? "SQLHASH" : "IZHO";
        StringBuilder sql = new StringBuilder();
        // Hashes with no stored name get their own hash text as the name, through coalesce. The
        // outer join keeps those unnamed hashes.
        sql.append("select H.ID,").append(coalesce).append("(N.NAME,");
        sql.append(translator.getConvertToVarchar("H.ID", 30)).append(") NAME from (");
        sql.append("select ID from (select distinct ").append(columnName).append(" ID from ");
        sql.append(tableName).append(") HASHES where ");
        // The hash is converted to text so that LIKE can match digits anywhere in it.
        sql.append(translator.getConvertToVarchar("ID", 30)).append(" like ?)");
        sql.append(" H");

        // Repositories without JOIN syntax use the Oracle (+) outer-join form instead.
        if(translator.supportsJoinKeyword()){
            sql.append(" left outer join CON_SQL_NAME N on H.ID=N.HASH");
        } else {
            sql.append(", CON_SQL_NAME N where H.ID=N.HASH(+)");
        }

        sql.append(" order by lower(N.NAME),ID");
        return runSearchQuery(sql.toString(), searchText, 1, false);
    }

    @Override
    public List<SearchResult> searchSQLByID(MonitoredDatabase database,
            String searchValue, SearchScope searchScope, boolean withWaitTimes) {

        // SQL IDs are only searched on Oracle databases of version 10 or later
        if (StringUtils.isEmpty(searchValue)) {
            return new ArrayList<>();
        } else if (database.getDatabaseType() != DatabaseType.ORACLE) {
            return new ArrayList<>();
        }

        DatabaseVersion databaseVersion = database.getDatabaseVersion();

        // An unknown version (null) is treated as supporting SQL IDs. Only a known major version
        // below 10 is excluded.
        if (databaseVersion == null || databaseVersion.getMajorVersionNumber() >= 10) {

            if (withWaitTimes) {
                return searchSQLByIDFilterByWaitTime(database, searchValue);
            }
            return searchSQLByID(database, searchValue);
        }
        return new ArrayList<>();
    }


    /**
     * Call this method only if the search need to be done without filtering
     * [which translates to the search with the wait time option OFF]. This
     * method returns search results from rows whose SQL ID matches the search
     * value.
     *
     * @param database
     *            the monitored database to search and to get saved values from
     * @param searchValue
     *            search parameter to pass in while querying
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByID(MonitoredDatabase database,
            String searchValue) {

        StringBuilder sql = new StringBuilder();
        sql.append("select HASH ID, SQLID NAME from CON_ORASQLID_");
        sql.append(database.getId());
        sql.append(" where lower(SQLID) like ? escape ");
        sql.append(getUnicodeAwareEscapeClause());    // append the escape symbol based on the engine

        return runSearchQuery(sql.toString(), searchValue, 1, false);

    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with the wait time option ON]. Filtering wait
     * time applies to Oracle databases only. This method returns search results
     * from rows with filtered hashes in descending order of wait time, upto
     * 1000 rows.
     *
     * @param database
     *            the monitored database to search and to get saved values from
     * @param searchValue
     *            search parameter to pass in while querying
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByIDFilterByWaitTime(
            MonitoredDatabase database, String searchValue) {

        DatabaseType database2Type = getRepositoryDatabaseType();
        StringBuilder sql = new StringBuilder();
        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.SQL);

        sql.append("select");

        if (DatabaseType.SQLSERVER == database2Type) {
            sql.append(" top ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        sql.append(" SS.HASH ID, ORH.SQLID NAME, SS.WAIT_TIME ")
                .append("from CON_ORASQLID_").append(database.getId())
                .append(" ORH ").append("join (").append(hashesWithWaitTime)
                .append(") SS on SS.HASH = ORH.HASH ")
                .append("where lower(ORH.SQLID) like ? escape ")
                .append(getUnicodeAwareEscapeClause());

        sql.append(" order by SS.WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append(" limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        return runSearchQuery(sql.toString(), searchValue, 1, true);
    }


    @Override
    public List<SearchResult> searchSQLByName(MonitoredDatabase database,
            String searchText, SearchScope searchScope, boolean withWaitTimes) {

        if (withWaitTimes) {

            return searchSQLByNameFilterByWaitTime(database, searchText);
        }
        return searchSQLByName(database, searchText, searchScope);
    }

    /**
     * Call this method only if the search need to be done without filtering [which
     * translates to the search with wait time option OFF]. This method returns search results
     * from rows with filtered hashes ascending by name.
     *
     * @param database
     *            the database to search in
     * @param queryText
     *            the text used to search by
     * @param searchScope
     *            the search scope
     *
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByName(MonitoredDatabase database,
            String queryText, SearchScope searchScope) {

        StringBuilder sql = new StringBuilder();
        sql.append("select HASH ID, NAME from CON_SQL_NAME");

        // With empty text, the name predicate and its placeholder are dropped, so only the scope
        // restriction remains. This keeps the zero-parameter call in runSearchQuery consistent.
        if (!StringUtils.isEmpty(queryText)) {
            sql.append(" where lower(NAME) like ? escape ");
            sql.append(getUnicodeAwareEscapeClause()); // append the escape symbol based on the engine
            sql.append(" and ");
        } else {
            sql.append(" where");
        }

        if (searchScope == SearchScope.DETAILED_DATA) {
            sql.append(" HASH in (select distinct IZHO from CONSW_");
        } else {
            sql.append(" HASH in (select distinct SQLHASH from CON_SQL_SUM_");
        }

        sql.append(database.getId()).append(") ");
        sql.append("order by lower(NAME)");


        return runSearchQuery(sql.toString(), queryText, 1, false);

    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with wait time option ON]. This method returns search results
     * from rows with filtered hashes in descending order of wait time, up to
     * #DEFAULT_MAX_SEARCH_RESULTS.
     *
     * @param database
     *            the database to search in
     * @param searchValue
     *            the text used to search by
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByNameFilterByWaitTime(
            MonitoredDatabase database, String searchValue) {

        DatabaseType database2Type = getRepositoryDatabaseType();
        StringBuilder sql = new StringBuilder();
        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.SQL);

        sql.append("select");

        if (DatabaseType.SQLSERVER == database2Type) {
            sql.append(" top ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        sql.append(" ID, NAME, SW.WAIT_TIME ").append("from (").append(
                "select NAMES.HASH ID, NAMES.NAME NAME ")
                .append("from CON_SQL_NAME NAMES");

        // The placeholder exists only when the text is non-empty, which matches how runSearchQuery
        // binds parameters.
        if (!StringUtils.isEmpty(searchValue)) {

            sql.append(" where lower(NAME) like ? escape ");
            sql.append(getUnicodeAwareEscapeClause());    // append the escape symbol based on the engine
        }

        sql.append(") NAMEDHASHES ").append("join (")
                .append(hashesWithWaitTime)
                .append(") SW on SW.HASH = NAMEDHASHES.ID ");

        sql.append(" order by SW.WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append(" limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        return runSearchQuery(sql.toString(), searchValue, 1, true);
    }

    @Override
    public List<SearchResult> searchSQLByHashAndName(
            MonitoredDatabase database, String searchValue,
            SearchScope searchScope, boolean withWaitTimes) {

        if (withWaitTimes) {

            return searchSQLByHashAndNameFilterByWaitTime(database, searchValue);
        }
        return searchSQLByHashAndName(database, searchValue, searchScope);
    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with the wait time option ON]. This method returns search results
     * from rows with filtered hashes in descending order of wait time, up to
     * #DEFAULT_MAX_SEARCH_RESULTS.
     *
     * @param database
     *            the database to search in
     * @param queryText
     *            the text used to search by
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByHashAndNameFilterByWaitTime(
            MonitoredDatabase database, String queryText) {

        DatabaseType database2Type = getRepositoryDatabaseType();
        SQLTranslator translator = getSqlTranslator();
        String coalesce = translator.getCoalesceFunction();
        StringBuilder sql = new StringBuilder();
        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.SQL);

        sql.append("select ");

        // This variant also adds top for AZURESQLDB, unlike the other wait-time searches.
        if (DatabaseType.SQLSERVER == database2Type
                || DatabaseType.AZURESQLDB == database2Type) {
            sql.append("top ").append(DEFAULT_MAX_SEARCH_RESULTS).append(' ');
        }

        sql
            .append("SS.HASH ID, ")
                .append(coalesce)
                .append("(SN.NAME,")
            .append(translator.getConvertToVarchar("SS.HASH", 30))
                .append(") NAME, ")
            .append("SS.WAIT_TIME ")
            .append("from (").append(hashesWithWaitTime).append(") SS ")
            .append("left outer join CON_SQL_NAME SN on SS.HASH = SN.HASH ")
            .append("where ")
                .append(translator.getConvertToVarchar("SS.HASH", 30))
                .append(" LIKE ? ").append("or lower(NAME) like ? escape ")
            .append(getUnicodeAwareEscapeClause()).append(' ');

        sql.append(" order by SS.WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append("limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        // numProperties is 2 because the hash LIKE and the name LIKE each take the pattern.
        return runSearchQuery(sql.toString(), queryText, 2, true);
    }

    /**
     * Call this method only if the search need to be done without filtering [which
     * translates to the search with wait time option OFF]. This method returns search results
     * from rows with filtered hashes either by their name or by their ID.
     *
     * @param database
     *            the database to search in
     * @param searchValue
     *            the text used to search by
     * @param searchScope
     *            the search scope
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByHashAndName(
            MonitoredDatabase database, String searchValue,
            SearchScope searchScope) {
        SQLTranslator translator = getSqlTranslator();
        String coalesce = translator.getCoalesceFunction();

        boolean isTrendScope = searchScope != SearchScope.DETAILED_DATA;
        String tableName = isTrendScope ? "CON_SQL_SUM_" : "CONSW_";
        tableName = tableName + database.getId();
        String columnName = isTrendScope ? "SQLHASH" : "IZHO";

        StringBuilder sql = new StringBuilder();
        // SORTNAME keeps the raw, possibly null name, so ordering follows the stored name while
        // NAME shows the coalesced fallback.
        sql.append("select ID,NAME,SORTNAME from (");

        sql.append("select HASHES.ID,").append(coalesce).append("(NAMES.NAME,")
                .append(translator.getConvertToVarchar("HASHES.ID", 30))
                .append(") NAME, NAMES.NAME SORTNAME ");

        sql.append("from (select distinct ").append(columnName)
                .append(" ID from ").append(tableName).append(") HASHES");

        if (translator.supportsJoinKeyword()) {
            sql.append(" left outer join CON_SQL_NAME NAMES on HASHES.ID=NAMES.HASH");
        } else {
            sql.append(", CON_SQL_NAME NAMES where HASHES.ID=NAMES.HASH(+)");
        }
        // A row matches if either its hash text or its name contains the search text.
        sql.append(") NAMEDHASHES where ")
                .append(translator.getConvertToVarchar("ID", 30))
                .append(" like ? or lower(NAME) like ? escape ");
        sql.append(getUnicodeAwareEscapeClause());
        sql.append(" order by lower(SORTNAME),ID");

        // 2 binds the pattern to both the hash placeholder and the name placeholder.
        return runSearchQuery(sql.toString(), searchValue, 2, false);
    }

    @Override
    public List<SearchResult> searchSQLByText(MonitoredDatabase database,
            String searchText, SearchScope searchScope, boolean withWaitTimes) {

        if (withWaitTimes) {

            return searchSQLByTextFilterByWaitTime(database, searchText);
        }
        return searchSQLByText(database, searchText, searchScope);
    }


    /**
     * Call this method only if the search need to be done without filtering
     * [which translates to the search with the wait time option OFF]. This
     * method returns search results from rows whose SQL text matches the
     * search text, limited to summarized SQL for the trend scope.
     *
     * @param database
     *            the database to search in
     * @param queryText
     *            the text used to search by
     * @param searchScope
     *            the search scope
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByText(MonitoredDatabase database,
            String queryText, SearchScope searchScope) {

        SQLTranslator translator = getSqlTranslator();
        String coalesce = translator.getCoalesceFunction();
        // Only TREND_DATA adds the summary restriction here. Other scopes return every hash whose
        // text matches.
        boolean isTrendScope = searchScope == SearchScope.TREND_DATA;

        StringBuilder sql = new StringBuilder();
        sql.append("select H.ID, ").append(coalesce).append("(N.NAME,");
        sql.append(translator.getConvertToVarchar("H.ID", 30)).append(") NAME from ");
        sql.append("(select distinct H ID from CONST_")
                .append(database.getId()).append(" where lower(ST) like ? escape ");
        sql.append(getUnicodeAwareEscapeClause()).append(") H");

        if (translator.supportsJoinKeyword()) {
            sql.append(" left outer join CON_SQL_NAME N on H.ID=N.HASH");
        } else {
            sql.append(", CON_SQL_NAME N where H.ID=N.HASH(+)");
        }

        // Wraps the full result so that only hashes also present in CON_SQL_SUM_<id> remain.
        if (isTrendScope) {
            String queryWithAllResults = sql.toString();
            sql = new StringBuilder();
            sql.append("select ID,NAME from (").append(queryWithAllResults)
                    .append(") RESULTS where ID in (select SQLHASH from CON_SQL_SUM_");
            sql.append(database.getId()).append(")");
        }

        return runSearchQuery(sql.toString(), queryText, 1, false);
    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with the wait time option ON]. This method returns search results
     * from rows with filtered text in descending order of wait time, up to
     * #DEFAULT_MAX_SEARCH_RESULTS.
     *
     * @param database
     *            the database to search in
     * @param queryText
     *            the text used to search by
     * @return a list of search results
     */
    private List<SearchResult> searchSQLByTextFilterByWaitTime(
            MonitoredDatabase database, String queryText) {

        SQLTranslator translator = getSqlTranslator();
        String coalesce = translator.getCoalesceFunction();
        DatabaseType database2Type = getRepositoryDatabaseType();
        StringBuilder sql = new StringBuilder();
        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.SQL);

        sql.append("select distinct");

        if (DatabaseType.SQLSERVER == database2Type) {
            sql.append(" top ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        // distinct is applied to hash, name and wait time together, collapsing repeated rows that
        // come from several matching text rows of one hash.
        sql.append(" H ID, ")
               .append(coalesce)
               .append("(N.NAME, ")
           .append(translator.getConvertToVarchar("H", 30))
               .append(") NAME ")
           .append(", WAIT_TIME ")
               .append("from (select H, WAIT_TIME ")
           .append("from CONST_").append(database.getId()).append(" ST ")
           .append("join (").append(hashesWithWaitTime)
               .append(") SS on SS.HASH = ST.H ")
               .append("where lower(ST) like ? escape ")
           .append(getUnicodeAwareEscapeClause()).append(") ST ")
               .append("left outer join CON_SQL_NAME N on H = N.HASH");

        sql.append(" order by WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append(" limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        return runSearchQuery(sql.toString(), queryText, 1, true);
    }

    @Override
    public List<SearchResult> searchPlanByHash(MonitoredDatabase database,
            String searchValue, SearchScope searchScope, boolean withWaitTimes) {

        if (withWaitTimes) {

            return searchPlanByHashFilterByWaitTime(database, searchValue);
        }
        return searchPlanByHash(database, searchValue, searchScope);
    }



    /**
     * Call this method only if the search need to be done without filtering [which
     * translates to the search with wait time option OFF]. This method returns search results
     * from rows with filtered hashes ascending by ID.
     *
     * @param database
     *            the database to search in
     * @param searchValue
     *            the plan hash value to search for
     * @param searchScope
     *            the search scope
     *
     * @return a list of search results
     */
    private List<SearchResult> searchPlanByHash(MonitoredDatabase database,
            String searchValue, SearchScope searchScope) {

        SQLTranslator translator = getSqlTranslator();
        boolean isTrendScope = searchScope != SearchScope.DETAILED_DATA;
        String tableName = isTrendScope ? "CON_PLAN_SUM_" : "CONSW_";
        tableName = tableName + database.getId();
        // In the detail scope, plan hashes come from CONSW_<id>.ORPH. Otherwise they come from the
        // plan summary table.
        String columnName = isTrendScope ? "PLANHASH" : "ORPH";
        StringBuilder sql = new StringBuilder();
        // The plan hash serves as both ID and display name.
        sql.append("select ID, ID NAME from (select distinct ").append(columnName)
                .append(" ID from ").append(tableName).append(") HASHES where ");
        sql.append(translator.getConvertToVarchar("ID", 30));
        sql.append(" like ? order by ID");

        return runSearchQuery(sql.toString(), searchValue, 1, false);
    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with the wait time option ON]. This method returns search
     * results from rows with filtered hashes in descending order of wait time,
     * up to #DEFAULT_MAX_SEARCH_RESULTS.
     *
     * @param database
     *            the database to search in
     * @param searchValue
     *            search parameter to pass in while querying
     * @return a list of search results
     */
    private List<SearchResult> searchPlanByHashFilterByWaitTime(
            MonitoredDatabase database, String searchValue) {

        SQLTranslator translator = getSqlTranslator();
        DatabaseType database2Type = getRepositoryDatabaseType();
        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.PLAN);

        StringBuilder sql = new StringBuilder();
        sql.append("select");

        if (DatabaseType.SQLSERVER == database2Type) {
            sql.append(" top ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        sql.append(" HASH ID, HASH NAME, SW.WAIT_TIME ").append("from (")
                .append(hashesWithWaitTime).append(") SW ").append("where ")
                .append(translator.getConvertToVarchar("HASH", 30))
                .append(" like ? ");

        sql.append(" order by SW.WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append(" limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        return runSearchQuery(sql.toString(), searchValue, 1, true);
    }

    @Override
    public List<SearchResult> searchPlanByText(MonitoredDatabase database,
            String searchText, SearchScope searchScope, boolean withWaitTimes) {

        // Whitespace-only text counts as empty here and returns no results, unlike the other text
        // searches.
        if (!StringUtils.hasText(searchText)) {
            return new ArrayList<>();
        }

        DatabaseType databaseType = database.getDatabaseType();

        // Plan text is stored differently per engine: XML for SQL Server-family engines and plan
        // rows for Oracle. Any other engine yields an empty list.
        switch (databaseType) {
            case ORACLE:
                if (withWaitTimes) {
                    return searchOraclePlansByTextFilterByWaitTime(database, searchText);
                }
                return searchOraclePlansByText(database, searchText, searchScope);

            case AZURESQLDB:
            case AZURESQLMI:
            case SQLSERVER:
                if (withWaitTimes) {
                    return searchSqlServerPlansByTextFilterByWaitTime(database, searchText);
                }
                return searchSqlServerPlansByText(database, searchText, searchScope);

            default:
                // Execution plan search is not supported for other database types
                return new ArrayList<>();
        }

    }

    /**
     * Call this method only if the search need to be done without filtering
     * [which translates to the search with wait time option OFF]. This method returns search
     * results from rows with filtered search text.
     *
     * @param database
     *            the database to search in
     * @param searchText
     *            the text providing the matching criteria
     * @param searchScope
     *            the search scope
     */
    private List<SearchResult> searchSqlServerPlansByText(
            MonitoredDatabase database, String searchText,
            SearchScope searchScope) {

        StringBuilder sql = new StringBuilder();

        sql.append("select distinct PLAN_HASH_VALUE ID, PLAN_HASH_VALUE NAME")
                .append(" from CONSPT_").append(database.getId())
                .append(" where lower(QUERY_PLAN_XML) like ? escape ")
                .append(getUnicodeAwareEscapeClause());

        // For the trend scope, only plans also present in CON_PLAN_SUM_<id> are kept.
        if (searchScope == SearchScope.TREND_DATA) {

            String queryWithAllResults = sql.toString();
            sql = new StringBuilder();
            sql.append("select ID,NAME from (").append(queryWithAllResults)
                    .append(") RESULTS where ID in (select PLANHASH from CON_PLAN_SUM_");
            sql.append(database.getId()).append(") order by ID");
        } else {
            sql.append(" order by PLAN_HASH_VALUE");
        }

        return runSearchQuery(sql.toString(), searchText, 1, false);
    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with the wait time option ON]. This method returns search
     * results from rows with filtered text, in descending order of wait time,
     * up to #DEFAULT_MAX_SEARCH_RESULTS.
     *
     * @param database
     *            the database to search in
     * @param searchText
     *            the text providing the matching criteria
     * @return a list of search results
     */
    private List<SearchResult> searchSqlServerPlansByTextFilterByWaitTime(
            MonitoredDatabase database, String searchText) {

        DatabaseType database2Type = getRepositoryDatabaseType();
        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.PLAN);

        StringBuilder sql = new StringBuilder();

        sql.append("select distinct");

        if (DatabaseType.SQLSERVER == database2Type) {
            sql.append(" top ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        sql
            .append(" PLAN_HASH_VALUE ID, PLAN_HASH_VALUE NAME, WAIT_TIME ")
                .append("from CONSPT_").append(database.getId())
                .append(" SPT ").append("join (").append(hashesWithWaitTime)
                    .append(") SP on SPT.PLAN_HASH_VALUE = SP.HASH ")
                .append(" where lower(QUERY_PLAN_XML) like ? escape ")
            .append(getUnicodeAwareEscapeClause());

        sql.append(" order by SP.WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append(" limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        return runSearchQuery(sql.toString(), searchText, 1, true);
    }


    /**
     * Call this method only if the search need to be done without filtering
     * [which translates to the search with wait time option OFF]. This method returns search
     * results from rows with filtered text.
     *
     * @param database
     *            the database to search in
     * @param searchText
     *            the text providing the matching criteria
     * @param searchScope
     *            the search scope
     */
    private List<SearchResult> searchOraclePlansByText(
            MonitoredDatabase database, String searchText,
            SearchScope searchScope) {

        StringBuilder sql = new StringBuilder();
        // Five columns are matched against the same pattern, so 5 is passed below. OPTIMIZER is
        // compared without lower() and only on the id=0 row.
        sql.append("select distinct PLAN_HASH_VALUE ID, PLAN_HASH_VALUE NAME")
                .append(" from CONPT_").append(database.getId())
                .append(" where lower(OPERATION) like ? escape '!'")
                .append(" or lower(OTHER_TAG) like ? escape '!'")
                .append(" or lower(OBJECT_NAME) like ? escape '!'")
                .append(" or lower(OBJECT_TYPE) like ? escape '!'")
                .append(" or (id=0 and OPTIMIZER like ? escape '!')");

        if (searchScope == SearchScope.TREND_DATA) {

            String queryWithAllResults = sql.toString();
            sql = new StringBuilder();
            sql.append("select ID,NAME from (").append(queryWithAllResults)
                    .append(") RESULTS where ID in (select PLANHASH from CON_PLAN_SUM_");
            sql.append(database.getId()).append(") order by ID");
        } else {
            sql.append(" order by PLAN_HASH_VALUE");
        }

        // 5 matches the five LIKE placeholders above.
        return runSearchQuery(sql.toString(), searchText, 5, false);
    }

    /**
     * Call this method only if the search needs to apply filtering [which
     * translates to the search with the wait time option ON]. This method returns search
     * results from rows with filtered text, in descending order of wait time,
     * up to #DEFAULT_MAX_SEARCH_RESULTS.
     *
     * @param database
     *            the database to search in
     * @param queryText
     *            the text providing the matching criteria
     * @return a list of search results
     */
    private List<SearchResult> searchOraclePlansByTextFilterByWaitTime(
            MonitoredDatabase database, String queryText) {

        String hashesWithWaitTime = getWaitTimeByHashSQL(
                database.getId(), DataDimension.PLAN);

        DatabaseType database2Type = getRepositoryDatabaseType();
        String escapeClause = getUnicodeAwareEscapeClause();

        StringBuilder sql = new StringBuilder();
        sql.append("select DISTINCT");

        if (DatabaseType.SQLSERVER == database2Type) {
            sql.append(" top ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        // The five text predicates are part of the join condition, so only plans with wait time
        // and a matching row are returned.
        sql.append(" PLAN_HASH_VALUE ID, PLAN_HASH_VALUE NAME, WAIT_TIME ")
                .append("from CONPT_").append(database.getId()).append(" PT ")
                .append("join (").append(hashesWithWaitTime)
                .append(") SW on SW.HASH = PT.PLAN_HASH_VALUE")
                .append(" and (lower(OPERATION) like ? escape ")
                .append(escapeClause).append(" or lower(OTHER_TAG) like ? escape ")
                .append(escapeClause).append(" or lower(OBJECT_NAME) like ? escape ")
                .append(escapeClause).append(" or lower(OBJECT_TYPE) like ? escape ")
                .append(escapeClause).append(" or (id=0 and OPTIMIZER like ? escape ")
                .append(escapeClause).append(")").append(")");

        sql.append(" order by SW.WAIT_TIME desc ");

        if (DatabaseType.ORACLE == database2Type) {
            sql.insert(0, "select * from (").append(") where ROWNUM <= ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        if (DatabaseType.MYSQL == database2Type) {
            sql.append(" limit ").append(DEFAULT_MAX_SEARCH_RESULTS);
        }

        // 5 binds the pattern to each of the five placeholders.
        return runSearchQuery(sql.toString(), queryText, 5, true);
    }

    @Override
    public boolean isExistingParameterId(MonitoredDatabase database, DataDimension dimension, String parameterId, SearchScope searchScope) {
        String databaseId = database.getId().toString();
        DatabaseType databaseType = database.getDatabaseType();
        String tableName = "CONSW_" + databaseId;
        String attributeName = dimension.getDataColumn( database.getDatabaseType());

        // The PostgreSQL plan override is applied first. A TREND_DATA or LOOKUP scope below can
        // still replace it when that scope's table exists.
        if (database.getDatabaseType() == DatabaseType.POSTGRESQL && dimension == DataDimension.PLAN) {
            // PostgreSQL plans are looked up in CON_PLAN_SUM_<dbid> by PLANHASH instead of CONSW_<dbid>
            tableName = "CON_PLAN_SUM_" + databaseId;
            attributeName = "PLANHASH";
        }

        // The scope picks the table that is searched. If the scope's table is absent, the detail
        // table CONSW_<id> is used.
        if (searchScope == SearchScope.TREND_DATA) {
            String hourlySummaryTable = dimension.getHourlySummaryTableName(databaseId, databaseType);
            if (hourlySummaryTable != null) {
                tableName = hourlySummaryTable;
                attributeName = dimension.getSummaryTableIDColumn(databaseType);
            }
        } else  if (searchScope == SearchScope.LOOKUP) {
            String lookupTableName = dimension.getLookupTable(databaseId, database.getDatabaseType());
            if (lookupTableName!=null) {
                tableName = lookupTableName;
                attributeName = dimension.getLookupIdColumn();
            }
        }

        StringBuilder sql = new StringBuilder();
        // The query returns one row if a match exists and no row otherwise, so "no row" is
        // reported as false.
        sql.append("select 1 ");
        sql.append(getSqlTranslator().getDualClause());
        sql.append(" where exists (select * from ");
        sql.append(tableName).append(" where ").append(attributeName).append("=?)");
        try {
            // the query returns a row only if a match exists
            SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql.toString(), new Object[] { parameterId });
            return true;
        } catch (EmptyResultDataAccessException e) {
            return false;
        }
    }

    @Override
    public boolean isExistingDatabase(String ID) {
        String query = "select count(*) from COND where ID=?";
        // count(*) always returns one row, so this never hits the empty-result path.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), query, new Object[] { ID }) > 0;
    }

    /**
     * Runs every search through searchTemplate, so each result list is capped at
     * DEFAULT_MAX_SEARCH_RESULTS rows, whatever the SQL itself limits. numProperties must equal
     * the number of '?' placeholders in sql, because every placeholder is bound to the same
     * pattern. If queryText is empty, the query runs with no bind values, so the SQL must then
     * contain no placeholder.
     */
    private List<SearchResult> runSearchQuery(String sql, String queryText,
            int numProperties, final boolean getWaitTime) {

        RowMapper<SearchResult> statementOperation = (set, row) -> {

            // -1.0 marks "no wait time requested". A real WAIT_TIME column is read only when
            // getWaitTime is true, so queries built without that column must pass false.
            double waitTime = -1.0;
            if (getWaitTime) {
                waitTime = set.getDouble("WAIT_TIME");
            }
            return new SearchResult(set.getString("ID"),
                    set.getString("NAME"), waitTime);
        };

        List<SearchResult> results = new ArrayList<>();
        if (StringUtils.isEmpty(queryText)) {
            results = searchTemplate.query(sql.toString(), statementOperation);
        } else {
            Object[] params = new Object[numProperties];
            int[] types = new int[numProperties];

            for(int index=0; index < numProperties; index++){
                // Builds a contains-match pattern that is trimmed and lower-cased to match the
                // lower(...) columns. For example, "  Select Emp " becomes "%select emp%". Because
                // the SQL declares '!' as the escape character, a '!' in the user text escapes the
                // character after it instead of matching literally.
                params[index] = "%" + queryText.trim().toLowerCase() + "%";
                types[index] = Types.VARCHAR;
            }
            try {
                results = searchTemplate.query(sql.toString(), params, types, statementOperation);
            } catch (DataAccessException e) {
                String errMessage = e.getMessage();
                // On Oracle, ORA-01424 is reported as an empty result rather than a failure. Any
                // other data access error is rethrown unchanged.
                if (errMessage != null && errMessage.contains("ORA-01424")) { // Oracle ORA-01424 yields an empty result instead of an error
                    return results;
                } else {
                    throw e;
                }
            }
        }
        return results;
    }

    /**
     * Returns a subquery to fetch the total wait time for a SQL or execution
     * plan data dimension in the last N days on the specified database, where N
     * is the value of the {@link Parameter#REPORT_SEARCH_WAIT_TIME_DAYS Report Search Wait Time Days}
     * parameter.
     *
     * @param databaseId
     *            the database id to query
     * @param dimension
     *            the data dimension to query, {@link DataDimension#SQL} or
     *            {@link DataDimension#PLAN}.
     * @return
     *         The hashes for the last N days on this database with the total
     *         wait time for each SQL/Plan hash, or an empty string if the
     *         arguments or the repository type are not supported.
     */
    private String getWaitTimeByHashSQL(Integer databaseId,
            DataDimension dimension) {

        // Always asks for wait times, so the returned subquery exposes HASH and WAIT_TIME for the
        // callers' joins and ordering.
        return getHashesForLastXDaysSQL(databaseId, dimension, true);
    }

    /**
     * Returns the hashes for a SQL or execution plan data dimension in the last
     * N days on the specified database, where N is the value of the
     * {@link Parameter#REPORT_SEARCH_WAIT_TIME_DAYS Report Search Wait Time Days}
     * parameter.
     *
     * @param databaseId
     *            the database id to query
     * @param dimension
     *            the data dimension to query, {@link DataDimension#SQL} or
     *            {@link DataDimension#PLAN}.
     * @param returnWaitTimes
     *            <code>true</code> to also return the total wait time for
     *            each hash.
     * @return
     *         The hashes for the last N days on this database with or without
     *         the total wait time for each SQL/Plan hash, or an empty string if
     *         the arguments or the repository type are not supported.
     */
    private String getHashesForLastXDaysSQL(Integer databaseId,
            DataDimension dimension, boolean returnWaitTimes) {

        // Returns an empty string instead of SQL. Callers splice the result straight into a join,
        // so they get back unusable SQL, not an exception.
        if (databaseId == null) {
            logger.trace("Database ID [null] is not valid, "
                    + "the wait time cache will not be updated.");
            return "";
        }
        if (dimension != DataDimension.SQL && dimension != DataDimension.PLAN) {
            logger.trace("Data dimension [{}] is not valid the wait "
                    + "time cache will not be updated.", dimension);
            return "";
        }
        // N is a per-database parameter, so two monitored databases can look back over different
        // numbers of days.
        int xdays = parameterService
                .getDatabaseParameterValue(databaseId,
                        Parameter.REPORT_SEARCH_WAIT_TIME_DAYS).getInteger();

        // The alias SH is added only for the SQL dimension. The plan summary table has no alias.
        String tableName = "CON_SQL_SUM_" + databaseId + " SH";
        String columnName = "SQLHASH";
        if (DataDimension.PLAN == dimension) {
            tableName = "CON_PLAN_SUM_" + databaseId;
            columnName = "PLANHASH";
        }

        SQLTranslator translator = getSqlTranslator();
        // Truncates DATEHOUR to the day through the translator, so the repository engine decides
        // the date function.
        String truncatedDateColumn = translator.getDateTruncationPhrase(
                "DATEHOUR", DateTruncationType.DAY);
        // Builds a subquery that selects hashes whose DATEHOUR is after the earliest of the N most
        // recent sampled days. For example, with N = 7, the seven newest distinct days in
        // CON_SAMPLE_SUM_<id> are picked and their minimum becomes the lower bound, so gaps in
        // sampling widen the covered time range. The comparison is strict, so rows exactly at that
        // minimum day are left out.
        String sql = "select ";

        if (returnWaitTimes) {
            sql += columnName + " HASH, sum(TIMESECS) WAIT_TIME ";

        } else {
            sql += "distinct " + columnName + " HASH ";
        }

        sql += "from " + tableName + " where DATEHOUR > ( select min("
                + "DAYS) minDate from  ( ";

        // Each supported repository engine limits the distinct-day list in its own syntax. Any
        // other engine yields an empty string, like the invalid-argument cases above.
        switch (getRepositoryDatabaseType()) {
        case ORACLE:
            sql += "select DAYS from (select distinct " + truncatedDateColumn
                    + " DAYS from CON_SAMPLE_SUM_" + databaseId
                    + " order by DAYS desc) where ROWNUM <= " + xdays + ") d) ";
            break;
        case SQLSERVER:
        case AZURESQLDB:
            sql += "select distinct top " + xdays + truncatedDateColumn
                    + " DAYS from CON_SAMPLE_SUM_" + databaseId
                    + " order by DAYS desc ) d) ";
            break;
        case MYSQL:
            sql += "select distinct " + truncatedDateColumn
                    + " DAYS from CON_SAMPLE_SUM_" + databaseId
                    + " order by DAYS desc limit " + xdays + ") d) ";
            break;
        default:
            return "";

        }

        // Only the wait-time form aggregates, so it alone needs grouping. The plain form uses
        // distinct instead.
        if (returnWaitTimes) {
            sql += "group by " + columnName;
        }

        return sql;
    }
}
