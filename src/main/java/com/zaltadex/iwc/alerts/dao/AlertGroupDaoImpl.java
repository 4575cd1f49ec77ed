/*
 * Stores alert groups in CON_ALERT_GROUP and their member alerts and databases in two link tables,
 * and keeps the alert-to-database table CON_ALERT_DB in step with that membership. When a group
 * gains an alert or a database, each new alert/database pair that the service accepts gets a group
 * link if it has none, and adding a database also converts a rule link. When a group loses a
 * member or is deleted, group links are dropped only for pairs that no remaining group still
 * holds. Every public writer evicts the cached alert statuses, and lookups by name or ID return
 * null when nothing matches.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertLinkType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.utils.NumberUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class AlertGroupDaoImpl extends AbstractRepositoryDao implements AlertGroupDao {
	
	/**
	 * Supplies new group IDs generated for table CON_ALERT_GROUP, column ID; it is injected
	 * through its setter and must be set before any insert.
	 */
	private KeyGeneratorDao keyGeneratorDao;
	/**
	 * Decides whether an alert may be linked to a database; it is consulted before a new
	 * group-type row is added to CON_ALERT_DB.
	 */
	private AlertManagementService alertManagementService;
	
	private static final String SQL_INSERT_ALERT_GROUP = "insert into " + "CON_ALERT_GROUP" +
												" (ID,NAME,DB_TYPE,DESCRIPTION) " +
												" values(?,?,?,?)";
	private static final String SQL_UPDATE_ALERT_GROUP = "update " + "CON_ALERT_GROUP" +
												" set NAME=?,DB_TYPE=?,DESCRIPTION=? where ID=?";
	private static final String SQL_DELETE_ALERT_GROUP = "delete from " + "CON_ALERT_GROUP" +
												" where ID=?";
	
	private static final String SQL_INSERT_ALERT_GROUP_ALERT = "insert into " + "CON_ALERT_GROUP_ALERTS" +
												" (ALERT_GROUP_ID,ALERT_ID) " +
												" values(?,?)";
	private static final String SQL_DELETE_ALERT_GROUP_ALERT = "delete from " + "CON_ALERT_GROUP_ALERTS" +
												" where ALERT_GROUP_ID=?";
	
	/**
	 * Removes a single alert from one group when it is unchecked, unlike the group-wide delete
	 * above, which clears every alert of the group.
	 */
	private static final String SQL_DELETE_ALERT_GROUP_ALERT_BY_ALERT_ID = "delete from " + "CON_ALERT_GROUP_ALERTS" +
	" where ALERT_GROUP_ID=? and ALERT_ID=?";
	

	private static final String SQL_INSERT_ALERT_GROUP_DB = "insert into " + "CON_ALERT_GROUP_DBS" +
												" (ALERT_GROUP_ID,DB_ID) " +
												" values(?,?)";
	private static final String SQL_DELETE_ALERT_GROUP_DB = "delete from " + "CON_ALERT_GROUP_DBS" +
												" where ALERT_GROUP_ID=?";
	/**
	 * Removes a single database from one group, the per-database counterpart of the group-wide
	 * delete above.
	 */
	private static final String SQL_DELETE_ALERT_GROUP_DB_BY_DB_ID = "delete from " + "CON_ALERT_GROUP_DBS" +
	" where ALERT_GROUP_ID=? and DB_ID=?";
	
	private static final String SQL_GET_ALERTS_IN_ALERT_GROUP = "select ALERT_ID from "  + "CON_ALERT_GROUP_ALERTS" +
												" where ALERT_GROUP_ID=?";
	private static final String SQL_GET_DBS_IN_ALERT_GROUP = "select DB_ID from " + "CON_ALERT_GROUP_DBS" +
												" where ALERT_GROUP_ID=?";
	
	private static final String SQL_GET_EXISTING_ALERT_GROUP =  "select count(1) from " + "CON_ALERT_GROUP" +
												" where NAME=?"; 
	private static final String SQL_GET_ALERT_GROUPS = "select ID,NAME,DB_TYPE,DESCRIPTION from "+ "CON_ALERT_GROUP" +
										" order by NAME";
	private static final String SQL_GET_ALERT_GROUP_BY_NAME = "select ID,NAME,DB_TYPE,DESCRIPTION from " + "CON_ALERT_GROUP" +
										" where NAME=?";
	private static final String SQL_GET_ALERT_GROUP_BY_ID = "select ID,NAME,DB_TYPE,DESCRIPTION from " + "CON_ALERT_GROUP" +
	" where ID=?";	
	private static final String SQL_GET_ALERT_GROUPS_BY_ALERT_ID = "select ID,NAME,DB_TYPE,DESCRIPTION from " + "CON_ALERT_GROUP" +" AG, "+
	"CON_ALERT_GROUP_ALERTS" +" where ID=ALERT_GROUP_ID and ALERT_ID=? order by NAME";
	
	/**
	 * Reads the link type of one alert/database pair; no row means the pair is not linked at all.
	 */
	private static final String SQL_GET_DB_LINK_TYPE_IN_ALERT = "select LINK_TYPE from "+ "CON_ALERT_DB" + " where ALERTID = ? and DBID = ?";
	private static final String SQL_INSERT_ALERT_DATABASE = "insert into "+ "CON_ALERT_DB" + " (ALERTID, DBID, LINK_TYPE) values (?,?,?)";
	/**
	 * Turns an existing link into a group link and resets a STALE current level to NOTRUN; any
	 * other level is kept unchanged.
	 */
	private static final String SQL_UPDATE_ALERT_DATABASE_TO_GROUP_BASED = "update "+ "CON_ALERT_DB" + " set LINK_TYPE = 'G', CURRLEVELNAME = (case CURRLEVELNAME when 'STALE' then 'NOTRUN' else CURRLEVELNAME end) where ALERTID = ? and DBID = ?";
	private static final String SQL_DELETE_ALERT_DATABASE = "delete from "+ "CON_ALERT_DB" +" where ALERTID = ? and DBID = ?";
	
	/**
	 * Counts memberships where one group holds both the alert and the database; a non-zero count
	 * means some group still pairs them.
	 */
	private static final String SQL_GET_EXISTING_ALERT_ID_AND_DB_ID_IN_ALERT_GROUP = "select count(1) from "+ "CON_ALERT_GROUP_ALERTS" +" inner join " +
	"CON_ALERT_GROUP_DBS" +" on " + "CON_ALERT_GROUP_ALERTS"+".ALERT_GROUP_ID = "+ "CON_ALERT_GROUP_DBS" +".ALERT_GROUP_ID"+
	" where "+"CON_ALERT_GROUP_ALERTS"+".ALERT_ID = ? and "+"CON_ALERT_GROUP_DBS"+".DB_ID = ?";
	
	
	/**
	 * Lists the groups that contain both the given alert and the given database, each group once.
	 */
	private static final String SQL_GET_ALERT_GROUPS_FOR_ALERT_AND_DB = "select ID,NAME,DB_TYPE,DESCRIPTION from " + "CON_ALERT_GROUP" +
	" where ID in " +
	"(select distinct GA.ALERT_GROUP_ID " +
	"from "+"CON_ALERT_GROUP_ALERTS"+" GA, "+"CON_ALERT_GROUP_DBS"+" GD " +
	"where GA.ALERT_GROUP_ID=GD.ALERT_GROUP_ID and GA.ALERT_ID=? and GD.DB_ID=?)";
	
	
	public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao){
		this.keyGeneratorDao = keyGeneratorDao;
	}

	public void setAlertManagementService(AlertManagementService alertManagementService) {
		this.alertManagementService = alertManagementService;
	}

	/**
	 * An ID with text means the group already exists and is updated in place, while a null or
	 * blank ID inserts a new row under a generated key. Either way the group's ID is returned, and
	 * Spring evicts the 'getAlertStatuses' cache entry once the method returns normally.
	 */
	@Override
	@CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
	public String saveAlertGroup(AlertGroup alertGroup) {
		String alertGroupId;
				
		if(StringUtils.hasText(alertGroup.getId())){
			alertGroupId = alertGroup.getId();
			updateAlertGroup(alertGroup);
		} else {
			alertGroupId = insertAlertGroup(alertGroup);
		}		
		
		return alertGroupId;
	}
	
	/**
	 * Takes a new key before inserting and binds it as NUMERIC, although it travels as a String;
	 * the same String is returned to the caller.
	 */
	private String insertAlertGroup(AlertGroup alertGroup){
		String alertGroupId = getNextAlertGroupId();

		getJdbcTemplate().update(
				SQL_INSERT_ALERT_GROUP,
				new Object[] { 
					alertGroupId,
					alertGroup.getName(),
					alertGroup.getDisplayDbType(),
					alertGroup.getDescription() 
				}, new int[] { 
					Types.NUMERIC,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.VARCHAR
				});
		return alertGroupId;
	}	
	
	/**
	 * String.valueOf turns the generated key into its text form, so a key of 42 becomes "42".
	 */
	private String getNextAlertGroupId(){
		String alertGroupId = String.valueOf(keyGeneratorDao.generateKey("CON_ALERT_GROUP", "ID"));
		return alertGroupId;
	}
	
	/**
	 * The ID goes last to match the WHERE clause; when no row has that ID, the update changes
	 * nothing and raises no error.
	 */
	private void updateAlertGroup(AlertGroup alertGroup){
		getJdbcTemplate().update(
				SQL_UPDATE_ALERT_GROUP,
				new Object[] {
					alertGroup.getName(),
					alertGroup.getDisplayDbType(),
					alertGroup.getDescription(),
					alertGroup.getId()
				}, new int[] { 
					Types.VARCHAR,
					Types.VARCHAR,
					Types.VARCHAR,
					Types.NUMERIC
				});	
	}

	/**
	 * A null group ID or a null array returns without changes; an empty array is not null and
	 * therefore removes every alert from the group.
	 */
	@Override
	@CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
	public void updateAlertGroupAlertIds(Repository repository, String alertGroupId, String[] alertIds) {
		if(alertGroupId==null || alertIds==null){
			return;
		}
	
		// This snapshot is taken before any insert, so alerts added in the first loop are never
		// seen by the removal loop below.
		List<String> existingAlertIds = getAlertGroupAlertIds(alertGroupId);
		String[] existingAlertGroupAlertIds = existingAlertIds.toArray(new String[existingAlertIds.size()]);
		for(String currentAlertId: alertIds){
		    
    		// add newly checked alerts to Group Alerts
    		if(!doesIdExistInArray(existingAlertGroupAlertIds, currentAlertId)){
   				getJdbcTemplate().update(
   						SQL_INSERT_ALERT_GROUP_ALERT,
   						new Object[] { 
							alertGroupId,
							currentAlertId
					});
   				
   				// For each database already in the group, the new alert is linked only when it has
   				// no CON_ALERT_DB row yet and the service accepts the pair; an existing row of any
   				// type is left as it is.
   				for(Integer dbId: getAlertGroupDBIds(alertGroupId)) {
   				    String dbLinkTypeInAlert = this.getDBLinkTypeInAlert(currentAlertId, dbId);
   				    if(dbLinkTypeInAlert == null) {
   				        if(alertManagementService.isAlertDatabaseValid(repository, currentAlertId, dbId))
   				            getJdbcTemplate().update(
    	                        AlertGroupDaoImpl.SQL_INSERT_ALERT_DATABASE,
    	                        new Object[] {
    	                            currentAlertId,
    	                            dbId,
    	                            AlertLinkType.GROUP.getKey()
    	                        });
   				    }
   				}
    		}
		}
		
		// now remove unchecked Alerts from Group Alerts
		for(String alertId : existingAlertGroupAlertIds){
		    
		    // The membership row is deleted first because the check below counts the remaining
		    // memberships, and this group would otherwise still count as pairing the alert with
		    // the database.
		    if(!doesIdExistInArray(alertIds, alertId)){
		        getJdbcTemplate().update(
						AlertGroupDaoImpl.SQL_DELETE_ALERT_GROUP_ALERT_BY_ALERT_ID,
						alertGroupId, alertId);
		        
		        for(Integer dbId: getAlertGroupDBIds(alertGroupId)) {
                    String dbLinkTypeInAlert = this.getDBLinkTypeInAlert(alertId, dbId);
                    // Only group-type links are removed, and only when no other group still holds
                    // this alert together with this database. Example: alert 5 leaves group A, but
                    // group B holds alert 5 and database 3, so the 5/3 link is kept.
                    if(AlertLinkType.GROUP.getKey().equalsIgnoreCase(dbLinkTypeInAlert) &&
                            !isExistingAlertIdAndDBIdInAlertGroup(alertId, dbId)) {
                        getJdbcTemplate().update(
                                AlertGroupDaoImpl.SQL_DELETE_ALERT_DATABASE,
                                alertId, dbId);
                    }
                }
		    }
		}
	}

	/**
	 * Any DataAccessException, including the one queryForObject raises when no row matches, yields
	 * null, which callers read as "no link".
	 */
	private String getDBLinkTypeInAlert(String alertId, Integer dbId) {
        Object[] args = {alertId, dbId};
        try {
            return getJdbcTemplate().queryForObject(SQL_GET_DB_LINK_TYPE_IN_ALERT, args, String.class);
        } catch (DataAccessException exception) {
            return null;
        }
	}

    /**
     * The same null guard applies as for alert IDs; an empty list removes every database from the
     * group.
     */
    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
	public void updateAlertGroupDBIds(Repository repository, String alertGroupId, List<Integer> dbIds) {
		if(alertGroupId==null || dbIds==null){
			return;
		}

		// This snapshot is taken before inserts, so databases added in the first loop are not
		// removed by the second.
		List<Integer> currentDBIds = getAlertGroupDBIds(alertGroupId);
		
		for(Integer currentDBId: dbIds){
    		// add newly checked DBs to AlertGroupDBs
    		if(!currentDBIds.contains(currentDBId)){
    			getJdbcTemplate().update(
    					SQL_INSERT_ALERT_GROUP_DB,
    					new Object[] { 
    							alertGroupId,
    							currentDBId
    					});
    			
    			List<String> alertids = getAlertGroupAlertIds(alertGroupId);
    			 // update alert database linking table.(CON_ALERT_DB)
                for(String alertId : alertids) {
                    // Validity is checked before the link type. A pair with no row gets a new
                    // group link, a rule link is converted to a group link, and any other type is
                    // left unchanged.
                    if(alertManagementService.isAlertDatabaseValid(repository, alertId, currentDBId)) {
                        String dbLinkTypeInAlert = this.getDBLinkTypeInAlert(alertId, currentDBId);
                        if(dbLinkTypeInAlert == null) {
                            // create link with current database and alert
                            getJdbcTemplate().update(
                                    AlertGroupDaoImpl.SQL_INSERT_ALERT_DATABASE,
                                    new Object[] {
                                        alertId,
                                        currentDBId,
                                        AlertLinkType.GROUP.getKey()
                                    });
                            
                        } else if(AlertLinkType.RULE.getKey().equals(dbLinkTypeInAlert)) {
                            // make the existing link group based so that the group is used to calculate alert level.
                            getJdbcTemplate().update(
                                    AlertGroupDaoImpl.SQL_UPDATE_ALERT_DATABASE_TO_GROUP_BASED,
                                    new Object[] {
                                        alertId,
                                        currentDBId
                                    });
                        }
                    }
                }
    		}
		}
		
		// now remove unchecked DBs from AlertGroupDBs 
		for(Integer currentDBId: currentDBIds){
		    if(!dbIds.contains(currentDBId)){
				// The membership is removed before the loop so that
				// isExistingAlertIdAndDBIdInAlertGroup no longer counts this group for the
				// database.
				getJdbcTemplate().update(
						AlertGroupDaoImpl.SQL_DELETE_ALERT_GROUP_DB_BY_DB_ID,
		    					alertGroupId, currentDBId);
				
				for(String alertId : getAlertGroupAlertIds(alertGroupId)){
				    String dbLinkTypeInAlert = this.getDBLinkTypeInAlert(alertId, currentDBId);
				    if(AlertLinkType.GROUP.getKey().equalsIgnoreCase(dbLinkTypeInAlert) && !isExistingAlertIdAndDBIdInAlertGroup(alertId, currentDBId)) {
				        getJdbcTemplate().update(
		                    AlertGroupDaoImpl.SQL_DELETE_ALERT_DATABASE,
		                    alertId, currentDBId);
				    }
				}
			}
		}
	}

	/**
	 * This is a linear scan with equals, and an empty array gives false.
	 */
	private boolean doesIdExistInArray(String[] array, String id){
	    for(String current: array){
	        if(current.equals(id)){
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Returns true when at least one group, with memberships as they stand at the time of the
	 * call, contains both the alert and the database.
	 */
	private boolean isExistingAlertIdAndDBIdInAlertGroup(String alertId, Integer dbId) {
        Object[] args = {alertId, dbId};
        int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), AlertGroupDaoImpl.SQL_GET_EXISTING_ALERT_ID_AND_DB_ID_IN_ALERT_GROUP, args);
        return (count != 0);
	}
	
	/**
	 * Removes the group row, then its alert and database memberships, and then the group-type
	 * CON_ALERT_DB links that no other group still backs.
	 */
	@Override
	@CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
	public void deleteAlertGroup(String alertGroupId){
		getJdbcTemplate().update(
    			AlertGroupDaoImpl.SQL_DELETE_ALERT_GROUP,
				new Object[] { 
					alertGroupId 
				});
		
		// The member IDs must be read before the membership rows are deleted below; after that,
		// both queries return empty lists.
		List<String> alertids = getAlertGroupAlertIds(alertGroupId);
		List<Integer> dbIds = getAlertGroupDBIds(alertGroupId);
		
		getJdbcTemplate().update(
    			AlertGroupDaoImpl.SQL_DELETE_ALERT_GROUP_ALERT,
				new Object[] { 
					alertGroupId 
				});
		getJdbcTemplate().update(
				AlertGroupDaoImpl.SQL_DELETE_ALERT_GROUP_DB,
				new Object[] { 
					alertGroupId 
				});
		
		// remove relationships from CON_ALERT_DB
		for(Integer dbId: dbIds){
		    for(String alertId : alertids){
		        String dbLinkTypeInAlert = this.getDBLinkTypeInAlert(alertId, dbId);
                if(AlertLinkType.GROUP.getKey().equalsIgnoreCase(dbLinkTypeInAlert) && !isExistingAlertIdAndDBIdInAlertGroup(alertId, dbId)) {
                    getJdbcTemplate().update(
                        AlertGroupDaoImpl.SQL_DELETE_ALERT_DATABASE,
                        alertId, dbId);
                }
                
		    }
		}
		
	}
	
	@Override
	public List<AlertGroup> getAlertGroups(){
		return getJdbcTemplate().query(
    			AlertGroupDaoImpl.SQL_GET_ALERT_GROUPS, 
    			new AlertGroupRowMapper());
	}
	
	@Override
	public List<String> getAlertGroupAlertIds(String alertGroupId){
		return getJdbcTemplate().query(
    			AlertGroupDaoImpl.SQL_GET_ALERTS_IN_ALERT_GROUP, 
				new Object[] { 
    				alertGroupId
				},
				new RowMapper<String>() {
					public String mapRow(ResultSet resultSet, int i) throws SQLException {
						return resultSet.getString(1);
					}
				});
	}
	
	
	@Override
	public List<Integer> getAlertGroupDBIds(String alertGroupId){
		return getJdbcTemplate().query(
    			AlertGroupDaoImpl.SQL_GET_DBS_IN_ALERT_GROUP, 
				new Object[] { 
    				alertGroupId
				},
				new RowMapper<Integer>() {
					public Integer mapRow(ResultSet resultSet, int i) throws SQLException {
						return NumberUtils.tryParseInt(resultSet.getString(1));
					}
				});
	}
	
	/**
	 * Reports whether the name clashes with another group. Without an ID (a new group), any row
	 * with the name counts. With an ID, only a group with a different ID counts: if "Prod" belongs
	 * to group "7", checking "Prod" for "7" gives false, and for "9" gives true.
	 */
	@Override
	public boolean isExistingAlertGroupObject(String alertGroupName, String alertGroupId) {
		if (!StringUtils.hasText(alertGroupId)) {
			Object[] args = {alertGroupName};
			int[] types = {Types.VARCHAR};
			int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), AlertGroupDaoImpl.SQL_GET_EXISTING_ALERT_GROUP, args, types);
			return (count != 0);
		} else {
			AlertGroup existingAlertGroup = getAlertGroupByName(alertGroupName);
			if(existingAlertGroup==null){
				return false;
			} else {
				return !existingAlertGroup.getId().equals(alertGroupId);
			}
		}
	}
	
	/**
	 * Returns the first row found, or null when no group has the name; the query sets no order.
	 */
	@Override
	public AlertGroup getAlertGroupByName(String alertGroupName){
		
		List<AlertGroup> alertGroups = getJdbcTemplate().query(
    			AlertGroupDaoImpl.SQL_GET_ALERT_GROUP_BY_NAME, 
    			new Object[] {alertGroupName},
    					new AlertGroupRowMapper());
		
		AlertGroup alertGroupResult = null;
		if(!alertGroups.isEmpty()){
			alertGroupResult = alertGroups.get(0);
		}
		return alertGroupResult;
	}

	@Override
	public AlertGroup getAlertGroupById(String alertGroupId){
		
		List<AlertGroup> alertGroups = getJdbcTemplate().query(
    			AlertGroupDaoImpl.SQL_GET_ALERT_GROUP_BY_ID, 
    			new Object[] {alertGroupId},
    					new RowMapper<AlertGroup>() {
							public AlertGroup mapRow(ResultSet resultSet, int i) throws SQLException {
								String alertGroupId = resultSet.getString("ID");
								String name = resultSet.getString("NAME");
								String displayDbType = resultSet.getString("DB_TYPE");						
								String description = resultSet.getString("DESCRIPTION");
								DatabaseType dbType = DatabaseType.fromString(displayDbType);
								if(dbType==DatabaseType.UNKNOWN){
									dbType = null;
								}
								return new AlertGroup(alertGroupId, name, dbType, description);
							}
						});
		
		AlertGroup alertGroupResult = null;
		if(!alertGroups.isEmpty()){
			alertGroupResult = alertGroups.get(0);
		}
		return alertGroupResult;
	}
	
	/**
	 * Joins groups with their alert memberships and returns the groups that hold the alert,
	 * ordered by name.
	 */
	@Override
	public List<AlertGroup> getAlertGroupsByAlertId(String alertId) {
		return getJdbcTemplate().query(
    			AlertGroupDaoImpl.SQL_GET_ALERT_GROUPS_BY_ALERT_ID, 
    			new Object[] { 
    				alertId
				},
				new AlertGroupRowMapper());
	}
	
	@Override
	public List<AlertGroup> getAlertGroupsByAlertIdandDatabaseId(
			String alertId, Integer dbId) {
		
		Object[] args = {alertId, dbId};
		// Both IDs are bound with SQL type NUMERIC, even though the alert ID arrives as a String.
		int[] types = {Types.NUMERIC, Types.NUMERIC};
		
		return getJdbcTemplate().query(SQL_GET_ALERT_GROUPS_FOR_ALERT_AND_DB, args, types, new AlertGroupRowMapper());
		
	}
}
