/*
 * Reads and writes drive definitions and file-to-drive mappings in per-database tables whose names
 * end in the database ID, which StrSubstitutor puts into each SQL template before it runs. Read
 * methods collect rows through Spring RowCallbackHandler callbacks into a single object or a list.
 * Saving a drive recomputes its directory level count, then inserts it with a generated key when
 * it has no ID and updates it otherwise. A file mapping is saved by trying an update first and
 * inserting only when no row changed. Write paths check affected-row counts with Spring Assert,
 * which throws IllegalArgumentException on a mismatch.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.domain.DataFileDrive;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.util.Assert;

/**
 * Default implementation for IODriveMappingDao against a Relational Data Store
 */
public class IODriveMappingDaoImpl extends AbstractRepositoryDao implements IODriveMappingDao {

    /**
     * Passed to the key generator as the key name, so new drive IDs come from that sequence and
     * not from the database.
     */
    private static final String CONF_DRIVE_TABLE_PREFIX = "CONF_DRIVE";
    /**
     * Each template holds a ${dbId} placeholder that is filled in as text, so each monitored
     * database has its own CONF_DRIVE_n, CONF_DRIVE_MAP_n and CONF_n tables.
     */
    private static final String GET_DATA_FILE_DRIVES = "SELECT * FROM CONF_DRIVE_${dbId} ORDER BY NAME";
    /**
     * Both path queries sort by LEVELS descending, so the drive with the deepest path comes first.
     */
    private static final String GET_DATA_FILE_DRIVES_UNIX = "SELECT * FROM CONF_DRIVE_${dbId} WHERE PATH LIKE ? ORDER BY LEVELS DESC";
    private static final String GET_EXISTING_DATA_FILE_DRIVES = "SELECT * FROM CONF_DRIVE_${dbId} WHERE UPPER(NAME) = ? OR UPPER(PATH) = ?";
    private static final String GET_DATA_FILE_DRIVES_WINDOWS = "SELECT * FROM CONF_DRIVE_${dbId} WHERE UPPER(PATH) LIKE ? ORDER BY LEVELS DESC";
    private static final String GET_DATA_FILE_DRIVE_MAPPING_DRIVE = "SELECT ID, NAME, PATH, LEVELS, CUSTOM FROM CONF_DRIVE_${dbId} WHERE ID=?";
    private static final String GET_DATA_FILE_DRIVE_MAPPING_FILE = "SELECT A.ID, A.NAME, A.PATH, A.LEVELS, A.CUSTOM FROM CONF_DRIVE_${dbId} A INNER JOIN CONF_DRIVE_MAP_${dbId} B ON B.DRIVEID = A.ID WHERE B.FILEID=?";
    private static final String INSERT_DRIVE = "INSERT INTO CONF_DRIVE_${dbId} (ID,NAME,PATH,LEVELS,CUSTOM) VALUES (?, ?, ?, ?, ?)";
    private static final String UPDATE_DATA_FILE_DRIVE_MAPPING = "UPDATE CONF_DRIVE_${dbId} SET NAME=?, PATH=?, LEVELS=? WHERE ID=?";
    /**
     * The CUSTOM = 'Y' condition limits deletion to drives added as custom; other rows are left in
     * place.
     */
    private static final String DELETE_CUSTOM_DATA_FILE_DRIVE = "DELETE FROM CONF_DRIVE_${dbId} WHERE ID=? AND CUSTOM = 'Y'";

    /**
     * Mapping rows link one FILEID to one DRIVEID; saveDataFileDriveMap relies on updating by
     * FILEID touching exactly one row.
     */
    private static final String INSERT_DRIVE_MAP = "INSERT INTO CONF_DRIVE_MAP_${dbId} (FILEID,DRIVEID) VALUES (?, ?)";
    private static final String UPDATE_DRIVE_MAP = "UPDATE CONF_DRIVE_MAP_${dbId} SET DRIVEID = ? WHERE FILEID = ?";

    /**
     * The ID > 0 condition leaves out rows with non-positive IDs.
     */
    private static final String GET_FILES_FOR_INSTANCE = "SELECT * FROM CONF_${dbId} WHERE ID > 0 ORDER BY NAME";
    private static final String GET_FILES_FOR_DRIVE = "SELECT A.NAME FROM CONF_${dbId} A INNER JOIN CONF_DRIVE_MAP_${dbId} B ON A.ID = B.FILEID WHERE B.DRIVEID = ? AND ORAFILENUM > 0 ORDER BY NAME";

    /**
     * Must be set before any insert, since insertDrive takes new IDs from it.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @Override
    public DataFileDrive getDataFileDriveForDrive(final Integer dbId, Long dataFileDriveId) {
        final DataFileDrive dataFileDrive = new DataFileDrive();
        // The RowCallbackHandler writes every matched row into the same object, so if several rows
        // came back the last one would win.
        String sqlStatement = StrSubstitutor.replace(GET_DATA_FILE_DRIVE_MAPPING_DRIVE, Map.of("dbId", dbId));
        getJdbcTemplate().query(sqlStatement, new Object[]{dataFileDriveId}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                dataFileDrive.setDriveId(rs.getLong("ID"));
                dataFileDrive.setDriveName(rs.getString("NAME"));
                dataFileDrive.setDrivePath(rs.getString("PATH"));
                dataFileDrive.setLevels(rs.getInt("LEVELS"));
                dataFileDrive.setCustom(getBooleanFromChar(rs.getString("CUSTOM")));
            }
        });
        // A match is detected by the drive ID having been set by the callback; otherwise null is
        // returned.
        if (dataFileDrive.getDriveId() != null) {
            return dataFileDrive;
        }
        return null;
    }

    @Override
    public DataFileDrive getDataFileDriveForFile(final Integer dbId, Long fileId) {
        final DataFileDrive dataFileDrive = new DataFileDrive();
        // Joins through the mapping table, so this finds the drive a file is mapped to, not a
        // drive by its own ID.
        String sqlStatement = StrSubstitutor.replace(GET_DATA_FILE_DRIVE_MAPPING_FILE, Map.of("dbId", dbId));
        getJdbcTemplate().query(sqlStatement, new Object[]{fileId}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                dataFileDrive.setDriveId(rs.getLong("ID"));
                dataFileDrive.setDriveName(rs.getString("NAME"));
                dataFileDrive.setDrivePath(rs.getString("PATH"));
                dataFileDrive.setLevels(rs.getInt("LEVELS"));
                dataFileDrive.setCustom(getBooleanFromChar(rs.getString("CUSTOM")));
            }
        });
        if (dataFileDrive.getDriveId() != null) {
            return dataFileDrive;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataFileDrive> getDataFileDrives(final Integer dbId) {
        final List<DataFileDrive> dataRows = new ArrayList<DataFileDrive>();
        String sqlStatement = StrSubstitutor.replace(GET_DATA_FILE_DRIVES, Map.of("dbId", dbId));
        getJdbcTemplate().query(sqlStatement, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                DataFileDrive dataFileDrive = new DataFileDrive();
                dataFileDrive.setDriveId(rs.getLong("ID"));
                dataFileDrive.setDriveName(rs.getString("NAME"));
                dataFileDrive.setDrivePath(rs.getString("PATH"));
                // Unlike the single-row readers, which use getInt (0 for SQL NULL), this parses
                // LEVELS from a string, so a NULL value makes Integer.valueOf throw
                // NumberFormatException.
                dataFileDrive.setLevels(Integer.valueOf(rs.getString("LEVELS")));
                dataFileDrive.setCustom(getBooleanFromChar(rs.getString("CUSTOM")));
                dataRows.add(dataFileDrive);
            }
        });

        return dataRows;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataFileDrive> getDataFileDrives(final Integer dbId, String path) {
        final List<DataFileDrive> dataRows = new ArrayList<DataFileDrive>();
        String sqlStatement = "";
        // Builds a prefix match: path "/u01" becomes "/u01%" and finds drives whose path starts
        // with /u01.
        String likePattern = path + "%";
        // Unix-style paths are matched case-sensitively; the other branch upper-cases both sides,
        // so "c:\data" becomes "C:\DATA%".
        if (FileUtils.isUnixFile(path)) {
            sqlStatement = StrSubstitutor.replace(GET_DATA_FILE_DRIVES_UNIX, Map.of("dbId", dbId));
        } else {
            sqlStatement = StrSubstitutor.replace(GET_DATA_FILE_DRIVES_WINDOWS, Map.of("dbId", dbId));
            // the Windows query compares against UPPER(PATH)
            likePattern = likePattern.toUpperCase();
        }
        getJdbcTemplate().query(sqlStatement, new Object[]{likePattern}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                DataFileDrive dataFileDrive = new DataFileDrive();
                dataFileDrive.setDriveId(rs.getLong("ID"));
                dataFileDrive.setDriveName(rs.getString("NAME"));
                dataFileDrive.setDrivePath(rs.getString("PATH"));
                dataFileDrive.setLevels(Integer.valueOf(rs.getString("LEVELS")));
                dataFileDrive.setCustom(getBooleanFromChar(rs.getString("CUSTOM")));
                dataRows.add(dataFileDrive);
            }
        });
        return dataRows;
    }

    @Override
    public List<DataFileDrive> getExistingByNameOrPath(final Integer dbId, String name, String path) {
        // Both values are upper-cased below, so null must be rejected up front.
        Assert.notNull(name, "Drive Name cannot be null");
        Assert.notNull(path, "Drive Path cannot be null");
        final List<DataFileDrive> dataRows = new ArrayList<DataFileDrive>();
        String sqlStatement = StrSubstitutor.replace(GET_EXISTING_DATA_FILE_DRIVES, Map.of("dbId", dbId));
        // Matching is case-insensitive and uses OR, so a drive sharing either the name or the path
        // counts as existing, and the list may hold more than one drive.
        getJdbcTemplate().query(sqlStatement, new Object[]{name.toUpperCase(), path.toUpperCase()}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                DataFileDrive dataFileDrive = new DataFileDrive();
                dataFileDrive.setDriveId(rs.getLong("ID"));
                dataFileDrive.setDriveName(rs.getString("NAME"));
                dataFileDrive.setDrivePath(rs.getString("PATH"));
                dataFileDrive.setLevels(Integer.valueOf(rs.getString("LEVELS")));
                dataFileDrive.setCustom(getBooleanFromChar(rs.getString("CUSTOM")));
                dataRows.add(dataFileDrive);
            }
        });
        return dataRows;
    }

    @Override
    public List<String> getFilesOnInstance(final Integer dbId) {
        final List<String> dataRows = new ArrayList<String>();
        String sqlStatement = StrSubstitutor.replace(GET_FILES_FOR_INSTANCE, Map.of("dbId", dbId));
        getJdbcTemplate().query(sqlStatement, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                dataRows.add(rs.getString("NAME"));
            }
        });
        return dataRows;
    }

    @Override
    public List<String> getFilesOnDrive(final Integer dbId, Long driveId) {
        final List<String> dataRows = new ArrayList<String>();
        String sqlStatement = StrSubstitutor.replace(GET_FILES_FOR_DRIVE, Map.of("dbId", dbId));
        // The ORAFILENUM > 0 condition keeps only files with a positive file number.
        getJdbcTemplate().query(sqlStatement, new Object[]{driveId}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                dataRows.add(rs.getString("NAME"));
            }
        });
        return dataRows;
    }

    @Override
    public void saveDataFileDrive(Integer dbId, DataFileDrive dataFileDrive) {
        // Levels are always recomputed from the path, so any levels value the caller set is
        // overwritten before insert or update.
        dataFileDrive.setLevels(FileUtils.getDirectoryLevels(dataFileDrive.getDrivePath(), false));
        if (dataFileDrive.getDriveId() == null) {
            insertDrive(dbId, dataFileDrive);
        } else {
            updateDataFileDrive(dbId, dataFileDrive);
        }
    }

    /**
     * The new key is fetched before the insert but copied to the object only after the insert
     * reports exactly one row, so a failed insert leaves the drive ID null.
     */
    private void insertDrive(Integer dbId, final DataFileDrive dataFileDrive) {
        final Long newId = keyGeneratorDao.generateKey(CONF_DRIVE_TABLE_PREFIX);
        String sqlStatement = StrSubstitutor.replace(INSERT_DRIVE, Map.of("dbId", dbId));
        Assert.isTrue(getJdbcTemplate().update(sqlStatement,
                        new PreparedStatementSetter() {
                            @Override
                            public void setValues(PreparedStatement ps) throws SQLException {
                                ps.setLong(1, newId);
                                ps.setString(2, dataFileDrive.getDriveName());
                                ps.setString(3, dataFileDrive.getDrivePath());
                                ps.setInt(4, dataFileDrive.getLevels());
                                ps.setString(5, getCharFromBoolean(dataFileDrive.getCustom()));
                            }
                        }
                ) == 1,
                "Failed to insert dataFileDrive file! " + dataFileDrive.toString());
        dataFileDrive.setDriveId(newId);
    }

    /**
     * CUSTOM is not part of the update, so a drive's custom flag stays as it was when first
     * inserted.
     */
    private void updateDataFileDrive(Integer dbId, final DataFileDrive dataFileDrive) {
        String sqlStatement = StrSubstitutor.replace(UPDATE_DATA_FILE_DRIVE_MAPPING, Map.of("dbId", dbId));
        Assert.isTrue(getJdbcTemplate().update(sqlStatement,
                        new PreparedStatementSetter() {
                            @Override
                            public void setValues(PreparedStatement ps) throws SQLException {
                                ps.setString(1, dataFileDrive.getDriveName());
                                ps.setString(2, dataFileDrive.getDrivePath());
                                ps.setInt(3, dataFileDrive.getLevels());
                                ps.setLong(4, dataFileDrive.getDriveId());
                            }
                        }
                ) == 1,
                "Failed to update dataFileDrive file! " + dataFileDrive.toString());
    }

    @Override
    public void saveDataFileDriveMap(Integer dbId, Long fileId, Long driveId) {
        // Upsert by trying the update first: for a file with no mapping, the update returns 0, the
        // insert then returns 1 and the assertion passes.
        int result = updateDriveMap(dbId, fileId, driveId);
        if (result == 0) {
            result = insertDriveMap(dbId, fileId, driveId);
        }
        // Also fails if the update changed several rows, because result would be greater than 1.
        Assert.isTrue(result == 1,
                "Failed to update or insert DataFileDrive mapping! " + "Database ID: " + dbId
                        + ", File ID: " + fileId + ", Drive ID: " + driveId);
    }

    private int insertDriveMap(Integer dbId, final Long fileId, final Long driveId) {
        String sqlStatement = StrSubstitutor.replace(INSERT_DRIVE_MAP, Map.of("dbId", dbId));
        return getJdbcTemplate().update(sqlStatement,
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        ps.setLong(1, fileId);
                        ps.setLong(2, driveId);
                    }
                }
        );
    }

    private int updateDriveMap(Integer dbId, final Long fileId, final Long driveId) {
        String sqlStatement = StrSubstitutor.replace(UPDATE_DRIVE_MAP, Map.of("dbId", dbId));
        return getJdbcTemplate().update(sqlStatement,
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        // Parameter order follows UPDATE_DRIVE_MAP, where DRIVEID is set before
                        // the FILEID condition.
                        ps.setLong(1, driveId);
                        ps.setLong(2, fileId);
                    }
                }
        );
    }

    @Override
    public int deleteDataFileDrive(Integer dbId, Long dataFileDriveId) {
        String sqlStatement = StrSubstitutor.replace(DELETE_CUSTOM_DATA_FILE_DRIVE, Map.of("dbId", dbId));
        // Returns the count of deleted rows, which is 0 when the ID is missing or the drive is not
        // custom.
        return getJdbcTemplate().update(sqlStatement, new Object[]{dataFileDriveId});
    }

    private Boolean getBooleanFromChar(String charValue) {
        // Case-insensitive, so "y" also gives true; null and any other value give false.
        if ("Y".equalsIgnoreCase(charValue)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private String getCharFromBoolean(Boolean booleanValue) {
        // Unboxes the value, so a null custom flag throws NullPointerException while the insert is
        // running.
        if (booleanValue) {
            return "Y";
        }
        return "N";
    }

}
