/*
 * Keeps lookup DAOs in a map keyed by the database id each one reports, so registering a second
 * DAO with the same id replaces the first.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.idc.database.dao.DatabaseFileLookupDao;

import java.util.HashMap;
import java.util.Map;

public class DatabaseFileLookupDaos {
    
	Map<Integer,DatabaseFileLookupDao> daoMap = new HashMap<>();
	
	public DatabaseFileLookupDaos() {
		
	}
	
	public void register(DatabaseFileLookupDao dao) {
		Integer id = dao.getDatabaseId();
		daoMap.put(id, dao);
	}
	
	public void unregister(DatabaseFileLookupDao dao) {
		Integer id = dao.getDatabaseId();
		daoMap.remove(id);
	}

	public DatabaseFileLookupDao getDatabaseFileLookupDao(Integer id) {
		return daoMap.get(id);
	}
}
