/*
 * Maps native database object ids to internal ids kept in the repository table CONOBJ_ plus the
 * database id, registering objects on first sight. Only for Oracle are details fetched: one IN
 * query on dba_objects runs through the inherited template. Each found object is then matched by
 * name in the repository through repositoryJdbcTemplate, and inserted with a generated key when
 * absent. initDao must run before any lookup, because it builds the repository SQL. For other
 * database types no details are fetched, so every positive id maps to OBJECT_NO_LONGER_EXISTS.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.DatabaseObjectLookupDao;
import com.zaltadex.idc.database.domain.DatabaseObject;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.util.Assert;

public class DatabaseObjectLookupDaoJdbc extends AbstractDaoJdbc implements
    DatabaseObjectLookupDao {

    /**
     * The prefix forms the repository table name and also names the key sequence passed to
     * generateKey.
     */
    private static final String CONOBJ_TABLE_PREFIX = "CONOBJ";

    private static final String INSERT_OBJECTS_PREFIX =
        "INSERT INTO " + CONOBJ_TABLE_PREFIX + "_";
    private static final String INSERT_OBJECTS_SUFFIX =
        " (ID, NAME, OWNER, OBJECT_NAME, SUBOBJECT_NAME, OBJECT_TYPE) VALUES (?, ?, ?, ?, ?, ?)";

    private static final String IS_EXISTING_OBJECT_PREFIX =
        "SELECT MAX(ID) FROM " + CONOBJ_TABLE_PREFIX + "_";
    private static final String IS_EXISTING_OBJECT_SUFFIX =
        " WHERE NAME = ?";

    private static final String ORACLE_SELECT_OBJECT_PREFIX =
        "SELECT o.object_id, o.owner, o.object_name, o.subobject_name, o.object_type FROM dba_objects o WHERE o.object_id IN (";
    private static final String ORACLE_SELECT_OBJECT_SUFFIX = ")";

    private DatabaseType databaseType;

    private JdbcTemplate repositoryJdbcTemplate;

    private String insertObjectsSQL = null;
    private String isExistingObjectSQL = null;

    /**
     * Caches the Oracle IN-clause SQL by the number of placeholders.
     */
    private HashMap<Integer, String> oracleObjectQueryMap = new HashMap<Integer, String>();

    /**
     * Constructs an instance of <code>DatabaseObjectLookupDaoJdbc</code>.
     */
    public DatabaseObjectLookupDaoJdbc() {
    }

    /**
     * Get the database type.
     */
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * Set the database type.
     */
    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Get the repository data source.
     */
    public DataSource getRepositoryDatasSource() {
        // Returns null when no repository template has been set.
        return repositoryJdbcTemplate != null ? repositoryJdbcTemplate.getDataSource()
                                              : null;
    }

    /**
     * Set the repository data source.
     */
    public void setRepositoryDataSource(DataSource dataSource) {
        // This setter and setRepositoryJdbcTemplate write the same field, so the later call wins.
        this.repositoryJdbcTemplate = createJdbcTemplate(dataSource);
    }

    /**
     * Get the repository JDBC template.
     */
    public JdbcTemplate getRepositoryJdbcTemplate() {
        return repositoryJdbcTemplate;
    }

    /**
     * Set the repository JDBC template.
     */
    public void setRepositoryJdbcTemplate(JdbcTemplate repositoryJdbcTemplate) {
        this.repositoryJdbcTemplate = repositoryJdbcTemplate;
    }

    /**
     * Both statements embed the database id in the table name, so they are built once the id is
     * known.
     */
    protected void initDao() throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append(INSERT_OBJECTS_PREFIX);
        buf.append(getDatabaseId());
        buf.append(INSERT_OBJECTS_SUFFIX);
        insertObjectsSQL = buf.toString();

        buf = new StringBuffer();
        buf.append(IS_EXISTING_OBJECT_PREFIX);
        buf.append(getDatabaseId());
        buf.append(IS_EXISTING_OBJECT_SUFFIX);
        isExistingObjectSQL = buf.toString();
    }

    /**
     * The result holds one entry per distinct input id, and a repeated id simply overwrites the
     * same key. For [null, 42, 99] where Oracle returns only 42, null maps to
     * OBJECT_NOT_SPECIFIED, 42 to its internal id and 99 to OBJECT_NO_LONGER_EXISTS. A null or
     * empty list gives an empty map.
     */
    public Map<Long, Long> lookupDatabaseObjects(List<Long> nativeObjectIDs) {
        Map<Long, Long> objectIDs = new HashMap<Long, Long>();

        if (nativeObjectIDs != null && !nativeObjectIDs.isEmpty()) {

            Map<Long, DatabaseObject> databaseObjects = Collections.emptyMap();

            if (getDatabaseType() == DatabaseType.ORACLE) {
                // The whole list, including null or non-positive entries, is bound into the IN
                // query.
                databaseObjects = getOracleDatabaseObjects(nativeObjectIDs);
            }

            for (int i = 0, size = nativeObjectIDs.size(); i < size; i++) {
                Long nativeObjectID = nativeObjectIDs.get(i);
                Long objectID = OBJECT_NOT_SPECIFIED;

                if (nativeObjectID != null && nativeObjectID > 0) {
                    DatabaseObject databaseObject = databaseObjects.get(nativeObjectID);

                    if (databaseObject != null) {
                        // On a hit, isExistingDatabaseObject stores the found id. On a miss, the
                        // insert stores a generated one. Either way the object has an internal id
                        // for the Assert below.
                        if (!isExistingDatabaseObject(databaseObject)) {
                            insertDatabaseObject(databaseObject);
                        }
                    }

                    if (databaseObject != null) {
                        objectID = databaseObject.getObjectID();
                    } else {
                        objectID = OBJECT_NO_LONGER_EXISTS;
                    }

                    Assert.notNull(objectID,
                        "Database object [" + databaseObject + "] must have an internal ID!");
                }

                objectIDs.put(nativeObjectID, objectID);
            }
        }

        return objectIDs;
    }

    /**
     * Null input returns null. Otherwise the object is registered if needed, and its internal id
     * is returned.
     */
    public Long lookupDatabaseObject(DatabaseObject databaseObject) {
        Long objectID = null;

        if (databaseObject != null) {
            if (!isExistingDatabaseObject(databaseObject)) {
                insertDatabaseObject(databaseObject);
            }

            objectID = databaseObject.getObjectID();
        }

        return objectID;
    }

    private Map<Long, DatabaseObject> getOracleDatabaseObjects(List<Long> nativeObjectIDs) {
        final Map<Long, DatabaseObject> databaseObjects = new HashMap<Long, DatabaseObject>();

        String query = getOracleObjectQuery(nativeObjectIDs);

        logger.trace("Executing SQL [{}] with arguments {}", query, nativeObjectIDs);

        // Each list element binds to one placeholder, in list order.
        getJdbcTemplate().query(query, nativeObjectIDs.toArray(),
                new RowCallbackHandler() {

                    public void processRow(ResultSet resultSet) throws SQLException {
                        Long nativeObjectID = resultSet.getLong("object_id");
                        Assert.notNull(nativeObjectID,
                            "native object ID return from Oracle was null!");

                        DatabaseObject databaseObject = new DatabaseObject(nativeObjectID);

                        databaseObject.setOwner(resultSet.getString("owner"));
                        databaseObject.setObjectName(resultSet.getString("object_name"));
                        databaseObject.setSubObjectName(resultSet.getString("subobject_name"));
                        databaseObject.setObjectType(resultSet.getString("object_type"));

                        // The map is keyed by object_id so callers can look up by native id.
                        // Requested ids with no dba_objects row stay absent.
                        databaseObjects.put(nativeObjectID, databaseObject);
                    }
                });

        return databaseObjects;
    }

    private void insertDatabaseObject(final DatabaseObject databaseObject) {
        // The Assert requires exactly one inserted row.
        Assert.isTrue(getRepositoryJdbcTemplate().update(insertObjectsSQL,
                new PreparedStatementSetter() {

                    public void setValues(PreparedStatement pstmt) throws SQLException {
                        Assert.isNull(databaseObject.getObjectID(),
                            "New database object already has internal id!");

                        // The key is generated inside the setter, so a key is drawn only when the
                        // insert executes. The object carries it afterwards.
                        Long objectID =
                            getKeyGeneratorDao().generateKey(CONOBJ_TABLE_PREFIX);
                        databaseObject.setObjectID(objectID);

                        pstmt.setLong(1, objectID);
                        pstmt.setString(2, databaseObject.getName());
                        pstmt.setString(3, databaseObject.getOwner());
                        pstmt.setString(4, databaseObject.getObjectName());
                        pstmt.setString(5, databaseObject.getSubObjectName());
                        pstmt.setString(6, databaseObject.getObjectType());
                    }
                }) == 1, "Failed to insert database object!");
    }

    /**
     * The match is by name only. MAX(ID) always returns one row, null when no row has the name,
     * and picks the highest id when several rows share a name.
     */
    private boolean isExistingDatabaseObject(DatabaseObject databaseObject) {
        boolean existingDatabaseObject = true;


        Long objectID =
            getRepositoryJdbcTemplate().queryForObject(isExistingObjectSQL,
                new Object[] {databaseObject.getName()}, Long.class);

        if (objectID != null) {
            databaseObject.setObjectID(objectID);
        } else {
            existingDatabaseObject = false;
        }

        return existingDatabaseObject;
    }

    private String getOracleObjectQuery(List<Long> nativeObjectIDs) {
        // An empty list fails here, though lookupDatabaseObjects already skips empty input.
        Assert.notEmpty(nativeObjectIDs, "native object ID list must not be empty");

        int arrayCount = nativeObjectIDs.size();

        Integer key = arrayCount;
        String sql = oracleObjectQueryMap.get(key);

        if (sql == null) {
            StringBuffer buf = new StringBuffer();

            buf.append(ORACLE_SELECT_OBJECT_PREFIX);

            // Three ids produce "IN (?, ?, ?)", with a comma after every placeholder but the last.
            for (int i = 0; i < arrayCount; i++) {
                buf.append('?');
                if (i < arrayCount - 1) {
                    buf.append(", ");
                }
            }

            buf.append(ORACLE_SELECT_OBJECT_SUFFIX);

            sql = buf.toString();

            // Later calls with the same number of ids reuse the cached string.
            oracleObjectQueryMap.put(key, sql);
        }

        return sql;
    }

}
