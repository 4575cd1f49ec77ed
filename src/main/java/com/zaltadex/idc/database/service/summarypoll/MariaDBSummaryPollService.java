/*
 * Fills in repository file and object ids for MariaDB wait events during a summary poll.
 * normalizeOther walks every event of every list. An event with a file name gets a file id from
 * the MySQL file lookup. An event with a table name gets a qualified object name built from owner,
 * table and index, which is resolved first through the inherited object cache and then through the
 * object lookup DAO.
 */
package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.dao.DatabaseObjectLookupDao;
import com.zaltadex.idc.database.domain.DatabaseObject;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.SummaryPollService;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.List;

public class MariaDBSummaryPollService extends AbstractSummaryPollService implements SummaryPollService {

    @Override
    protected void normalizeOther(List<SQLWaitEventList> waitEventLists) {
        // Take DatabaseFile,DatabaseObject Constructs from MariaDB and perform lookup/normalization
        normalizeDatabaseObjects(waitEventLists);
    }

    /**
     * Take database-file,object from MariaDB objects and normalize and/or lookup in the repository
     * @param waitEventLists
     */
    private void normalizeDatabaseObjects(List<SQLWaitEventList> waitEventLists) {
        SQLWaitEventList currentWaitEventList;
        SQLWaitEvent sqlWaitEvent;

        // Loop through wait event lists and look up the file and object ids of each wait event
        int resultSize = waitEventLists.size();
        for (int i = 0; i < resultSize; i++) {

            currentWaitEventList = waitEventLists.get(i);

            int listSize = currentWaitEventList.size();
            for (int j = 0; j < listSize; j++) {
                sqlWaitEvent = currentWaitEventList.get(j);

                String tableName = sqlWaitEvent.getTableName();
                // The file lookup runs before and apart from the table check, so an event with a
                // file name but no table still gets its file id.
                handleDatabaseFile(sqlWaitEvent);

                if (StringUtils.isNotEmpty(tableName)) {
                    handleObject(tableName, sqlWaitEvent.getIndexName(), sqlWaitEvent);
                }
            }
        }
    }

    private void handleObject(String tableName, String indexName, SQLWaitEvent waitEvent) {

        String objectType = null;
        StringBuilder qualifiedName = new StringBuilder();

        if (StringUtils.isNotEmpty(tableName)) {
            // The wait resource serves as the object type unless an index name is present, which
            // switches the type to INDEX. Example: owner app, table orders, index idx_date gives
            // app.orders.idx_date of type INDEX; with no owner and no index the name is just
            // orders, typed by the wait resource.
            objectType = waitEvent.getWaitResource();

            if (StringUtils.isNotEmpty(tableName)) {
                String owner = waitEvent.getOsUsername();
                if (StringUtils.isNotEmpty(owner)) {
                    qualifiedName.append(owner).append(".");
                }
                qualifiedName.append(tableName);
                if (StringUtils.isNotEmpty(indexName)) {
                    qualifiedName.append(".").append(indexName);
                    objectType = "INDEX";
                }
            }
        }

        if (qualifiedName.length() > 0) {
            DatabaseObject databaseObject = new DatabaseObject(DatabaseObjectLookupDao.OBJECT_NOT_SPECIFIED);
            databaseObject.setNativeObjectID(NUMERIC_OVERFLOW);
            databaseObject.setObjectName(qualifiedName.toString());
            databaseObject.setObjectType(objectType);

            // The object id is written only when the lookup returns one, so a miss leaves the
            // event's existing object id in place.
            Long objectId = lookupDatabaseObject(databaseObject);
            if (objectId != null) {
                waitEvent.setObjectID(objectId);
            }
        }
    }

    private Long lookupDatabaseObject(DatabaseObject databaseObject) {
        // The cache is keyed by the object's name; on a miss the DAO is queried and its answer,
        // null included, is handed to the cache.
        Long objID = getFromDatabaseObjectCache(databaseObject.getName());
        if (objID == null) {
            objID = databaseObjectLookupDao.lookupDatabaseObject(databaseObject);
            putInDatabaseObjectCache(databaseObject.getName(), objID);
        }
        return objID;
    }

    private void handleDatabaseFile(SQLWaitEvent sqlWaitEvent) {
        String fileName = sqlWaitEvent.getFileName();
        if (StringUtils.isNotEmpty(fileName)) {
            sqlWaitEvent.setFileID(lookupFileObject(fileName));
        }
    }

    private Long lookupFileObject(String filename) {
        // MariaDB uses the same MySQL file lookup, and the conf id of the returned file record
        // becomes the event's file id.
        return databaseFileLookupDao.lookupDatabaseFileMySQL(filename).getConfId();
    }
}
