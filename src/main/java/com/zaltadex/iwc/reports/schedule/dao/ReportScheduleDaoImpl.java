/*
 * Stores report schedules as one CONR_SCHEDULE row plus child rows in CONR_SCHEDULE_TIMES,
 * CONR_SCHEDULE_CONTACTS and CONR_SCHEDULE_ITEMS, all through the inherited Spring JdbcTemplate.
 * Whole-schedule methods are built from the per-table ones. getSchedule reads the parent row
 * through getScheduleDetail and then attaches times, contacts and items. Insert and update write
 * the parent row first and then rewrite each child table, and delete clears the three child tables
 * before the parent. Child rows are linked only by the SCHED_ID column, so insertSchedule first
 * draws a fresh id from the injected key generator. Flags are stored as 'Y'/'N' strings and turned
 * back into booleans by the mappers.
 */
package com.zaltadex.iwc.reports.schedule.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.reports.schedule.ScheduleItem;
import com.zaltadex.iwc.reports.schedule.ScheduleTime;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class ReportScheduleDaoImpl extends AbstractRepositoryDao implements ReportScheduleDao {

    /**
     * Supplies new ids for CONR_SCHEDULE; it must be injected through setKeyGeneratorDao before
     * insertSchedule runs, because getNextScheduleId dereferences it without a check.
     */
    private KeyGeneratorDao keyGeneratorDao;
    
    /**
     * Matches the exact NAME value, so a schedule that already holds the name also counts when it
     * is checked again.
     */
    private static final String SQL_VALIDATE_UNIQUE_SCHEDULE_NAME = 
    		"select count(*) from CONR_SCHEDULE where NAME=?";
    
    /**
     * Joins on the schedule id and keeps only times whose parent schedule has ACTIVE = 'Y'; a
     * schedule with any other value, or NULL, contributes no times.
     */
    private static final String SQL_GET_SCHEDULE_TIMES =
    		"select SCHED_ID,TYPE,TIME,DAY from CONR_SCHEDULE, CONR_SCHEDULE_TIMES where " +
    		"ACTIVE = 'Y' and CONR_SCHEDULE.ID = CONR_SCHEDULE_TIMES.SCHED_ID";
    
    /**
     * Unlike the query above, this one has no ACTIVE filter, so inactive schedules still return
     * their times.
     */
    private static final String SQL_GET_SCHEDULE_TIMES_FOR_ID =
    		"select SCHED_ID,TYPE,TIME,DAY from CONR_SCHEDULE_TIMES where SCHED_ID=?";
    
    /**
     * LASTRUN is selected here, but the extractor in getScheduleDetail does not map it.
     */
    private static final String SQL_GET_SCHEDULE_DETAIL =
    		"select ID,NAME,SUBJECT,TEXT,METHOD,FROM_CONTACT_ID,ACTIVE,INCLUDE,LASTRUN " +
    		"from CONR_SCHEDULE where ID = ?";
    
    /**
     * LASTRUN is not written on insert; only updateScheduleLastRun sets it.
     */
    private static final String SQL_INSERT_SCHEDULE =
    		"insert into CONR_SCHEDULE (ID,NAME,SUBJECT,TEXT,METHOD,FROM_CONTACT_ID,ACTIVE,INCLUDE) " + 
    		"values (?,?,?,?,?,?,?,?)";
    
    private static final String SQL_UPDATE_SCHEDULE =
    		"update CONR_SCHEDULE SET NAME=?, SUBJECT=?, TEXT=?, METHOD=?, " +
    		"FROM_CONTACT_ID=?,ACTIVE=?,INCLUDE=? where ID=?";
    
   /**
    * Touches only LASTRUN, so a full updateSchedule never overwrites the recorded run time.
    */
   private static final String SQL_UPDATE_SCHEDULE_LASTRUN =
    		"update CONR_SCHEDULE SET LASTRUN=? where ID=?";
    
    private static final String SQL_DELETE_SCHEDULE ="delete from CONR_SCHEDULE where ID = ? ";
    
    private static final String SQL_GET_ALL_SCHEDULES = 
    		"select ID,NAME,SUBJECT,TEXT,METHOD,FROM_CONTACT_ID,ACTIVE,INCLUDE,LASTRUN " +
    		"from CONR_SCHEDULE";
    
    private static final String SQL_GET_SCHEDULE_CONTACTS = 
    		"select CONTACT_ID from CONR_SCHEDULE_CONTACTS where SCHED_ID = ?";
    
    /**
     * Rows come back sorted by SORT_ORDER, so the array built in getScheduleItems is already in
     * display order.
     */
    private static final String SQL_GET_SCHEDULE_ITEMS =
    		"select SCHED_ID, ITEM_ID, TYPE, SORT_ORDER from CONR_SCHEDULE_ITEMS where " +
    		"SCHED_ID = ? order by SORT_ORDER";
    
    private static final String SQL_DELETE_CONTACTS = 
    		"delete from CONR_SCHEDULE_CONTACTS where SCHED_ID = ? ";    
    
    private static final String SQL_INSERT_CONTACT = 
    		"insert into CONR_SCHEDULE_CONTACTS (SCHED_ID, CONTACT_ID) values (?,?)";
    
    private static final String SQL_DELETE_SCHEDULE_TIMES = 
    		"delete from CONR_SCHEDULE_TIMES where SCHED_ID = ?";
    
    private static final String SQL_INSERT_SCHEDULE_TIME =
    		"insert into CONR_SCHEDULE_TIMES (SCHED_ID, TYPE, TIME, DAY) values (?,?,?,?)";
    
    private static final String SQL_DELETE_SCHEDULE_ITEMS =
    		"delete from CONR_SCHEDULE_ITEMS where SCHED_ID = ?";
    
    private static final String SQL_INSERT_SCHEDULE_ITEM =
    		"insert into CONR_SCHEDULE_ITEMS (SCHED_ID, ITEM_ID, TYPE, SORT_ORDER) values (?,?,?,?)";
    
    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }
    

    @Override
    public Schedule getSchedule(String scheduleId) {
        
        // getScheduleDetail returns null when the id has no row, which is reported as not found.
        Schedule schedule = getScheduleDetail(scheduleId);
        // This turns a missing row into an exception, so callers of getSchedule never get null
        // back; the 1 is the expected row count the exception reports.
        if (schedule == null) {
            throw new EmptyResultDataAccessException("No schedule found for id " + scheduleId, 1);
        }
        
        // Get the times for the schedule
        ScheduleTime[] scheduleTimes = getScheduleTimesForScheduleId(scheduleId);
        // Times, contacts and items each cost one more query on the same id, so a full load runs
        // four selects.
        schedule.setTimes(scheduleTimes);
        
        // Get the contacts for the schedule
        String[] scheduleContacts = getScheduleContactIds(scheduleId);
        schedule.setContacts(scheduleContacts);
        
        // Get the items for the schedule
        ScheduleItem[] scheduleItems = getScheduleItems(scheduleId);
        schedule.setItems(scheduleItems);
        
        return schedule;
    }
    

    @Override
  	public void deleteSchedule(String scheduleId) {
          // Deletes the schedule, its items, times and contacts
          deleteScheduleItems(scheduleId);
          deleteScheduleTimes(scheduleId);
          deleteScheduleContacts(scheduleId);
               
          Object[] params = {scheduleId};            
          // The parent row is removed last, after its items, times and contacts, so no child row
          // keyed by this SCHED_ID is left behind.
          getJdbcTemplate().update(SQL_DELETE_SCHEDULE, params);
    }
    
    @Override
    public boolean isScheduleNameUnique(String name) {
    	Object[] params = {name};
    	int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_VALIDATE_UNIQUE_SCHEDULE_NAME, params);
    	// Returns true only when no row has this name; for example, one existing row gives count 1
    	// and the result false.
    	return (count < 1);
    }
    
        
    @Override
    public String insertSchedule(final Schedule schedule) {
        // The id is drawn before any insert because the parent row and every child row need it;
        // String.valueOf turns the generated key into the string form the model carries.
        String scheduleId = getNextScheduleId();
            
        Object[] params = {scheduleId, 
                           schedule.getName(),
                           schedule.getSubject(),
                           schedule.getText(),
                           schedule.getMethod(),
                           schedule.getFromContactId(),
                           schedule.isActive() ? "Y" : "N",
                           schedule.getIncludeSqlText() ? "Y" : "N"};
        
        // The parent row is written before the children so their SCHED_ID values refer to a
        // schedule that already exists.
        getJdbcTemplate().update(SQL_INSERT_SCHEDULE, params);
            
        // Add all the items to the schedule
        ScheduleItem[] items = schedule.getItems();
        // Items and times are looped without a null check, unlike contacts, so the schedule must
        // carry arrays here, even if empty. Each element is given the new id, so the caller's
        // objects are changed.
        for(int x=0; x<items.length; x++) {
            items[x].setScheduleId(scheduleId);
            insertScheduleItem(items[x]);
        }
        // Add all the contacts to the schedule
        String[] contacts = schedule.getContacts();
        if (contacts != null) {
        	for(int x=0; x<contacts.length; x++) {
        		insertScheduleContact(scheduleId, contacts[x]);
        	}
        }
        // Add all the schedule times to the schedule
        ScheduleTime[] times = schedule.getTimes();            
        for(int x=0; x<times.length; x++) {
            times[x].setSchedule_id(scheduleId);
            insertScheduleTime(times[x]);
        }
        
        return scheduleId;
    }
    

    @Override
    public void updateSchedule(Schedule schedule) {

        // Update the parent table.
        Object[] params = { schedule.getName(),
                            schedule.getSubject(),
                            schedule.getText(),
                            schedule.getMethod(),
                            schedule.getFromContactId(),
                            schedule.isActive() ? "Y" : "N",
                            schedule.getIncludeSqlText() ? "Y" : "N",
                            schedule.getId()};
        
        // Children are then replaced wholesale: each child table is emptied for this id and
        // refilled from the schedule, so any item, contact or time left out of the arrays is
        // removed.
        getJdbcTemplate().update(SQL_UPDATE_SCHEDULE, params);
       
            // Delete all items
        deleteScheduleItems(schedule.getId());

        // Add the items back in
        ScheduleItem[] items = schedule.getItems();
        // Items keep the sort order they carry, and each one is stamped with the schedule's id
        // before it is inserted.
        for(int x=0; x<items.length; x++) {
            items[x].setScheduleId(schedule.getId());
        	insertScheduleItem(items[x]);
        }
        
        deleteScheduleContacts(schedule.getId());
            
        String[] contacts = schedule.getContacts();
        // A null contacts array just leaves the schedule with no contacts, because the delete
        // above has already run.
        if (contacts != null) {
        	for(int x=0; x<contacts.length; x++) {
        		insertScheduleContact(schedule.getId(), contacts[x]);
        	}
        }

        deleteScheduleTimes(schedule.getId());
             
        ScheduleTime[] times = schedule.getTimes();
            
        // As with items, times must be a non-null array. An empty array leaves the schedule with
        // no time rows.
        for(int x=0; x<times.length; x++) {
            times[x].setSchedule_id(schedule.getId());
            insertScheduleTime(times[x]);
        }
    }
    
    @Override
    public void updateScheduleLastRun(Schedule schedule, Calendar lastRun) {
    	// The type array is positional: the Calendar is bound as TIMESTAMP, which Spring turns
    	// into a timestamp value, and the id string is bound as NUMERIC.
    	int[] types = { Types.TIMESTAMP, Types.NUMERIC} ;
        Object[] params = { lastRun,
                            schedule.getId()};
        getJdbcTemplate().update(SQL_UPDATE_SCHEDULE_LASTRUN, params, types);
    }

    @Override
    public Schedule[] getSchedules() {
        // The formatter is created per call and shared by every row of this query. The pattern
        // gives the full month name, a two-digit day, a four-digit year, a literal "at", 24-hour
        // time and the zone.
        final SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy 'at' HH:mm:ss z");
        List<Schedule> schedules = getJdbcTemplate().query(
            SQL_GET_ALL_SCHEDULES, 
            new RowMapper<Schedule>() {
                public Schedule mapRow(ResultSet rs, int rowNum) throws SQLException {
                    Schedule schedule = new Schedule();
                    schedule.setId(rs.getString("ID"));
                    schedule.setName(rs.getString("NAME"));
                    schedule.setSubject(rs.getString("SUBJECT"));
                    schedule.setText(rs.getString("TEXT"));
                    schedule.setMethod(rs.getString("METHOD"));
                    schedule.setFromContactId(getInteger(rs, "FROM_CONTACT_ID"));
                    schedule.setActive("Y".equals(rs.getString("ACTIVE")));
                    // Any INCLUDE value other than "N", including NULL, reads as true, while
                    // ACTIVE is true only for exactly "Y"; for example, a NULL in both columns
                    // gives active false and includeSqlText true.
                    schedule.setIncludeSqlText(!"N".equals(rs.getString("INCLUDE")));
                    
                    Timestamp ts = rs.getTimestamp("LASTRUN");
                    // A NULL LASTRUN leaves lastRun unset on the schedule instead of holding a
                    // formatted string.
                    if ((ts != null) && !rs.wasNull()) {
                        Date date = new Date(ts.getTime());
                        schedule.setLastRun(formatter.format(date));
                    }
                    
                    return schedule;
                }
        });
        
        // Only times are attached below. Contacts and items are not loaded in this list, unlike
        // getSchedule.
        Schedule[] scheduleArray = schedules.toArray(new Schedule[schedules.size()]);
        
        // Add all the schedule times to the schedule  
        for(int x=0; x<scheduleArray.length; x++) {
            // Each schedule costs one more query for its times, so N schedules mean N+1 selects in
            // all.
            ScheduleTime[] scheduleTimes = getScheduleTimesForScheduleId(scheduleArray[x].getId());
            scheduleArray[x].setTimes(scheduleTimes);
        }
        
        return scheduleArray;
    }

    @Override
    public ScheduleTime[] getScheduleTimes() {
        List<ScheduleTime> schedules = getJdbcTemplate().query(
            SQL_GET_SCHEDULE_TIMES, 
            new RowMapper<ScheduleTime>() {
                public ScheduleTime mapRow(ResultSet rs, int rowNum) throws SQLException {
                    ScheduleTime schedule = new ScheduleTime();
                    schedule.setSchedule_id(rs.getString("SCHED_ID"));
                    schedule.setType(rs.getString("TYPE"));
                    schedule.setTime(rs.getString("TIME"));
                    // getInt yields 0 when DAY is NULL, so a NULL day cannot be told apart from
                    // day 0.
                    schedule.setDay(rs.getInt("DAY"));

                    return schedule;
                }
        });
        
        // Times from all active schedules come back in one flat array, told apart only by their
        // schedule id.
        return schedules.toArray(new ScheduleTime[schedules.size()]);
    }
    
    /**
     * Public but not part of the interface; getSchedule and getSchedules use it to attach times.
     * It returns an empty array when the id has no times.
     */
    public ScheduleTime[] getScheduleTimesForScheduleId(String scheduleId) {
        Object[] params = {scheduleId};
        
        List<ScheduleTime> schedules = getJdbcTemplate().query(
            SQL_GET_SCHEDULE_TIMES_FOR_ID, 
            params, 
            new RowMapper<ScheduleTime>() {
                public ScheduleTime mapRow(ResultSet rs, int rowNum) throws SQLException {
                    ScheduleTime schedule = new ScheduleTime();
                    schedule.setSchedule_id(rs.getString("SCHED_ID"));
                    schedule.setType(rs.getString("TYPE"));
                    schedule.setTime(rs.getString("TIME"));
                    schedule.setDay(rs.getInt("DAY"));

                    return schedule;
                }
        });
        
        return schedules.toArray(new ScheduleTime[schedules.size()]);
    }
    

    @Override
	public void deleteScheduleTimes(String scheduleId) {
       
        Object[] params = {scheduleId};            
        getJdbcTemplate().update(SQL_DELETE_SCHEDULE_TIMES, params);
        
    }

    @Override
	public void insertScheduleTime(ScheduleTime scheduleTime) {

        Object[] params = {scheduleTime.getSchedule_id(),
                           scheduleTime.getType(),
                           scheduleTime.getTime(),
                           scheduleTime.getDay()};
     
        // The schedule id must already be set on the time; insertSchedule and updateSchedule set
        // it before calling this method.
        getJdbcTemplate().update(SQL_INSERT_SCHEDULE_TIME, params);        
    }

    @Override
	public Schedule getScheduleDetail(String scheduleId) {
        Object[] params = {scheduleId};
        // The id string is bound with the NUMERIC SQL type, while the child-table deletes and
        // inserts bind it untyped.
        int[] types = {Types.NUMERIC};
        
        return getJdbcTemplate().query(
            SQL_GET_SCHEDULE_DETAIL,
            params,
            types,
            new ResultSetExtractor<Schedule>() {
                public Schedule extractData(ResultSet rs) throws SQLException, DataAccessException {
                    Schedule schedule = null;
                    // Only the first row is read, since ID selects at most one schedule. With no
                    // row, null is returned, which getSchedule turns into
                    // EmptyResultDataAccessException.
                    if (rs.next()) {
                        schedule = new Schedule();
                        schedule.setId(rs.getString("ID"));
                        schedule.setName(rs.getString("NAME"));
                        schedule.setSubject(rs.getString("SUBJECT"));
                        schedule.setText(rs.getString("TEXT"));
                        schedule.setMethod(rs.getString("METHOD"));
                        schedule.setFromContactId(getInteger(rs, "FROM_CONTACT_ID"));
                        schedule.setActive("Y".equals(rs.getString("ACTIVE")));
                        schedule.setIncludeSqlText(!"N".equals(rs.getString("INCLUDE")));
                    }
                    return schedule;
                }
        });
    }

    @Override
    public String[] getScheduleContactIds(String scheduleId) {
        Object[] params = {scheduleId};
        int[] types = {Types.NUMERIC};
            
        List<String> contacts = getJdbcTemplate().query(
            SQL_GET_SCHEDULE_CONTACTS, 
            params, 
            types,
            new RowMapper<String>() {
                public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return rs.getString("CONTACT_ID");
                }
        });
            
        // Returns an empty array, not null, when the schedule has no contacts.
        return contacts.toArray(new String[contacts.size()]);
    }

    
    @Override
    public void deleteScheduleContacts(String scheduleId) {
        Object[] params = {scheduleId};            
            
        // Delete all the contacts for the schedule
        getJdbcTemplate().update(SQL_DELETE_CONTACTS, params);
    }
    
    @Override
    public void insertScheduleContact(String scheduleId, String contactId) {
        Object[] params = {scheduleId, contactId};
        // Insert each contact
        getJdbcTemplate().update(SQL_INSERT_CONTACT, params);             
    }
    
    @Override
    public ScheduleItem[] getScheduleItems(String scheduleId) {
        Object[] params = {scheduleId};
        int[] types = {Types.NUMERIC};
          
        List<ScheduleItem> scheduleItems = getJdbcTemplate().query(
            SQL_GET_SCHEDULE_ITEMS, 
            params, 
            types,
            new RowMapper<ScheduleItem>() {
                public ScheduleItem mapRow(ResultSet rs, int rowNum) throws SQLException {
                    ScheduleItem item = new ScheduleItem();
                    item.setScheduleId(rs.getString("SCHED_ID"));
                    item.setItemId(rs.getString("ITEM_ID"));
                    item.setType(rs.getString("TYPE"));
                    // getInt yields 0 for a NULL SORT_ORDER.
                    item.setSortOrder(rs.getInt("SORT_ORDER"));
                    
                    return item;
                }
        });
            
        return scheduleItems.toArray(new ScheduleItem[scheduleItems.size()]);
    }
    
    @Override
    public void deleteScheduleItems(String scheduleId) {
        Object[] params = {scheduleId};                
        getJdbcTemplate().update(SQL_DELETE_SCHEDULE_ITEMS, params);
    }
    
    @Override
    public void insertScheduleItem(ScheduleItem scheduleItem) {
        Object[] params = {scheduleItem.getScheduleId(),
                           scheduleItem.getItemId(),
                           scheduleItem.getType(),
                           scheduleItem.getSortOrder()};
        
        // Like insertScheduleTime, this relies on the item already carrying its schedule id.
        getJdbcTemplate().update(SQL_INSERT_SCHEDULE_ITEM, params);             
    }

    /**
     * Package-private, so only this class and its package can draw ids; the table and column names
     * tell the key generator which sequence to use.
     */
    String getNextScheduleId() {
        return String.valueOf(keyGeneratorDao.generateKey("CONR_SCHEDULE", "ID"));
    }
    // Reads a column as an Integer; null when missing or not parseable
    private Integer getInteger(ResultSet rs, String columnName) {
        // Any other object is parsed from its text; for example, a decimal column value that
        // prints as "42" becomes 42, but "42.0" fails to parse and leaves null. Errors from
        // reading the column are caught in the same way.
        Integer value = null;
        
        try {
            Object obj = rs.getObject(columnName);
            if (obj != null) {
                if (obj instanceof Integer) {
                    value = (Integer)obj;
                }
                else {
                    value = Integer.valueOf(obj.toString());
                }
            }
        }
        catch (Exception e) {
        }
        
        return value;
    }
}
