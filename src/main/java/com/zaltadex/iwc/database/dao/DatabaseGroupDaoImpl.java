/*
 * Stores database groups in the CONDBGROUP table and records membership through the DBGROUPID
 * column of COND, using the inherited JDBC template. Saving a group either inserts a row with a
 * key from the key generator or updates the existing row and clears all its members. It then
 * assigns the given database ids, so the list replaces the membership instead of adding to it.
 * Deleting also clears membership before removing the group row. The container-database lookups
 * filter on GROUPTYPE 'CDB' and return 0 or an empty string when nothing matches.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Types;
import java.util.List;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.SqlParameterValue;

public class DatabaseGroupDaoImpl extends AbstractRepositoryDao implements DatabaseGroupDao {

    private static final String SQL_DELETE_GROUP = "delete from CONDBGROUP where ID=?";
    private static final String SQL_UNGROUP_DATABASES = "update COND set DBGROUPID=null "
        + "where DBGROUPID=?";
    private static final String SQL_UNGROUP_DATABASE = "update COND set DBGROUPID=null "
            + "where ID=?";
    /**
     * Excluding the group's own id lets a group keep its current name on rename. Matching is
     * case-insensitive because callers pass the name lower-cased.
     */
    private static final String SQL_GROUP_NAME_EXISTS = "select count(1) from CONDBGROUP where lower(NAME)=? and ID<>?";
    private static final String SQL_INSERT_GROUP = "insert into CONDBGROUP (ID,NAME,GROUPTYPE) values (?,?,?)";
    private static final String SQL_UPDATE_GROUP = "update CONDBGROUP set NAME=?, GROUPTYPE=? where ID=?";
    private static final String SQL_CDB_GROUP_BY_DATABASE_ID =  
    		"select grp.ID from CONDBGROUP grp join COND cnd on grp.ID = cnd.DBGROUPID " 
			+ "where grp.GROUPTYPE='CDB' and cnd.ID=?";
    private static final String SQL_CDB_GROUP_WITH_SIGNATURE_BY_DATABASE_ID = 
    		"select grp.SIGNATURE from CONDBGROUP grp join COND cnd on grp.ID = cnd.DBGROUPID "
    		+ "where grp.GROUPTYPE='CDB' and grp.SIGNATURE is not null and cnd.ID=?";
    private static final String SQL_GET_DATABASE_GROUP_FOR_MATCHING_CDB_GROUP_SIGNATURE= 
			"select MIN(ID) from CONDBGROUP where SIGNATURE=? and GROUPTYPE=?";
    private static final String SQL_DATABASE_GROUP_EXISTS ="select COUNT(1) from CONDBGROUP where ID = ?";
    
    /**
     * Supplies primary keys for new groups and must be injected before saveDatabaseGroup creates
     * one.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * The ungroup and the delete are separate statements, so whether they succeed or fail together
     * depends on any transaction the caller runs them in.
     */
    @Override
    public void deleteDatabaseGroup(int id) {
        // First ungroup the databases
        ungroupDatabases(id);
        
        Object[] params = { new SqlParameterValue(Types.NUMERIC, id) };
        getJdbcTemplate().update(SQL_DELETE_GROUP, params);
    }
    
    private void ungroupDatabases(int id) {
        Object[] params = { new SqlParameterValue(Types.NUMERIC, id) };
        getJdbcTemplate().update(SQL_UNGROUP_DATABASES, params);
        
    }
    
    
    @Override
    public void ungroupDatabase(String databaseId) {

        Object[] params = { new SqlParameterValue(Types.VARCHAR, databaseId) };
        getJdbcTemplate().update(SQL_UNGROUP_DATABASE, params);
        
    }
    
    
    @Override
    public long getCdbGroupByDbId(String databaseId) {
    	Object[] params = new Object[]{ databaseId };
		int[] types = new int[]{Types.NUMERIC};
		List<Long>  cdbGroupId = getJdbcTemplate().query(SQL_CDB_GROUP_BY_DATABASE_ID, params,	types, 
				(rs,row) -> rs.getLong(1) );
		// When several rows match, only the first is used. When none match, the result is 0, which
		// callers must read as "no CDB group".
		if(cdbGroupId.size()>=1) {
			return cdbGroupId.get(0);
		} 
		return 0;
    }
    
    
    @Override
    public String getCdbGroupSignatureByDbId(String databaseId) {
    	Object[] params = new Object[]{ databaseId };
		int[] types = new int[]{Types.VARCHAR};
		List<String>  cdbGroupSignature = getJdbcTemplate().query(SQL_CDB_GROUP_WITH_SIGNATURE_BY_DATABASE_ID, params,	types, 
				(rs,row) -> rs.getString(1) );
		// No matching group, or a CDB group without a signature, gives an empty string instead of
		// null.
		if(cdbGroupSignature.size()>=1) {
			return cdbGroupSignature.get(0);
		} 
		return "";
    }
    

    @Override
    public int saveDatabaseGroup(Integer id, String name,
            DatabaseGroupType groupType, List<Integer> dbIds) {
        int idToUse = 0;
        // Updating clears every current member first, so databases left out of dbIds leave the
        // group. For example, saving group 7 with [3,5] when it held [3,4] ungroups 4 and puts 3
        // and 5 in group 7.
        if (id == null) {
            // New group
            idToUse = insertDatabaseGroup(name, groupType);
        }
        else {
            idToUse = id;
            // Update existing group
            updateDatabaseGroup(id, name, groupType);
            ungroupDatabases(id);
        }
        
        // A null or empty list leaves the group with no members. Otherwise the ids are joined with
        // commas into the IN clause, so [3,5] gives "ID in (3,5)".
        if (dbIds != null && !dbIds.isEmpty()) {
            // Update databases to be in this group
            String sql = "update COND set DBGROUPID=? where ID in (" + ArrayUtils.delimit(dbIds, ",") + ")";
            Object[] params = { new SqlParameterValue(Types.NUMERIC, idToUse)};            
            getJdbcTemplate().update(sql, params);
        }
        return idToUse;
    }

    /**
     * @param name the name of the group
     * @param groupType the type of group
     * @return the generated group id
     */
    private int insertDatabaseGroup(String name, DatabaseGroupType groupType) {
        
        // Generate primary key
        int id = (int) keyGeneratorDao.generateKey("CONDBGROUP", "ID");
        Object[] params = new Object[]{ id, name, groupType.toString() };
        int[] types = new int[]{Types.NUMERIC, Types.VARCHAR, Types.VARCHAR};
        getJdbcTemplate().update(SQL_INSERT_GROUP, params, types);
        // saveDatabaseGroup uses the returned key as the group id when it assigns members.
        return id;
        
    }
    
    @Override
	public void saveDatabaseGroupWithIdentification(long cdbGroupId, String groupName, DatabaseGroupType groupType, String signature) {
    	String query =  "insert into CONDBGROUP (ID,NAME,GROUPTYPE,SIGNATURE) values (?,?,?,?)";
    	Object[] params = new Object[]{cdbGroupId, groupName, groupType.getAbbreviation(), signature};
        int[] types = new int[]{Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
		getJdbcTemplate().update(query, params, types );
	}
    
    @Override
	public String getDatabaseGroupName(long id) {
		String query = "select NAME from CONDBGROUP where ID=?"; 
		try {
			Object[] params = new Object[]{ id};
            int[] types = new int[]{Types.NUMERIC};
			// queryForObject throws IncorrectResultSizeDataAccessException when the row count is
			// not one, and the catch turns that into null.
			return getJdbcTemplate().queryForObject(query, params, types, String.class);
		} catch (IncorrectResultSizeDataAccessException e ) {
			return null;
		}
	}

    @Override
	public void addDatabasesToGroup(List<Integer> dbIds, long grpId) {
		if (dbIds != null && !dbIds.isEmpty()) {
            String sql = "update COND set DBGROUPID=? where ID in (" + ArrayUtils.delimit(dbIds, ",") + ")";
            Object[] params = { new SqlParameterValue(Types.NUMERIC, grpId)};
            getJdbcTemplate().update(sql, params);
        }
	}

	@Override
    public long getCDBDatabaseGroupBySignature(String signature) {
		String query = SQL_GET_DATABASE_GROUP_FOR_MATCHING_CDB_GROUP_SIGNATURE;
		Object[] params = new Object[]{ signature, DatabaseGroupType.CDB.getAbbreviation()};
        int[] types = new int[]{Types.VARCHAR, Types.VARCHAR};
		// MIN picks the lowest id when several CDB groups share the signature.
		return SpringJdbcUtils.queryForLong(getJdbcTemplate(), query, params, types);
	}

    /**
     * @param id the id of the group
     * @param name the name of the group
     * @param groupType the type of group
     */
    private void updateDatabaseGroup(int id, String name, DatabaseGroupType groupType) {
        
        Object[] params = new Object[]{ name, groupType.toString(), id };
        int[] types = new int[]{Types.VARCHAR, Types.VARCHAR, Types.NUMERIC};
        getJdbcTemplate().update(SQL_UPDATE_GROUP, params, types);
        
    }
    
    @Override
    public boolean getGroupNameExists(String grpName, Integer grpId) {
        
        // A null group id is replaced by -99 so that, for a new group, every row is compared. For
        // an existing group, its own row is skipped, so renaming group 7 to its current name
        // returns false.
        Object[] params = new Object[]{ grpName.toLowerCase(), grpId == null ? -99 : grpId };
        int[] types = new int[]{Types.VARCHAR, Types.INTEGER};
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), 
                SQL_GROUP_NAME_EXISTS, params, types) > 0;
    }
    
    
    @Override
    public boolean isExistingDatabaseGroup(int groupId) {
    	// Only a count of exactly one counts as existing.
    	return SpringJdbcUtils.queryForInt(getJdbcTemplate(), 
                SQL_DATABASE_GROUP_EXISTS, new Object[] {groupId}) == 1;
    }

	@Override
	public int getDatabaseGroupId(String databaseGroupName) {
		// Name matching ignores case. An IncorrectResultSizeDataAccessException from the lookup is
		// mapped to 0, so 0 means no single matching group was found.
		try {
			return SpringJdbcUtils.queryForInt(getJdbcTemplate(),
					"select ID from CONDBGROUP where lower(NAME) = ?",
					new Object[] { databaseGroupName.toLowerCase() },
					new int[] { Types.VARCHAR });
		} catch (IncorrectResultSizeDataAccessException e) {
			return 0;
		}
	}
}
