/*
 * Reads monitoring time slices for one database from its own repository table, CONTT_ followed by
 * the database id, where each row holds a slice timestamp IEDX, the counts CNT, SP and QP, and a
 * PUB flag. Every method builds its SQL by appending the id to the table name, binds times as
 * Calendar values typed TIMESTAMP, and turns IEDX back into epoch milliseconds. Some methods read
 * only published rows and others all rows, so results for the same interval can differ.
 * getMonitoringDays also consults the ManagedDatabase's cached days; getMaxConswTime reads the
 * CONSW_ table instead.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.timeslice.BaseTimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class TimeSliceDaoJdbc
        extends AbstractRepositoryDao
        implements TimeSliceDao
{
    /**
     * Only published rows (PUB='Y') between the two bound times are read, newest first.
     */
    private static final String SQL_GET_TIMESLICES_PREFIX = "select IEDX, CNT, SP, QP from CONTT_";
    private static final String SQL_GET_TIMESLICES_SUFFIX = " where IEDX between ? and ? and PUB='Y' order by IEDX desc";

    @Override
    public int getNumberOfTimeSlices(Integer databaseId, boolean nonEmptyOnly)
    {
        // Only published rows count; with nonEmptyOnly, rows with CNT of 0 or less are skipped
        // too. Id 5 with nonEmptyOnly gives: select count(*) from CONTT_5 where PUB='Y' and CNT>0.
        String sql = "select count(*) from CONTT_" + databaseId + " where PUB='Y'";
        if (nonEmptyOnly) {
            sql += " and CNT>0";
        }
                
        return SpringJdbcUtils.queryForInt( getJdbcTemplate(), sql );
    }
    
    @Override
    public List<MonitoredDay> getMonitoringDays( final ManagedDatabase database )
    {
        // The truncation expression comes from the SQL translator, so the day bucket is written in
        // the repository's own dialect.
        String dateTruncationPhrase =
                getSqlTranslator().getDateTruncationPhrase( "IEDX", DateTruncationType.DAY );
        StringBuffer sql = new StringBuffer( "select " );
        // No PUB filter here, so each day's N sums CNT over published and unpublished slices
        // alike.
        sql.append( dateTruncationPhrase )
                .append( " D, sum(CNT) N from CONTT_" )
                .append( database.getId() );
        // Grouping repeats the expression instead of the alias D, since a select-list alias is not
        // accepted in GROUP BY by every database.
        sql.append( " group by " ).append( dateTruncationPhrase );
        // Newest day first, so index 0 below is the most recent day.
        sql.append( " order by D desc" );

        // getTimestamp with this calendar reads the stored values in the JVM's default time zone.
        final GregorianCalendar repoCal = new GregorianCalendar();
        RowMapper<MonitoredDay> mapper = new RowMapper<MonitoredDay>()
        {
            @Override
            public MonitoredDay mapRow( ResultSet rs, int rowNum ) throws SQLException
            {
                long dayTime = rs.getTimestamp( "D", repoCal ).getTime();
                int count = rs.getInt( "N" );
                return new MonitoredDay( database, dayTime, count );
            }
        };
        List<MonitoredDay> monitorDays = getJdbcTemplate().query( sql.toString(), mapper );
        
        // check whether the most recent day has published time slices
        if (!monitorDays.isEmpty() ) {
            MonitoredDay monitorDay = monitorDays.get( 0 );
            // The recheck runs only when the database has no cached day at that time or the cached
            // day lacks published slices; otherwise the new day's flag is left as its constructor
            // set it.
            MonitoredDay selectedMonitorDay = database.getMonitoredDay( monitorDay.getTime() );
            if ((selectedMonitorDay == null) || !selectedMonitorDay.getHasPublishedTimeSlices()) {
                // the day has no published time slices if none exists from the start
                // of the day onwards
                String publishedSql = "select count(*) from CONTT_" + database.getId() + 
                                      " where IEDX>=? and PUB='Y'";
                Calendar startTime = new GregorianCalendar();
                startTime.setTimeInMillis( monitorDay.getTime() );
                // Zero published rows from the start of the day onwards clears the flag; a nonzero
                // count leaves it unchanged.
                if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), 
                                                publishedSql, 
                                                new Object[]{startTime}, 
                                                new int[]{Types.TIMESTAMP} ) == 0)
                {
                    monitorDay.setHasPublishedTimeSlices( false );
                }
            } 
        }
        
        return ( monitorDays );
    }

    public List<BaseTimeSlice> getTimeSlicesForDay( Integer databaseId, long mondayTime )
    {
        String sql = SQL_GET_TIMESLICES_PREFIX + databaseId + SQL_GET_TIMESLICES_SUFFIX;
        final GregorianCalendar repoCal = new GregorianCalendar();
        
        Calendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis( mondayTime );
        Calendar endDate = new GregorianCalendar();
        // The end is one day after the start, and between includes both ends, so a slice stamped
        // exactly at the next day's start is returned too.
        endDate.setTimeInMillis( DateTimeUtils.addDays( mondayTime, 1 ) );
        
        Object[] valueArray = new Object[] { startDate, endDate };
        int[] typeArray = new int[] { Types.TIMESTAMP, Types.TIMESTAMP };

        RowMapper<BaseTimeSlice> mapper = new RowMapper<BaseTimeSlice>()
        {
            @Override
            public BaseTimeSlice mapRow( ResultSet rs, int rowNum ) throws SQLException
            {
                return new BaseTimeSlice( rs.getTimestamp( "iedx", repoCal ).getTime(),
                                          rs.getInt( "cnt" ), 
                                          rs.getInt( "sp" ),
                                          rs.getInt( "qp" ) );
            }
        };
        
        return ( getJdbcTemplate().query( sql, valueArray, typeArray, mapper ) );
    }

    public float getAverageQuickPollFrequency( String databaseId, long startTime, long endTime )
    {
        String coalesceFunctionPhrase = getSqlTranslator().getCoalesceFunction();
        // coalesce turns the null average of a range with no published slices into 1.
        String sql =
                "select " + coalesceFunctionPhrase + "(avg(QP),1) from CONTT_" + databaseId + " where IEDX between ? and ? and PUB='Y'";
        Calendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis( startTime );
        Calendar endDate = new GregorianCalendar();
        endDate.setTimeInMillis( endTime );
        
        Object[] valueArray = new Object[] { startDate, endDate };
        int[] typeArray = new int[] { Types.TIMESTAMP, Types.TIMESTAMP };
        
        RowMapper<Float> mapper = new RowMapper<Float>()
        {
            @Override
            public Float mapRow( ResultSet rs, int rowNum ) throws SQLException
            {
                return ( rs.getFloat( 1 ) );
            }
        };

        List<Float> averages = getJdbcTemplate().query( sql, valueArray, typeArray, mapper );
        // An aggregate query returns one row even over no data; the empty-list branch returns the
        // same default of 1.
        if ( !averages.isEmpty() )
        {
            return ( averages.get( 0 ) );
        }
        return ( 1.0f );
    }
    
    public boolean getMonitoringOccurredInInterval(Integer databaseId, long startTime, long endTime, boolean includeAllTimeSlices)
    {
        // Start and end are moved to the start and end of their ten-minute slices per
        // TimeSliceInterval before the half-open IEDX >= start and IEDX < end test.
        startTime = TimeSliceInterval.TEN_MINUTES.getTimeSliceStart( startTime );
        endTime = TimeSliceInterval.TEN_MINUTES.getTimeSliceEnd( endTime );
        String sql =
                "select count(1) from CONTT_" + databaseId + " where IEDX >= ? and IEDX < ?";
        // Unpublished slices count only when includeAllTimeSlices is true.
        if (!includeAllTimeSlices)
        {
            sql += " and PUB='Y'";
        }
        Calendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis( startTime );
        Calendar endDate = new GregorianCalendar();
        endDate.setTimeInMillis( endTime );
        
        Object[] valueArray = new Object[] { startDate, endDate };
        int[] typeArray = new int[] { Types.TIMESTAMP, Types.TIMESTAMP };
        
        return ( SpringJdbcUtils.queryForInt( getJdbcTemplate(), sql, valueArray, typeArray ) > 0 );        
    }
    
    public Set<Long> getMonitoringTimeSlicesFromTime(String databaseId, long startTime)
    {
        startTime = TimeSliceInterval.TEN_MINUTES.getTimeSliceStart( startTime );
        // No PUB filter: every slice at or after the adjusted start is returned, published or not.
        String sql = "select IEDX from CONTT_" + databaseId + " where IEDX >= ?";
        
        Calendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis( startTime );
        
        Object[] valueArray = new Object[] { startDate };
        int[] typeArray = new int[] { Types.TIMESTAMP };
        
        final GregorianCalendar repoCal = new GregorianCalendar();
        // A HashSet keeps one entry per timestamp and no order; the callback adds to it row by row
        // instead of building a list.
        final Set<Long> timesliceSet = new HashSet<Long>();
        getJdbcTemplate().query( sql, valueArray, typeArray, new RowCallbackHandler() {
            
            @Override
            public void processRow( ResultSet rs ) throws SQLException {
                timesliceSet.add( rs.getTimestamp( "IEDX", repoCal ).getTime() );                
            }
        } );
        return ( timesliceSet );
    }

    public long getMaxConswTime(Integer databaseId)
    {
        String sql = "select max(D) from CONSW_" + databaseId;
        Timestamp sndTime = getJdbcTemplate().queryForObject( sql, Timestamp.class );
        // max over an empty table is null, which maps to 0.
        if(sndTime != null) {
            return(sndTime.getTime());
        } else {
            return 0;
        }
    }

    @Override
    public BaseTimeSlice getLastTimeSlice(Integer databaseId) {
        // The subquery picks the largest IEDX over all rows, published or not; an empty table
        // yields no rows and the method returns null. PUB is selected but the mapper does not read
        // it.
        String sql = "select IEDX,CNT,SP,QP,PUB from CONTT_" + databaseId + " " + 
                     "where IEDX in (select max(IEDX) from CONTT_" + databaseId + ")"; 
                     
        RowMapper<BaseTimeSlice> mapper = new RowMapper<BaseTimeSlice>()
        {
            @Override
            public BaseTimeSlice mapRow( ResultSet rs, int rowNum ) throws SQLException
            {
                // getTimestamp without a calendar uses the JVM default time zone, the same zone a
                // new GregorianCalendar carries in the other methods.
                return new BaseTimeSlice( rs.getTimestamp( "IEDX" ).getTime(), 
                                          rs.getInt( "CNT" ), 
                                          rs.getInt( "SP"), 
                                          rs.getInt( "QP") );
            }
        };
        
        List<BaseTimeSlice> result = getJdbcTemplate().query(sql, mapper);
        
        if ( !result.isEmpty() ) {
            // If several rows share the largest IEDX, only the first one returned is used.
            return ( result.get( 0 ) );
        } 
        return ( null );
    }
    
    @Override
    public BaseTimeSlice getFirstTimeSlice(Integer databaseId) {
        // Same as getLastTimeSlice, with min(IEDX) selecting the oldest slice.
        String sql = "select IEDX,CNT,SP,QP,PUB from CONTT_" + databaseId + " " + 
                     "where IEDX in (select min(IEDX) from CONTT_" + databaseId + ")"; 
                     
        RowMapper<BaseTimeSlice> mapper = new RowMapper<BaseTimeSlice>()
        {
            @Override
            public BaseTimeSlice mapRow( ResultSet rs, int rowNum ) throws SQLException
            {
                return new BaseTimeSlice( rs.getTimestamp( "IEDX" ).getTime(), 
                                          rs.getInt( "CNT" ), 
                                          rs.getInt( "SP"), 
                                          rs.getInt( "QP") );
            }
        };
        
        List<BaseTimeSlice> result = getJdbcTemplate().query(sql, mapper);
        
        if ( !result.isEmpty() ) {
            return ( result.get( 0 ) );
        } 
        return ( null );
    }
}
