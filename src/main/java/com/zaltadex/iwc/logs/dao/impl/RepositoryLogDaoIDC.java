/*
 * Stores, reads, counts and purges repository log rows in the CONLOG table through the JDBC
 * template from the base DAO. Inserts truncate the message, module, context and stack trace before
 * binding, using lengths drawn partly from the parameter service. Filtered reads go through
 * getSqlAndParameters, which returns the SQL text together with parallel value and type arrays,
 * and then map each row to a RepositoryLogItem with a display-formatted time. getPriorityFilter
 * supplies the same level predicate to both the filtered read and the per-entity counts. The key
 * generator and parameter service must be injected before addLogEntry is called.
 */
package com.zaltadex.iwc.logs.dao.impl;

import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogFilter;
import com.zaltadex.iwc.logs.RepositoryLogItem;
import com.zaltadex.iwc.logs.RepositoryLogItemDetail;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.logs.RepositoryLogLevelFilter;
import com.zaltadex.iwc.logs.RepositoryLogUtils;
import com.zaltadex.iwc.logs.dao.RepositoryLogDao;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class RepositoryLogDaoIDC extends AbstractRepositoryDao implements RepositoryLogDao
{
    /**
     * Both caps count characters, since values are cut with substring before binding.
     */
    private static final int MAX_MODULE_LENGTH = 100;
    private static final int MAX_CONTEXT_LENGTH = 250;

    // base SQL to get repository log items
    private static final String BASE_LOG_SQL =
            "select ID,PRIORITY,MESSAGE,MODULE,LOG_DATE,CONTEXT from CONLOG";

	/**
	 * Null contexts are excluded, so the returned names are distinct non-null values in ascending
	 * order.
	 */
	private static final String CONTEXT_ENTRIES_SQL = "select distinct CONTEXT from CONLOG where CONTEXT is not null order by CONTEXT asc";
	/**
	 * The comparison is strict, so rows stamped exactly at the cutoff survive a purge.
	 */
	private static final String PURGE_LOG_SQL = "delete from CONLOG where LOG_DATE < ?";
	private static final String LOG_DETAIL_SQL =
	    "select STACKTRACE,MESSAGE,CONTEXT from CONLOG where ID=?";
    private KeyGeneratorDao keyGeneratorDao;
    private IgniteParameterService parameterService;

    /**
     * The key generator object for new log entry keys.
     * <p>This must be set before invoking methods on this object.
     * @param keyGeneratorDao the key generator object
     */
    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * The repository access parameter service method.
     * <p>This must be set before invoking methods on this object.
     * @param parameterService the parameter service
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void addLogEntry(RepositoryLogEntry logEntry)
    {        
        String sql = "insert into CONLOG (ID,PRIORITY,MESSAGE,MODULE,LOG_DATE,CONTEXT,STACKTRACE)"
            + " values (?,?,?,?,?,?,?)";

        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(logEntry.getTimeStamp());
        // A fresh key is taken from the generator for each insert, named after the table it keys.
        Long id = keyGeneratorDao.generateKey("CONLOG");
        // A null level is stored as a null PRIORITY rather than failing.
        String priority = (logEntry.getLevel() != null) ? logEntry.getLevel().getLevelName() : null;
        String logMessage = logEntry.getMessage();
		// The message limit depends on whether the server uses double-byte characters; a
		// 5000-character message with a limit of 4000 keeps its first 4000 characters.
		int maxNonStackMessageLength = getMaxMessageLength();
        if (logMessage != null && logMessage.length() > maxNonStackMessageLength)
        	logMessage = logMessage.substring(0, maxNonStackMessageLength);
        String context = logEntry.getContext();
        if (context != null && context.length() > MAX_CONTEXT_LENGTH)
            context = context.substring(0, MAX_CONTEXT_LENGTH);
        String module = logEntry.getModule();
        if (module != null && module.length() > MAX_MODULE_LENGTH)
            module = module.substring(0, MAX_MODULE_LENGTH);
        int maxLength = getMaxStackTraceLength();
        String stackTrace = logEntry.getStackTrace();
        if (stackTrace != null && stackTrace.length() > maxLength)
            stackTrace = stackTrace.substring(0, maxLength);

        // Values and types line up one to one with the seven columns of the insert; the calendar
        // is bound as a TIMESTAMP.
        Object[] values = new Object[] {id, priority, logMessage, module, calendar, context,
            stackTrace};
        int[] types = new int[] {Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR};
        
        getJdbcTemplate().update(sql, values, types);
    }

    public RepositoryLogItemDetail getLogDetail(String logEntryID)
    {
        // If no row matches the ID, processRow never runs and the returned detail carries only
        // what its constructor set from the ID.
        final RepositoryLogItemDetail logDetail = new RepositoryLogItemDetail(logEntryID);

        getJdbcTemplate().query(LOG_DETAIL_SQL, new Object[]{logEntryID},
                                new RowCallbackHandler() {
                                    public void processRow(ResultSet rs) throws SQLException {
                                        logDetail.setStackTrace(rs.getString(1));                                    
                                        logDetail.setMessage(rs.getString(2)); 
                                        // The CONTEXT column is what the detail exposes as its
                                        // database name.
                                        logDetail.setDBName(rs.getString(3));
                                    }                                    
                                });
        return logDetail;
    }

    public void purgeLog(long cutoffTimeMillis)
    {
        Object[] values = new Object[] {DateTimeUtils.getCalendar(cutoffTimeMillis)};
        int[] types = new int[] {Types.TIMESTAMP};

        getJdbcTemplate().update(PURGE_LOG_SQL, values, types);
    }

    public List<String> getDatabaseAndAppServerNames()
    {
        return getJdbcTemplate().query(CONTEXT_ENTRIES_SQL, new RowMapper<String>() {
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString(1);
            }
        });
    }

    public Map<String, Integer> getLogEntryCounts(int numPastHours, RepositoryLogLevelFilter levelFilter)
    {
		StringBuilder sql = new StringBuilder();
		// The inner query counts entries per context and matching COND row, and the outer wrapper
		// then drops groups whose context names no COND row.
		sql.append("select ID,NUMENTRIES from (");
		
		// CONLOG.CONTEXT is correlated with the name of COND, 
		// but as CONLOG.CONTEXT is not an RI to COND, there are possibilities 
		// that we could see a CONTEXT in CONLOG that would not exist in COND,
		// In that case, we should not select those rows
		if (getSqlTranslator().supportsJoinKeyword())  
		{
			// The left outer join keeps log rows whose context has no COND match, leaving D.ID
			// null, so the outer filter can tell them apart.
			sql.append("select L.CONTEXT,D.ID,COUNT(*) NUMENTRIES from CONLOG L left outer join COND D on L.CONTEXT=D.NAME where ");
		}
		else 
		{
			// The (+) marks COND as the optional side, giving the same outer join for databases
			// without the JOIN keyword.
			sql.append("select L.CONTEXT,D.ID,COUNT(*) NUMENTRIES from CONLOG L, COND D where L.CONTEXT=D.NAME(+) and ");
		}

		String sysdate = getSqlTranslator().getSystemTimeValue();
		// The hour count is divided by 24 to express the window as a fraction of a day; for 6
		// hours the predicate reads LOG_DATE > sysdate-6/24.0, that is a quarter day back.
		sql.append(" L.LOG_DATE > ").append(sysdate).append("-").append(numPastHours).append("/24.0");
		String priorityPredicate = getPriorityFilter(levelFilter);
		if (priorityPredicate != null)
		{
			// The priority predicate starts with a space, so it can follow " and" directly.
			sql.append(" and").append(priorityPredicate);
		}
		sql.append(" group by L.CONTEXT,D.ID");
		
		
		//Ignore Stale entries i.e. Context is not null and ID is null.  
		sql.append(") DATA where ID is not null or CONTEXT is null");
		final Map<String, Integer> map = new HashMap<String, Integer>();
		getJdbcTemplate().query(sql.toString(), new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				String id = rs.getString("ID");
				// Only a null-context group survives with a null ID, so entries without context
				// are counted under the key "0".
				if(id == null)
					id = "0";
				// A later row with the same ID replaces the earlier count in the map.
				map.put(id, rs.getInt("NUMENTRIES"));
			}
		});
		return map;
    }

    public List<RepositoryLogItem> getRepositoryLogItems(RepositoryLogFilter filter,
                                                         String[] namesFromAccessCtrl)
    {
        Object[] pair = getSqlAndParameters(filter);
        String sql = (String)pair[0];
        Object[] params = (Object[])pair[1];
        int[] paramTypes = (int[])pair[2];
        
        // the calendar object to be used to read data from the database
		final GregorianCalendar repoCal = new GregorianCalendar();
		// Get a DateFormat object suitable for displaying date on the UI
	    final DateFormat dateFormat = RepositoryLogUtils.getLogDateFormat(filter);
        // The row mapper shares repoCal and the cloned dateFormat across all rows of this one
        // query.
        List<RepositoryLogItem> logItems = getJdbcTemplate().query(sql,
                params,
                paramTypes,
                new RowMapper<RepositoryLogItem>() {
            public RepositoryLogItem mapRow(ResultSet rs, int rowNum) throws SQLException {
                RepositoryLogItem logItem = new RepositoryLogItem(rs.getString("id"));
                // Passing repoCal makes the driver interpret the stored timestamp in that
                // calendar's time zone.
                if (rs.getTimestamp("log_date", repoCal) != null) {
                	long time = rs.getTimestamp("log_date", repoCal).getTime();
                	logItem.setLogTime(time);
                	logItem.setFormattedLogTime(dateFormat.format(new Date(time)));
                }
                else {
                    // A null LOG_DATE yields time 0 and an empty display string instead of a
                    // formatted date.
                    logItem.setLogTime(0L);
                    logItem.setFormattedLogTime("");
                }
                logItem.setPriority(rs.getString("priority"));
                logItem.setModule(rs.getString("module"));
                logItem.setMessage(rs.getString("message"));
                logItem.setDatabaseOrApplicationServerName(rs.getString("context"));
                
                return logItem;
            }
        });
	    
		return logItems;
    }

    private int getMaxMessageLength()
    {
		int maxLength;
		// Double-byte servers use a separate chunk-length parameter for the message cap.
		if (ServerInfoUtils.isUsingDoubleByteCharacters())
		{
			maxLength = parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
		}
		else
		{
			maxLength = parameterService.getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
		}
		return maxLength;
    }

    private int getMaxStackTraceLength()
    {
		// The stack-trace cap always reads the double-byte chunk length, whatever the server's
		// character width.
		int maxLength = parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
		return maxLength;
    }

    private Object[] getSqlAndParameters(RepositoryLogFilter filter)
    {
        // Set once the first predicate is written, so each later predicate is joined with " and"
        // instead of opening a new " where".
        boolean whereReady = false;
        // Slot 0 holds the final SQL, slot 1 the bind values and slot 2 their JDBC types, in
        // matching order.
        Object[] pair = new Object[3];
        List<Object> params = new ArrayList<Object>();
        List<Integer> paramTypes = new ArrayList<Integer>();

        // construct the select string
        StringBuilder sql = new StringBuilder();
        sql.append(BASE_LOG_SQL);
        
        // time range
        long timeRangeEnd = filter.getTimeRangeEnd();
        long timeRangeStart = filter.getTimeRangeStart();
        // A zero or negative bound counts as unset; only a positive value adds a time predicate.
        if(timeRangeEnd > 0 || timeRangeStart > 0)
        {
            // there is a time range specified
            sql.append(" where");
            whereReady = true;
            
            if(timeRangeEnd > 0 && timeRangeStart > 0)
            {
                // Between is inclusive at both ends; start 1000 and end 2000 bind two timestamps,
                // start first.
                sql.append(" LOG_DATE between ? and ?");
                params.add(DateTimeUtils.getCalendar(timeRangeStart));
                paramTypes.add(Types.TIMESTAMP);
                // end time
                params.add(DateTimeUtils.getCalendar(timeRangeEnd));
                paramTypes.add(Types.TIMESTAMP);
            }
            else
            {
                if(timeRangeEnd > 0)
                {
                    // With only an end given the range is open at the start, e.g. end 2000 and
                    // start 0 gives " where LOG_DATE <= ?".
                    sql.append(" LOG_DATE <= ?");
                    // end time only
                    params.add(DateTimeUtils.getCalendar(timeRangeEnd));
                    paramTypes.add(Types.TIMESTAMP);
                }
                else
                {
                    sql.append(" LOG_DATE >= ?");
                    // start time only
                    params.add(DateTimeUtils.getCalendar(timeRangeStart));
                    paramTypes.add(Types.TIMESTAMP);
                }
            }
        }
        
        //priority
        String priorityClause = getPriorityFilter(filter.getLevelFilter());
        if(priorityClause != null)
        {
            if(!whereReady) {
                sql.append(" where");
                whereReady = true;
            }
            else {
                sql.append(" and");
            }
            
            // Levels are inlined in the SQL text, so this predicate adds no bind values.
            sql.append(priorityClause);
        }
        
        // context
        String[] contextNames = filter.getDatabaseApplicationServerNames();
        // Context filter applies when a name list is given (an empty one matches no name) or null
        // context is requested; both combine with OR.
        if(contextNames != null || filter.getContextIsNull())
        {
            if(!whereReady) {
                sql.append(" where");
                whereReady = true;
            }
            else {
                sql.append(" and");
            }
            
            // general context clause
            int count = (contextNames != null ? contextNames.length : 0);
            if(filter.getContextIsNull()) {
                count += 1;     // for the "is null" clause
            }
            // count is 0 only for an empty name list, which matches no entry.
            if(count == 0)
            {
                // An empty name list with no null request matches nothing, so a constant false
                // predicate keeps the query valid.
                sql.append(" 1 = 0");
            }
            else if(count == 1)
            {
                // With count 1 exactly one of the two sources applies, so the null request and a
                // single name are mutually exclusive here.
                if(filter.getContextIsNull())
                {
                    sql.append(" CONTEXT is null ");
                }
                else if(contextNames != null && contextNames.length>0)
                {
                    // Lowercasing both the column and the bound value makes the name match
                    // case-insensitive.
                    sql.append(" lower(CONTEXT) = ?");
                    params.add(contextNames[0].toLowerCase());
                    paramTypes.add(Types.VARCHAR);
                    
                }
            }
            else
            {
                // Two or more alternatives are joined with or; names {"A","B"} plus a null request
                // give " (CONTEXT is null or lower(CONTEXT) = ? or lower(CONTEXT) = ?)" with
                // values "a" and "b".
                StringBuilder buf = new StringBuilder();
                boolean haveOneClause = false;
                if(filter.getContextIsNull()) {
                    buf.append("CONTEXT is null ");
                    haveOneClause = true;
                }
    
                if(contextNames != null && contextNames.length>0) {
                    if(haveOneClause) {
                        // there is already a clause
                        buf.append("or ");
                    }
                    buf.append("lower(CONTEXT) = ?");
                    params.add(contextNames[0].toLowerCase());
                    paramTypes.add(Types.VARCHAR);
                    
    	            for (int i = 1; i < contextNames.length; i++)
    	            {
    	            	buf.append(" or lower(CONTEXT) = ?");
    	                params.add(contextNames[i].toLowerCase());
    	                paramTypes.add(Types.VARCHAR);
    	            }
                
                }
                
                if(buf.length() > 0)
                {
        	        // Parentheses keep the or group from binding with the surrounding and
        	        // predicates.
        	        sql.append(" (");
        	        sql.append(buf.toString());
        	        sql.append(")");
                }
            }
        }
        
        // include and exclude phrases
        String phrase = filter.getMessageIncludePhrase();
        if(!StringUtils.isEmpty(phrase))
        {
            if(!whereReady) {
                sql.append(" where");
                whereReady = true;
            }
            else {
                sql.append(" and");
            }
            // case insensitive
            sql.append(" lower(MESSAGE) like ?");
	        // The phrase is wrapped in % so it matches anywhere in the message; any % or _ inside
	        // the phrase still act as wildcards.
	        params.add("%"+phrase.toLowerCase()+"%");
	        paramTypes.add(Types.VARCHAR);
        }
        
        phrase = filter.getMessageExcludePhrase();
        if(!StringUtils.isEmpty(phrase))
        {
            if(!whereReady) {
                // As the last predicate, the exclude phrase needs no further update of whereReady.
                sql.append(" where");
            }
            else {
                sql.append(" and");
            }
            // case insensitive
            sql.append(" lower(MESSAGE) not like ?");
	        params.add("%"+phrase.toLowerCase()+"%");
	        paramTypes.add(Types.VARCHAR);
        }
        
        // order by
        sql.append(" order by LOG_DATE desc, abs(ID) desc");
        // row limit - when ordered descending  
        String filteredSQL = getSqlTranslator().
                                     createTopNFilterQuery(sql.toString(), 
                                                           filter.getMaximumNumberOfRecords());
        // generate parameters
        int count = params.size();
        // The lists are copied into plain arrays because the JDBC template takes Object[] and
        // int[].
        Object[] paramValues = new Object[count];
        int[] paramTypeValues = new int[count];
        
        for(int i=0;i<count;i++)
        {
            paramValues[i] = params.get(i);
            paramTypeValues[i] = paramTypes.get(i).intValue();
        }
        
        pair[0] = filteredSQL;
        pair[1] = paramValues;
        pair[2] = paramTypeValues;
        return pair;
    }

    private String getPriorityFilter(RepositoryLogLevelFilter filter)
    {
        String ret = null;
        
		// A null filter or ALL adds no priority predicate.
		if(filter != null && filter != RepositoryLogLevelFilter.ALL)
		{
		    RepositoryLogLevel[] levels = filter.getLevelsAtOrAboveMinimum();
		    // An empty level set also means no predicate, so the caller omits the clause entirely.
		    if(levels.length == 0) {
		        // no clause
		        return null;
		    }
		    
            StringBuilder buf = new StringBuilder();
            buf.append(" PRIORITY");
            
            if(levels.length == 1) {
			    // A single level yields " PRIORITY='X'"; several yield " PRIORITY IN ('X','Y')",
			    // each level written by its toString.
			    buf.append("='").append(levels[0].toString()).append("'");
            }
            else {
        	    buf.append(" IN ('").append(levels[0].toString()).append("'");

        	    for(int i=1;i<levels.length; i++)
        	    {
        		    buf.append(",'").append(levels[i].toString()).append("'");
        	    }
        	    buf.append(")");
            }
            ret = buf.toString();
		}
		return ret;
    }

}
