/*
 * Declares lookups that resolve database objects to Long ids. One takes a single object; the other
 * takes a list of ids and returns a map of Long to Long.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.DatabaseObject;

import java.util.List;
import java.util.Map;

public interface DatabaseObjectLookupDao {

    Long OBJECT_NO_LONGER_EXISTS = Long.valueOf(-2);

    Long OBJECT_NOT_SPECIFIED = Long.valueOf(-1);

    Map<Long, Long> lookupDatabaseObjects(List<Long> objectsIds);

    Long lookupDatabaseObject(DatabaseObject databaseObject);

}
