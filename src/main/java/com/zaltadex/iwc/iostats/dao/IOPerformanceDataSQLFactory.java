/*
 * Builds parameterized SQL text against the repository's per-database I/O tables for file-level
 * latency, throughput, score and wait reports, and returns it as SQLObject or SQLObjectList values
 * for a caller to run. Table names are formed by appending the monitored database id, and metric
 * columns come from the I/O process prefix plus a data type suffix. The inherited SQL translator
 * adapts dialect details such as top-N limits, date truncation, CASE and JOIN support. Multi-step
 * reports create temporary tables, fill them with ranked files and then query them, so each
 * returned list must run in the order listed. Placeholders are bound by index in the order they
 * appear in the text, including the two database-id placeholders added by the shared file
 * exclusion subquery.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.baselines.BaselineCalculation;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.sql.BaseDataSQLFactory;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.data.sql.SQLObjectList;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataRequest;
import com.zaltadex.iwc.iostats.domain.FileAggregationType;
import com.zaltadex.iwc.iostats.domain.IODataType;
import com.zaltadex.iwc.iostats.domain.IOPerformanceDataResolution;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Relies on BaseDataSQLFactory for temp table names, date filters, the translator and the
 * repository type. The class keeps no mutable state of its own, so each call builds fresh SQL and
 * fresh parameter lists.
 */
public class IOPerformanceDataSQLFactory extends BaseDataSQLFactory {   

    /**
     * Every I/O data table filtered here keys its sample time on this column, which is passed to
     * getDateFilter as the column to bound.
     */
    private static final String IO_TABLE_DATE_COLUMN = "D";  
    
    /**
     * Yields the ids of files to leave out of rankings: files excluded directly by type 'F' rows,
     * plus every file mapped to a drive that a type 'D' row excludes. ${dbId} is substituted as
     * text into the drive map table name, but both ? placeholders stay, and each caller must bind
     * the database id to both at the position where this text lands in its query.
     */
    private static final String FILE_EXCLUSION_SQL_TEMPLATE = 
        "select ID from CON_IO_EXCLUSIONS where DBID=? and TYPE='F' "    
        + "union select FILEID from CONF_DRIVE_MAP_${dbId} DM, CON_IO_EXCLUSIONS FE "
        + "where DM.DRIVEID=FE.ID and FE.TYPE='D' "
        + "and FE.DBID=?";
    
    /**
     * Returns the temp table setup followed by two steps: an insert that fills the temp table with
     * the top-ranked files and their summed scores, then a select that joins per-period scores to
     * those files. The select reads what the insert wrote, so the steps must run in the listed
     * order.
     */
    public SQLObjectList getLatencyScoreByFileSQL(TrendDataRequest request, IOProcess ioProcess) {       
        
        SQLObjectList sqlObjectList = new SQLObjectList();        
        Integer databaseId = NumberUtils.tryParseInt(request.getDatabaseId());
        String scoreColumnName = getDataColumnName(ioProcess, IODataType.SCORE);        
        String tempTableName1 = getTempTable1();    
        // Creating the temp table comes first in the list so that the ranking insert has a target.
        addTemporaryTableSqlToList(sqlObjectList, tempTableName1);
        Long lastDaySummarized = null;
        
        // Only day granularity mixes summarized day rows with hourly rows, so only it needs the
        // last summarized day; for every other granularity the value stays null.
        if(request.getGranularity() == TrendDataGranularity.DAY) {
            lastDaySummarized = getTrendReportingDao().getIOPerformanceLastDaySummarized(databaseId);
        }
              
        // Step 1 - rank the files        
        SQLObject latencyScoreRankingSQL = getLatencyScoreRankingSql(request, scoreColumnName, 
            tempTableName1, lastDaySummarized);
        sqlObjectList.addSqlObject(latencyScoreRankingSQL);
        
        // Step 2 - get data for each total time series
        SQLObject latencyScoreDataSQL = getLatencyScoreDataSql(request, scoreColumnName, 
            tempTableName1, lastDaySummarized);
        sqlObjectList.addSqlObject(latencyScoreDataSQL);
        
        return sqlObjectList; 
    }
    
    /**
     * Builds the per-period score series for the ranked files and picks the source by granularity.
     * Finer than a day reads that granularity's own table. Exactly a day combines the day table
     * with hourly rows that are not yet summarized. Coarser than a day reads the day table and
     * sums into truncated buckets. Rows come out ordered by period and then by rank descending,
     * with the file name as the series label.
     */
    private SQLObject getLatencyScoreDataSql(TrendDataRequest request, String scoreColumnName,
        String tempTableName, Long lastDaySummarized) {
        
        SQLTranslator sqlTranslator = getSqlTranslator();
        Integer databaseId = NumberUtils.tryParseInt(request.getDatabaseId());
        TrendDataGranularity trendDataGranularity = request.getGranularity();
        List<Long> timestampParams = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        
        // Intervals shorter than a day have their own table and need no aggregation, so each row
        // is one file at one sample time.
        if(trendDataGranularity.getIntervalInMillis() < TrendDataGranularity.DAY.getIntervalInMillis()) {
            
            String dataTableName = getDataTableName(request.getGranularity(), databaseId);
            
            sql.append("select DATA.D CATEGORYID,FILES.NAME SERIES,FILES.ID SERIESID,");
            sql.append("DATA.").append(scoreColumnName).append(" VALUE, ");
            // Carrying the rank as SQL_RANK lets rows within one period sort from the
            // highest-ranked file down.
            sql.append("FILES.VALUE SQL_RANK ");
            sql.append("from ").append(dataTableName).append(" DATA,").append(tempTableName).append(" FILES ");           
            sql.append("where FILES.ID=DATA.FILEID");
            sql.append(getDateFilter(request, "DATA", IO_TABLE_DATE_COLUMN, false, false));
            sql.append(" order by CATEGORYID,SQL_RANK desc");
            
            // The single date filter takes the start timestamp, then the end.
            timestampParams.add(request.getStartTime());
            timestampParams.add(request.getEndTime());
            
        } else if(trendDataGranularity == TrendDataGranularity.DAY) {
                        
            // Day rows come from the summarized day table, while hours after the last summarized
            // day are rolled up from the hourly table, so recent days still appear.
            String dataTableName = getDataTableName(TrendDataGranularity.DAY, databaseId);
            String dataTableNameOfHour = getDataTableName(TrendDataGranularity.HOUR, databaseId);
            // Truncating D to the start of the day gives both branches of the union a common
            // MIDNIGHT key, which the outer select uses as the category.
            String dateTruncation = sqlTranslator.getDateTruncationPhrase(
                "D.D", TrendDataGranularity.DAY.getTruncationType());            
            
            sql.append("select DATA.MIDNIGHT CATEGORYID,FILES.NAME SERIES,FILES.ID SERIESID,");
            sql.append("DATA.SCORE VALUE,FILES.VALUE SQL_RANK ");
            sql.append("from (");
            sql.append("select ").append(dateTruncation).append(" MIDNIGHT, D.FILEID, D.").append(scoreColumnName);
            sql.append(" SCORE");
            sql.append(" from ").append(dataTableName).append(" D,").append(tempTableName).append(" F ");           
            sql.append("where D.FILEID=F.ID");
            sql.append(this.getDateFilter(request, "D", IO_TABLE_DATE_COLUMN, false, false));
            sql.append(" union all ");
            // This second branch has no column aliases; in a union the first branch's names
            // MIDNIGHT, FILEID and SCORE apply to both.
            sql.append("select ").append(dateTruncation).append(",D.FILEID,sum(D.").append(scoreColumnName);
            sql.append(") from ").append(dataTableNameOfHour).append(" D,").append(tempTableName).append(" F ");
            sql.append("where D.FILEID=F.ID");
            sql.append(this.getDateFilter(request, "D", IO_TABLE_DATE_COLUMN, false, false));
            // This cutoff keeps hourly rows for days already present in the day table out of the
            // sum, so no day is counted twice.
            sql.append(" and D.D >= ? ");
            sql.append("group by ").append(dateTruncation).append(",D.FILEID");
            sql.append(") DATA, ").append(tempTableName).append(" FILES ");
            sql.append("where FILES.ID=DATA.FILEID order by CATEGORYID,SQL_RANK desc");
            
            // Five timestamps in placeholder order: start and end for the day-table filter, start
            // and end for the hourly filter, then the hourly cutoff.
            timestampParams.add(request.getStartTime());
            timestampParams.add(request.getEndTime());
            timestampParams.add(request.getStartTime());
            timestampParams.add(request.getEndTime());            
            // The cutoff is the day after the last summarized day. For a last summarized midnight
            // T, hourly rows from T + 86,400,000 ms onward are summed. With no summarized day the
            // cutoff is 0, so every hourly row in range qualifies.
            timestampParams.add((lastDaySummarized != null) ? lastDaySummarized + 86400000L : 0L);
        } else {
            
            // Granularities coarser than a day reuse the day table and sum each file's scores into
            // buckets truncated to the requested granularity.
            String dataTableName = getDataTableName(TrendDataGranularity.DAY, databaseId);
            String dateTruncation = sqlTranslator.getDateTruncationPhrase(
                "D.D", trendDataGranularity.getTruncationType());
            
            sql.append("select DATA.AGGDATE CATEGORYID,FILES.NAME SERIES,FILES.ID SERIESID,");
            sql.append("DATA.AGGSCORE VALUE, FILES.VALUE SQL_RANK");
            sql.append(" from (select ").append(dateTruncation).append(" AGGDATE,D.FILEID,");
            sql.append("sum(D.").append(scoreColumnName).append(") AGGSCORE");
            sql.append(" from ").append(dataTableName).append(" D, ").append(tempTableName).append(" F ");
            sql.append("where D.FILEID=F.ID");
            sql.append(this.getDateFilter(request, "D", IO_TABLE_DATE_COLUMN, false, false));
            sql.append("group by ").append(dateTruncation).append(",D.FILEID");
            sql.append(") DATA, ").append(tempTableName).append(" FILES ");
            sql.append("where FILES.ID=DATA.FILEID order by CATEGORYID,SQL_RANK desc");
            
            timestampParams.add(request.getStartTime());
            timestampParams.add(request.getEndTime());           
        }
        
        // The placeholder count equals the number of collected timestamps, two or five depending
        // on the branch, and the timestamps are bound in collection order.
        SQLObject dataSQL = new SQLObject(getRepositoryDatabaseType(), sql.toString(), 
            timestampParams.size());
        
        for(int i = 0; i < timestampParams.size(); i++) {
            dataSQL.addTimeStampParameter(i, timestampParams.get(i));
        }
        
        return dataSQL;
    }
    
    /**
     * Ranks files by summed score over the half-open range [startTime, endTime) from the detail
     * table, keeping only positive scores and files that are not excluded, and has the translator
     * limit the result to topN rows. Each row carries the file id, its name from the CONF table
     * and the summed SQL_RANK.
     */
    public SQLObject getTopFilesByScore(Integer databaseId, IOProcess ioProcess, long startTime, 
        long endTime, int topN) {
        
        String scoreColumnName = getDataColumnName(ioProcess, IODataType.SCORE);  
        
        // Substitution fills in the drive map table name for this database, and the template's two
        // placeholders remain for the database id.
        String fileExclusionSql = StrSubstitutor.replace(
                FILE_EXCLUSION_SQL_TEMPLATE, Map.of("dbId", databaseId));
        
        StringBuilder sql = new StringBuilder();        
        sql.append("select DATA.FILEID ID, FILES.NAME, sum(DATA.").append(scoreColumnName).append(") SQL_RANK");
        sql.append(" from CON_IO_DETAIL_").append(databaseId).append(" DATA, CONF_").append(databaseId).append(" FILES");
        sql.append(" where DATA.FILEID=FILES.ID and D>=? and D<?");
        // Only positive scores are summed, so a file whose scores are all zero never ranks.
        sql.append(" and DATA.").append(scoreColumnName).append(" > 0");
        sql.append(" and FILES.ID not in (").append(fileExclusionSql).append(")");
        sql.append(" group by DATA.FILEID,FILES.NAME order by SQL_RANK desc");
        
        String nRowSql = getSqlTranslator().createTopNFilterQuery(sql.toString(), topN);
        // Parameters follow placeholder order: the two date bounds first, then the two database
        // ids for the exclusion subquery, which comes after them in the text.
        SQLObject queryObject = new SQLObject(getRepositoryDatabaseType(), nRowSql, 4);        
        queryObject.addTimeStampParameter(0, startTime);
        queryObject.addTimeStampParameter(1, endTime);    
        queryObject.addIntegerParameter(2, databaseId);
        queryObject.addIntegerParameter(3, databaseId);
        return queryObject;        
    }

    /**
     * Builds an insert that stores the top N files for the request in the given temp table, each
     * with its name and summed positive score, for the data query to join. Excluded files never
     * enter the temp table.
     */
    private SQLObject getLatencyScoreRankingSql(TrendDataRequest request, String scoreColumnName,
        String tempTableName, Long lastDaySummarized) {
        
        Integer databaseId = NumberUtils.tryParseInt(request.getDatabaseId());
        TrendDataGranularity trendDataGranularity = request.getGranularity();
        
        String fileExclusionSql = StrSubstitutor.replace(
                FILE_EXCLUSION_SQL_TEMPLATE, Map.of("dbId", databaseId));        
        
        StringBuilder rankingSQLBuilder = new StringBuilder();        
        ParameterBuilder parameterBuilder = new ParameterBuilder();
        String topFileSQL;
        
        if(trendDataGranularity == TrendDataGranularity.DAY) {
            
            String dataTableName = getDataTableName(TrendDataGranularity.DAY, databaseId);
            String dataTableNameOfHour = getDataTableName(TrendDataGranularity.HOUR, databaseId);
            
            // When a summarized day exists and is not before the start, ranking unions the day
            // table with hourly rows after that day. Otherwise ranking reads only the hourly
            // table. For example, a range that begins after the last summarized day is ranked
            // entirely from hourly rows.
            if(lastDaySummarized != null && lastDaySummarized >= request.getStartTime()) {
                
                rankingSQLBuilder.append("select FILEID,sum(SCORE) SQL_RANK from (");
                rankingSQLBuilder.append("select FILEID,").append(scoreColumnName).append(" SCORE");
                rankingSQLBuilder.append(" from ").append(dataTableName);
                // Each date filter uses one start and one end timestamp, which are bound below in
                // the same order.
                rankingSQLBuilder.append(getDateFilter(request, null, IO_TABLE_DATE_COLUMN, false, true));                
                rankingSQLBuilder.append(" and ").append(scoreColumnName).append(" > 0");
                
                rankingSQLBuilder.append(" union all ");
                rankingSQLBuilder.append("select FILEID,").append(scoreColumnName).append(" SCORE");
                rankingSQLBuilder.append(" from ").append(dataTableNameOfHour);
                rankingSQLBuilder.append(getDateFilter(request, null, IO_TABLE_DATE_COLUMN, false, true));
                rankingSQLBuilder.append(" and D >= ?");
                rankingSQLBuilder.append(" and ").append(scoreColumnName).append(" > 0");
                rankingSQLBuilder.append(") ALLDATA");                
                
                // The exclusion filter is applied once to the union result rather than in each
                // branch, so its two database-id placeholders come after all five timestamps.
                rankingSQLBuilder.append(" where FILEID not in (").append(fileExclusionSql).append(")");
                rankingSQLBuilder.append(" group by FILEID order by SQL_RANK desc");
                
                parameterBuilder.addTimeStampParameter(request.getStartTime());
                parameterBuilder.addTimeStampParameter(request.getEndTime());
                parameterBuilder.addTimeStampParameter(request.getStartTime());
                parameterBuilder.addTimeStampParameter(request.getEndTime());
                // The enclosing condition ensures lastDaySummarized is non-null here. Adding one
                // day starts the hourly rows after the last summarized day, the same cutoff the
                // data query uses.
                parameterBuilder.addTimeStampParameter(lastDaySummarized
                    + 86400000L);                
                parameterBuilder.addNumberParameter(databaseId);
                parameterBuilder.addNumberParameter(databaseId);
            } else {
                
                // No summarized day overlaps the range, so summing hourly rows alone ranks the
                // files.
                rankingSQLBuilder.append("select FILEID,sum(").append(scoreColumnName).append(") SQL_RANK ");
                rankingSQLBuilder.append("from ").append(dataTableNameOfHour);
                rankingSQLBuilder.append(getDateFilter(request, null, IO_TABLE_DATE_COLUMN, false, true));
                rankingSQLBuilder.append(" and ").append(scoreColumnName).append(" > 0");
                rankingSQLBuilder.append(" and FILEID not in (").append(fileExclusionSql).append(")");
                rankingSQLBuilder.append(" group by FILEID order by SQL_RANK desc");

                parameterBuilder.addTimeStampParameter(request.getStartTime());
                parameterBuilder.addTimeStampParameter(request.getEndTime());                
                parameterBuilder.addNumberParameter(databaseId);
                parameterBuilder.addNumberParameter(databaseId);                
            }
            
            // The translator wraps the ranking query to keep only request.getTopN() rows, using
            // the dialect's top-N form.
            topFileSQL = getSqlTranslator().createTopNFilterQuery(
                rankingSQLBuilder.toString(), request.getTopN());
            
        } else {
            String dataTableName;
            
            // Finer granularities rank from their own table; day-or-coarser ones rank from the day
            // table, which is also what the data query reads for them.
            if(trendDataGranularity.getIntervalInMillis() < TrendDataGranularity.DAY.getIntervalInMillis()) {
                dataTableName = getDataTableName(trendDataGranularity, databaseId);
            } else {
                dataTableName = getDataTableName(TrendDataGranularity.DAY, databaseId);
            }
            
            rankingSQLBuilder.append("select FILEID,sum(").append(scoreColumnName).append(") SQL_RANK ");
            rankingSQLBuilder.append("from ").append(dataTableName);
            rankingSQLBuilder.append(getDateFilter(request, null, IO_TABLE_DATE_COLUMN, false, true));
            rankingSQLBuilder.append(" and ").append(scoreColumnName).append(" > 0");
            rankingSQLBuilder.append(" and FILEID not in (").append(fileExclusionSql).append(")");
            rankingSQLBuilder.append(" group by FILEID order by SQL_RANK desc");
            
            topFileSQL = getSqlTranslator().createTopNFilterQuery(rankingSQLBuilder.toString(),
                request.getTopN());
            
            parameterBuilder.addTimeStampParameter(request.getStartTime());
            parameterBuilder.addTimeStampParameter(request.getEndTime());            
            parameterBuilder.addNumberParameter(databaseId);
            parameterBuilder.addNumberParameter(databaseId);
        }

        // The insert joins the top-N result to the CONF table for file names, so only files with a
        // CONF row are inserted, and a null name is stored as the text 'NULL'.
        StringBuilder insertSQLBuilder = new StringBuilder();
        insertSQLBuilder.append("insert into ").append(tempTableName).append("(ID,NAME,VALUE) ");
        insertSQLBuilder.append("select TOPN.FILEID,COALESCE(F.NAME, "); 
        insertSQLBuilder.append(getUnicodeAwareNull()).append("),TOPN.SQL_RANK ");
        insertSQLBuilder.append("from CONF_").append(databaseId).append(" F,(").append(topFileSQL);
        insertSQLBuilder.append(") TOPN where F.ID=TOPN.FILEID");

        // ParameterBuilder keeps values in the order they were added, which matches placeholder
        // order in the final text, and each pair carries its own JDBC type.
        List<Pair<Object, Integer>> parameterList = parameterBuilder.getParams();
        SQLObject insertIntoTempTableSQL = new SQLObject(getRepositoryDatabaseType(), 
            insertSQLBuilder.toString(), parameterList.size());
        
        int index = 0;
        
        for(Pair<Object, Integer> parameter : parameterList) {
            insertIntoTempTableSQL.addParameter(index++, parameter);
        }
        
        return insertIntoTempTableSQL;
    }
    
    /**
     * Returns the string literal 'NULL' used as a placeholder file name, with the N prefix for a
     * national character literal when the server uses double-byte characters.
     */
    private String getUnicodeAwareNull() {
        
        if(ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return "N'NULL'";
        } else {
            return "'NULL'";
        }        
    }
    
    /**
     * Averages the chosen process's throughput across all non-excluded files on one drive at each
     * sample time in [start, end), giving one row per D in time order.
     */
    public SQLObject getAverageThroughputAcrossFilesSql(IOFileDetailDataRequest dataRequest,
        Long driveId) {
        
        Integer databaseId = dataRequest.getDatabaseId();
        
        String fileExclusionSql = StrSubstitutor.replace(
                FILE_EXCLUSION_SQL_TEMPLATE, Map.of("dbId", databaseId));
        
        StringBuilder sql = new StringBuilder();        
        sql.append("select D, avg(");
        sql.append(getDataColumnName(dataRequest.getIoProcess(), IODataType.THROUGHPUT)).append(") VALUE");
        sql.append(" from CON_IO_DETAIL_").append(databaseId).append(" DATA,");
        sql.append(" CONF_DRIVE_MAP_").append(databaseId).append(" FILES");
        sql.append(" where DATA.FILEID=FILES.FILEID and FILES.DRIVEID=?");
        sql.append(" and FILES.FILEID not in (").append(fileExclusionSql).append(")");
        sql.append(" and D>=? and D <?");
        sql.append(" group by D order by D");
        
        // Parameters follow placeholder order: the drive id, the two exclusion database ids, then
        // start and end.
        SQLObject queryObject = new SQLObject(getRepositoryDatabaseType(), sql.toString(), 5);
        queryObject.addLongParameter(0, driveId);
        queryObject.addIntegerParameter(1, databaseId);
        queryObject.addIntegerParameter(2, databaseId);
        queryObject.addTimeStampParameter(3, dataRequest.getStartTime());
        queryObject.addTimeStampParameter(4, dataRequest.getEndTime());
        return queryObject;
    }
    
    /**
     * Selects one file's time series from the table for the request's resolution, with one column
     * per requested data type named VALUE1, VALUE2 and so on in argument order. With no data types
     * the query returns only D.
     */
    public SQLObject getFileDataByTimeSql(IOFileDetailDataRequest dataRequest, IODataType... ioDataTypes) {
        
        StringBuilder sql = new StringBuilder();
        sql.append("select D");
        int dataIndex = 1;
        
        for(IODataType ioDataType : ioDataTypes) {
            String columnName = getDataColumnName(dataRequest.getIoProcess(), ioDataType);
            sql.append(", ").append(columnName).append(" VALUE").append(dataIndex++);
        }
        
        sql.append(" from ").append(getDataTableName(dataRequest));
        sql.append(" where D >= ? and D < ?");
        sql.append(" and FILEID=?");
        sql.append(" order by D");
        
        // There are always three placeholders, however many data types were requested, because
        // only the date range and the file id are bound.
        SQLObject queryObject = new SQLObject(getRepositoryDatabaseType(), sql.toString(), 3);
        queryObject.addTimeStampParameter(0, dataRequest.getStartTime());        
        queryObject.addTimeStampParameter(1, dataRequest.getEndTime());
        queryObject.addLongParameter(2, dataRequest.getFileId());
        return queryObject; 
    }
    
    /**
     * @return a SQLObject that retrieves the top files (in rank order) on the database.
     * In addition, each row will have additional context data to indicate whether or not  
     * the file appears on the same drive as the file currently being viewed (ONDRIVE). 
     */
    public SQLObject getTopFilesSql(IOFileDetailDataRequest dataRequest) {   
        
        SQLTranslator sqlTranslator = getSqlTranslator();
        String ioDataTableName = getDataTableName(dataRequest);
        // The ranking column is the data type chosen by the request's top-file calculation.
        String columnName = getDataColumnName(dataRequest.getIoProcess(), 
            dataRequest.getTopFileCalculation().getDataTypeUsed());
        
        String fileExclusionSql = StrSubstitutor.replace(FILE_EXCLUSION_SQL_TEMPLATE, 
                Map.of("dbId", dataRequest.getDatabaseId()));
        
        String driveMapTableName = "CONF_DRIVE_MAP_" + dataRequest.getDatabaseId();
        StringBuilder sql = new StringBuilder();        
        sql.append("select FILEDATA.FILEID, ");
        
        // Dialects without CASE use DECODE; both forms map a missing drive match to 0 and a match
        // to 1.
        if(sqlTranslator.supportsCaseStatement()) {
            sql.append("case when FILESONDRIVE.FILEID is null then 0 else 1 end ONDRIVE, ");
        } else {
            sql.append("decode(FILESONDRIVE.FILEID,null,0,1) ONDRIVE, ");
        }   
        
        sql.append("FILEDATA.SQL_RANK ");
        sql.append(" from (select FILEID,sum(").append(columnName).append(") SQL_RANK");
        sql.append(" from ").append(ioDataTableName).append(" where D >= ? and D < ?");
        sql.append(" and FILEID not in (").append(fileExclusionSql).append(")");
        sql.append(" group by FILEID) FILEDATA");
        
        // The outer join keeps files that are not on the viewed file's drive. Without JOIN
        // support, the (+) marker below gives the same outer join.
        if(sqlTranslator.supportsJoinKeyword()) {
            sql.append(" left outer join ");
        } else {
            sql.append(",");
        }
        
        // The inner lookup finds the viewed file's drive, and the subquery lists every file mapped
        // to that drive. If the viewed file has no drive map row, no file matches and ONDRIVE is 0
        // for every row.
        sql.append("(select FILEID from ").append(driveMapTableName);
        sql.append(" where DRIVEID = (select DRIVEID from ").append(driveMapTableName).append(" where FILEID=?))");
        sql.append(" FILESONDRIVE");
        
        if(sqlTranslator.supportsJoinKeyword()) {
            sql.append(" on FILEDATA.FILEID=FILESONDRIVE.FILEID ");
        } else {
            sql.append(" where FILEDATA.FILEID=FILESONDRIVE.FILEID(+)");
        }
        
        sql.append(" order by SQL_RANK desc");
        
        // Placeholder order: range start and end, the two exclusion database ids, then the viewed
        // file id for the drive lookup.
        SQLObject queryObject = new SQLObject(getRepositoryDatabaseType(), sql.toString(), 5);        
        queryObject.addTimeStampParameter(0, dataRequest.getStartTime());    
        queryObject.addTimeStampParameter(1, dataRequest.getEndTime());
        queryObject.addIntegerParameter(2, dataRequest.getDatabaseId());
        queryObject.addIntegerParameter(3, dataRequest.getDatabaseId());
        queryObject.addLongParameter(4, dataRequest.getFileId());
        return queryObject; 
    } 
    
    /**
     * Produces one insert per file in the collection, so an empty collection adds no statements
     * and leaves the temp table empty. VALUE flags the context file with 1, and VALUE2 and VALUE3
     * hold the drive and instance ranks, with null stored as 0. The comparison queries treat a
     * value above 0 as ranked in that scope.
     */
    private List<SQLObject> getTopFilesInsertIntoTempTableSql(IOFileDetailDataRequest dataRequest,
        TopFileCollection baselineTopFiles, String tempTableName) {
        
        List<SQLObject> queryList = new ArrayList<>();
        String sql = "insert into " + tempTableName + " (ID,VALUE,VALUE2,VALUE3) values (?,?,?,?)";
        
        for(TopFile topFile : baselineTopFiles.getFileMap().values()) {
            SQLObject insertSQLObject = new SQLObject(getRepositoryDatabaseType(), sql, 4);
            insertSQLObject.addLongParameter(0, topFile.getId());
            insertSQLObject.addIntegerParameter(1, topFile.isContextFile() ? 1 : 0);
            insertSQLObject.addIntegerParameter(2, 
                topFile.getDriveRank() != null ? topFile.getDriveRank().intValue() : 0);
            insertSQLObject.addIntegerParameter(3, 
                topFile.getInstanceRank() != null ? topFile.getInstanceRank().intValue() : 0);
            queryList.add(insertSQLObject);
        }
          
        return queryList;      
    }
    
    public SQLObjectList getLatencyComparisonWithTopFileAverages 
        (IOFileDetailDataRequest dataRequest, TopFileCollection baselineTopFiles) {
        
        SQLObjectList queryList = new SQLObjectList();
        
        // The first table holds the file list with its ranks; the second holds per-file latency
        // samples keyed by ID and DATEHOUR.
        String[] tempTables = getTempTable1And2();
        String baselineTempTable = tempTables[0];
        String baselineDetailTempTable = tempTables[1];
        addTemporaryTableSqlToList(queryList, baselineTempTable);
        addTemporaryTableSqlToList(queryList, baselineDetailTempTable);
                
        queryList.addAllSqlObjects(getTopFilesInsertIntoTempTableSql(dataRequest, 
            baselineTopFiles, baselineTempTable));
        
        String columnName = getDataColumnName(dataRequest.getIoProcess(), IODataType.LATENCY);
        StringBuilder baselineDetailSql = new StringBuilder();
        baselineDetailSql.append("insert into ").append(baselineDetailTempTable).append(" (ID,DATEHOUR,VALUE)");   
        baselineDetailSql.append(" select DATA.FILEID,DATA.D,DATA.").append(columnName);
        baselineDetailSql.append(" from CON_IO_DETAIL_").append(dataRequest.getDatabase().getId());
        baselineDetailSql.append(" DATA, ").append(baselineTempTable);
        baselineDetailSql.append(" FILES where DATA.FILEID=FILES.ID and DATA.D>=? and DATA.D<?");
        
        SQLObject baselineDetailSQLObject = new SQLObject(
            getRepositoryDatabaseType(), baselineDetailSql.toString(), 2);
        baselineDetailSQLObject.addTimeStampParameter(0, dataRequest.getStartTime());
        baselineDetailSQLObject.addTimeStampParameter(1, dataRequest.getEndTime());
        queryList.addSqlObject(baselineDetailSQLObject);
 
        StringBuilder latencyComparisonSQL = new StringBuilder();
        // The viewed file's own series is read from the detail table, so it appears only if that
        // file is in the collection and its samples were copied in.
        latencyComparisonSQL.append("select 'F' CATEGORY, DATEHOUR, VALUE");  
        latencyComparisonSQL.append(" from ").append(baselineDetailTempTable).append(" where ID=?");
        
        // Get averages of the top files on the same drive
        latencyComparisonSQL.append(" union all ");
        latencyComparisonSQL.append("select 'D' CATEGORY, DATA2.DATEHOUR, AVG(DATA2.VALUE)");  
        latencyComparisonSQL.append(" from ").append(baselineTempTable).append(" DATA1,");
        latencyComparisonSQL.append(baselineDetailTempTable).append(" DATA2 where");
        // Files with a drive rank above 0 are averaged per hour; unranked files, stored with 0,
        // drop out.
        latencyComparisonSQL.append(" DATA1.ID=DATA2.ID and DATA1.VALUE2>0 group by DATA2.DATEHOUR");
        
        // Get averages of the top files on the instance
        latencyComparisonSQL.append(" union all ");
        latencyComparisonSQL.append("select 'I' CATEGORY, DATA2.DATEHOUR, AVG(DATA2.VALUE)");  
        latencyComparisonSQL.append(" from ").append(baselineTempTable).append(" DATA1,");
        latencyComparisonSQL.append(baselineDetailTempTable).append(" DATA2 where");
        latencyComparisonSQL.append(" DATA1.ID=DATA2.ID and DATA1.VALUE3>0 group by DATA2.DATEHOUR");

        latencyComparisonSQL.append(" order by CATEGORY,DATEHOUR");  
        
        SQLObject baselineSQLObject = new SQLObject(
            getRepositoryDatabaseType(), latencyComparisonSQL.toString(), 1);
        baselineSQLObject.addLongParameter(0, dataRequest.getFileId());
        queryList.addSqlObject(baselineSQLObject);        
        return queryList;
    }
    
    /**
     * Returns every raw latency sample for the context file and for the files ranked in the chosen
     * scope, instead of averages. RANK1 is the context flag and RANK2 is the rank in that scope.
     */
    public SQLObjectList getLatencyComparisonWithTopFiles(IOFileDetailDataRequest dataRequest,
        TopFileCollection baselineTopFiles, FileAggregationType aggregationType) {
        
        SQLObjectList queryList = new SQLObjectList();
        
        String baselineTempTable = getTempTable1();
        addTemporaryTableSqlToList(queryList, baselineTempTable);
                
        queryList.addAllSqlObjects(getTopFilesInsertIntoTempTableSql(dataRequest, 
            baselineTopFiles, baselineTempTable));
        
        String columnName = getDataColumnName(dataRequest.getIoProcess(), IODataType.LATENCY);
        // ON_DRIVE ranks by the drive rank in VALUE2; any other aggregation type uses the instance
        // rank in VALUE3.
        String baselineColumn = (aggregationType == FileAggregationType.ON_DRIVE) ? "VALUE2" : "VALUE3";
        StringBuilder latencyComparisonSQL = new StringBuilder();
        latencyComparisonSQL.append("select FILES.ID FILEID, DATA.D, DATA.").append(columnName);  
        latencyComparisonSQL.append(" VALUE, FILES.VALUE RANK1, FILES.").append(baselineColumn).append(" RANK2");
        latencyComparisonSQL.append(" from CON_IO_DETAIL_").append(dataRequest.getDatabase().getId());
        latencyComparisonSQL.append(" DATA,").append(baselineTempTable).append(" FILES");
        latencyComparisonSQL.append(" where DATA.FILEID=FILES.ID and DATA.D>=? and DATA.D<?");
        // A file is kept when it is the context file or is ranked in the chosen scope, so files
        // stored with 0 in that column are dropped.
        latencyComparisonSQL.append(" and (FILES.VALUE=1 or FILES.").append(baselineColumn).append(">0)");
        // Sorting RANK1 descending puts the context file's rows first, followed by ranked files in
        // ascending rank, each file's samples in time order; the file id separates files with
        // equal ranks.
        latencyComparisonSQL.append(" order by RANK1 desc, RANK2, FILEID, D");  
        
        SQLObject baselineSQLObject = new SQLObject(
            getRepositoryDatabaseType(), latencyComparisonSQL.toString(), 2);
        baselineSQLObject.addTimeStampParameter(0, dataRequest.getStartTime());
        baselineSQLObject.addTimeStampParameter(1, dataRequest.getEndTime());
        queryList.addSqlObject(baselineSQLObject);
        return queryList;
    }
    
    /**
     * Collects the latency of the top files at the same hour of day over a look-back window that
     * ends at the start of the viewed day, for a typical-hour baseline. The window can be narrowed
     * to weekdays or to the same weekday, using the hourly table's HOUR_OF_DAY and DAY_OF_WEEK
     * columns.
     */
    public SQLObjectList getTypicalHourDataSetSql(IOFileDetailDataRequest dataRequest, 
        TopFileCollection baselineTopFiles) {
        
        SQLObjectList objectList = new SQLObjectList();
        TypicalHourDateProperties baselineDateProperties = 
            new TypicalHourDateProperties(dataRequest);
        String typicalHourTempTable = getTempTable1();
        addTemporaryTableSqlToList(objectList, typicalHourTempTable);
                
        objectList.addAllSqlObjects(getTopFilesInsertIntoTempTableSql(dataRequest, 
            baselineTopFiles, typicalHourTempTable));
        
        String databaseId = dataRequest.getDatabase().getId().toString();
        String latencyDataColumn = getDataColumnName(dataRequest.getIoProcess(), IODataType.LATENCY);
        // The base count covers start, end and hour. The same-weekday filter adds a fourth
        // placeholder, and the binding below must follow the same condition.
        int parameterCount = 3;
        StringBuilder typicalHourSql = new StringBuilder();        
        typicalHourSql.append(" select FILEID,").append(latencyDataColumn).append(" VALUE");
        typicalHourSql.append(" from CON_IO_HOUR_").append(databaseId).append(" IODATA, ");
        typicalHourSql.append(typicalHourTempTable).append(" FILES");              
        typicalHourSql.append(" where IODATA.FILEID=FILES.ID");
        typicalHourSql.append(" and D>=? and D<? and HOUR_OF_DAY=?");
        
        if(baselineDateProperties.getIncludeDayOfWeek()) {
            typicalHourSql.append(" and DAY_OF_WEEK=?");
            parameterCount++;
        } else if(baselineDateProperties.getWeekdayOnly()) {
            // Weekday-only mode filters with a constant in the SQL, so it adds no parameter.
            typicalHourSql.append(" and DAY_OF_WEEK<6");
        }
               
        SQLObject latencyDataSQLObject = new SQLObject(
            getRepositoryDatabaseType(), typicalHourSql.toString(), parameterCount);
        
        latencyDataSQLObject.addTimeStampParameter(0, baselineDateProperties.getStartTime());
        latencyDataSQLObject.addTimeStampParameter(1, baselineDateProperties.getEndTime());
        latencyDataSQLObject.addIntegerParameter(2, baselineDateProperties.getHourNumber());
        
        if(baselineDateProperties.getIncludeDayOfWeek()) {
            // dayOfWeek is the java.time ISO number, 1 for Monday through 7 for Sunday.
            latencyDataSQLObject.addIntegerParameter(3, baselineDateProperties.getDayOfWeek());
        }
        
        objectList.addSqlObject(latencyDataSQLObject);
        
        return objectList;
    }
         
    /**
     * Sums the recorded wait for one file in [startTime, endTime), grouped by SQL hash, SQL name,
     * program, machine and database user, plus the SQL id when the database is set to display it.
     * The summed QP column is divided by 100.0 to give WAITTIME.
     */
    public SQLObject getFileDetailTabDataSql(MonitoredDatabase database, 
        Long fileId, long startTime, long endTime) {
            
        boolean useSqlIds = database.getDisplaySqlId();
        String databaseId = database.getId().toString();        
        StringBuilder sql = new StringBuilder();
        
        sql.append("select DATA.IZHO SQLHASH,");
            
        if(useSqlIds) {
            sql.append(" SQLID.SQLID SQLID,");
        }
            
        sql.append(" SQLNAME.NAME SQLNAME, P.NAME PROGNAME, M.NAME MACHNAME, D.NAME DBUSERNAME, sum(QP)/100.0 WAITTIME");
        sql.append(" from CONSW_").append(databaseId).append(" DATA");        
        
        // Dialects with JOIN use explicit inner and outer joins; others use a comma list with (+)
        // outer-join markers. In both forms the SQL id and SQL name lookups stay optional.
        if(getSqlTranslator().supportsJoinKeyword()) {
            sql.append(" inner join CONPR_").append(databaseId).append(" P on DATA.UDPW=P.ID");
            sql.append(" inner join CONM_").append(databaseId).append(" M on DATA.PWMY=M.ID");
            sql.append(" inner join CONO_").append(databaseId).append(" D on DATA.IXOY=D.ID");
                                           
            if(useSqlIds) {
                sql.append(" left outer join CON_ORASQLID_").append(databaseId).append(" SQLID on DATA.IZHO=SQLID.HASH");
            }
                
            // Both branches end with an open where or and, so the shared date and file conditions
            // can follow either one.
            sql.append(" left outer join CON_SQL_NAME SQLNAME on DATA.IZHO=SQLNAME.HASH where");
        } else {
            sql.append(", CONPR_").append(databaseId).append(" P");
            sql.append(", CONM_").append(databaseId).append(" M");
            sql.append(", CONO_").append(databaseId).append(" D");
                                           
            if(useSqlIds) {
                sql.append(", CON_ORASQLID_").append(databaseId).append(" SQLID");
            }
                
            sql.append(", CON_SQL_NAME SQLNAME");
            sql.append(" where DATA.UDPW=P.ID and DATA.PWMY=M.ID and DATA.IXOY=D.ID");                
            
            if(useSqlIds) {
                sql.append(" and DATA.IZHO=SQLID.HASH(+)");
            }                
                
            sql.append(" and DATA.IZHO=SQLNAME.HASH(+) and");
        }         
        
        sql.append(" DATA.D>=? and DATA.D<? and DATA.CTFL=?");
        sql.append(" group by DATA.IZHO,");
            
        // Every non-aggregated select column must appear in the group by, so the SQL id column is
        // added here under the same flag as in the select.
        if(useSqlIds) {
            sql.append(" SQLID.SQLID,");
        }
            
        sql.append(" SQLNAME.NAME, P.NAME, M.NAME, D.NAME");
        
        // There are three placeholders in either dialect: start, end, and the file id matched
        // against CTFL.
        SQLObject queryObject = new SQLObject(getRepositoryDatabaseType(), sql.toString(), 3);
        queryObject.addTimeStampParameter(0, startTime);
        queryObject.addTimeStampParameter(1, endTime);
        queryObject.addLongParameter(2, fileId);
        return queryObject; 
    }
       
    /**
     * A column name is the process prefix followed by the data type suffix, and every query here
     * gets its metric columns this way.
     */
    private String getDataColumnName(IOProcess ioProcess, IODataType ioDataType) {
        return ioProcess.getDataColumnPrefix() + ioDataType.getDataColumnSuffix();
    }    
    
    /**
     * Uses the request's own resolution to choose the table, unlike the overload that maps from a
     * trend granularity.
     */
    private String getDataTableName(IOFileDetailDataRequest dataRequest) {        
        Integer databaseId = dataRequest.getDatabase().getId();
        return dataRequest.getDataResolution().getDataTableName(databaseId);
    }    
    
    /**
     * Maps a trend granularity to its I/O data resolution, which supplies the per-database table
     * name.
     */
    private String getDataTableName(TrendDataGranularity trendDataGranularity, Integer databaseId) {        
        IOPerformanceDataResolution dataResolution = 
            IOPerformanceDataResolution.fromGranularity(trendDataGranularity);
        return dataResolution.getDataTableName(databaseId);
    }   
    
    /**
     * Derives the look-back window and filters for the typical-hour query from the request's start
     * time and baseline calculation. For example, a start during an hour on a Wednesday, with
     * SAME_DAY_OF_WEEK and a 7-day frame, gives hourNumber from that rounded hour, dayOfWeek 3, an
     * end at Wednesday's midnight and a start at the previous Wednesday's midnight.
     */
    private class TypicalHourDateProperties {
        
        private long startTime;
        private long endTime;
        private int hourNumber;
        /**
         * -1 means no weekday filter, because getIncludeDayOfWeek tests for a positive value.
         */
        private int dayOfWeek = -1;
        private boolean weekdayOnly = false;
        
        TypicalHourDateProperties(IOFileDetailDataRequest dataRequest) {
                        
            ZonedDateTime startTimeDate = DateTimeUtils.roundToHour(dataRequest.getStartTime());
            // The window ends at the start of the viewed day, so that day's own hours are never
            // part of the baseline.
            ZonedDateTime endTimeDate = DateTimeUtils.roundToBeginningOfDay(dataRequest.getStartTime());
            endTime = endTimeDate.toInstant().toEpochMilli();
            hourNumber = startTimeDate.getHour();            
            BaselineCalculation calculationType = dataRequest.getTypicalHourCalculation();
            // If the calculation type matches none of the three cases, the begin stays equal to
            // the end, and the half-open range selects no rows.
            ZonedDateTime beginDateTime = endTimeDate;
            
            if(calculationType == BaselineCalculation.WEEK_DAYS_ONLY) {
                weekdayOnly = true;
                // Counts back the given number of weekdays, and the query also filters out weekend
                // rows.
                beginDateTime = DateTimeUtils.weekdaysBefore(
                    endTimeDate, dataRequest.getTypicalHourTimeFrameInDays());
            } else if(calculationType == BaselineCalculation.SAME_DAY_OF_WEEK) {
                dayOfWeek = startTimeDate.getDayOfWeek().getValue();
                beginDateTime = endTimeDate.minusDays(dataRequest.getTypicalHourTimeFrameInDays());
            } else if(calculationType == BaselineCalculation.ALL_DAYS) {
                beginDateTime = endTimeDate.minusDays(dataRequest.getTypicalHourTimeFrameInDays());
            }
            
            startTime = beginDateTime.toInstant().toEpochMilli();
        }

        long getStartTime() {
            return startTime;
        }
        
        long getEndTime() {
            return endTime;
        }
        
        int getHourNumber() {
            return hourNumber;
        }
        
        int getDayOfWeek() {
            return dayOfWeek;
        }
        
        boolean getIncludeDayOfWeek() {
            return dayOfWeek > 0;
        }
        
        boolean getWeekdayOnly() {
            return weekdayOnly;
        }
    }         
    
    /**
     * Collects parameters as value and java.sql.Types pairs in insertion order, for queries whose
     * placeholder count depends on which branch ran.
     */
    private class ParameterBuilder {
        
        private List<Pair<Object, Integer>> params;
        
        public ParameterBuilder() {
            params = new ArrayList<>();
        }        

        public void addStringParameter(String value) {
            params.add(new ImmutablePair<Object, Integer>(value, Types.VARCHAR));
        }
        
        public void addNumberParameter(Number value) {
            params.add(new ImmutablePair<Object, Integer>(value, Types.NUMERIC));
        }
        
        /**
         * Wraps the epoch milliseconds in a GregorianCalendar in the default time zone and locale,
         * tagged as TIMESTAMP.
         */
        public void addTimeStampParameter(long timestamp) {
            Calendar calendarDate = new GregorianCalendar();
            calendarDate.setTimeInMillis(timestamp);
            params.add(new ImmutablePair<Object, Integer>(calendarDate,Types.TIMESTAMP));
        }
        
        /**
         * Returns the live list rather than a copy, and callers read it after all parameters have
         * been added.
         */
        public List<Pair<Object, Integer>> getParams() {
            return this.params;
        } 
     }       
}
