/*
 * Reads and writes per-database read and write warning and critical thresholds in
 * CON_IO_THRESHOLDS, with rows in CON_IO_EXCLUSIONS marking a threshold as excluded. Reads go
 * through getThresholdsImpl, which left-joins the exclusion table so each threshold row carries an
 * exclude flag. getThresholds wraps those rows in an IOThresholds. getThresholdNodes first builds
 * a tree of default, instance, drive and file nodes from per-database CONF tables, then hangs the
 * stored thresholds on the matching nodes. Writes try an update and fall back to an insert, then
 * bring the exclusion row in line. Deletes remove the exclusion before the threshold.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.iostats.domain.IOThreshold;
import com.zaltadex.iwc.iostats.domain.IOThresholdNode;
import com.zaltadex.iwc.iostats.domain.IOThresholdType;
import com.zaltadex.iwc.iostats.domain.IOThresholds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

public class IOThresholdsDaoImpl extends AbstractRepositoryDao implements IOThresholdsDao {

	private static final String GET_DEFAULT_THRESHOLDS = "SELECT * FROM CON_IO_THRESHOLDS WHERE TYPE = ?";
	private static final String GET_THRESHOLDS_FOR_DB = "SELECT A.ID, A.TYPE, A.READ_WARNING, A.READ_CRITICAL, A.WRITE_WARNING, A.WRITE_CRITICAL, A.TAKE_FROM, B.DBID "
			+ "FROM CON_IO_THRESHOLDS A LEFT OUTER JOIN CON_IO_EXCLUSIONS B "
			+ "ON A.DBID=B.DBID AND A.TYPE=B.TYPE AND A.ID=B.ID "
			+ "WHERE A.DBID = ?";
	private static final String GET_INSTANCE_INFO_FOR_THRESHOLDS = "SELECT NAME FROM COND WHERE ID = ?";
	private static final String GET_DRIVE_INFO_FOR_THRESHOLDS = "SELECT ID, NAME, PATH FROM CONF_DRIVE_${dbId} ORDER BY NAME";
	private static final String GET_FILE_INFO_FOR_THRESHOLDS = "SELECT A.FILEID, A.DRIVEID, B.NAME FROM CONF_DRIVE_MAP_${dbId} A INNER JOIN CONF_${dbId} B ON A.FILEID = B.ID ORDER BY NAME";
	private static final String INSERT_THRESHOLD = "INSERT INTO CON_IO_THRESHOLDS (DBID,TYPE,ID,READ_WARNING,READ_CRITICAL,WRITE_WARNING,WRITE_CRITICAL,TAKE_FROM) "
			+ "VALUES (?,?,?,?,?,?,?,?)";
	private static final String UPDATE_THRESHOLD = "UPDATE CON_IO_THRESHOLDS SET READ_WARNING=?,READ_CRITICAL=?,WRITE_WARNING=?,WRITE_CRITICAL=?,TAKE_FROM=? WHERE DBID=? AND TYPE=? AND ID=?";
	private static final String DELETE_THRESHOLDS = "DELETE FROM CON_IO_THRESHOLDS WHERE DBID=?";
	private static final String DELETE_THRESHOLD_TYPE = "DELETE FROM CON_IO_THRESHOLDS WHERE DBID=? AND TYPE=? AND ID=?";
	private static final String INSERT_EXCLUSION = "INSERT INTO CON_IO_EXCLUSIONS (DBID,TYPE,ID) VALUES (?,?,?)";
	private static final String DELETE_EXCLUSION = "DELETE FROM CON_IO_EXCLUSIONS WHERE DBID=? AND TYPE=? AND ID=?";

	/**
	 * Loads the GLOBAL-type row as the defaults. queryForObject throws
	 * EmptyResultDataAccessException when no row exists, and that case falls back quietly to
	 * getIgniteThresholds. Any other failure, such as more than one GLOBAL row or a value
	 * toInteger cannot parse, is logged as a warning before the same fallback.
	 */
	@Override
	public IOThreshold getDefaultThresholds() {
		try {
			return getJdbcTemplate().queryForObject(GET_DEFAULT_THRESHOLDS, new Object[] {IOThresholdType.GLOBAL.getDbValue()},
					new RowMapper<IOThreshold>() {
						@Override
						public IOThreshold mapRow(ResultSet rs, int rowNum) throws SQLException {
							IOThreshold ioThreshold = new IOThreshold();
							ioThreshold.setDbId(rs.getInt("DBID"));
							ioThreshold.setId(rs.getLong("ID"));
							ioThreshold.setThresholdType(IOThresholdType.fromDbValue(rs.getString("TYPE")));
							ioThreshold.setReadWarning(toInteger(rs.getObject("READ_WARNING")));
							ioThreshold.setReadCritical(toInteger(rs.getObject("READ_CRITICAL")));
							ioThreshold.setWriteWarning(toInteger(rs.getObject("WRITE_WARNING")));
							ioThreshold.setWriteCritical(toInteger(rs.getObject("WRITE_CRITICAL")));
							// A default row never inherits and is never excluded, whatever the
							// table holds.
							ioThreshold.setInheritFrom(null);
							ioThreshold.setExclude(Boolean.FALSE);
							return ioThreshold;
						}
					});
		} catch (Exception e) {
			if (!(e instanceof EmptyResultDataAccessException)) {
				logger.warn("Error getting default threshold values. Using default values.", e);
			}
			return getIgniteThresholds();
		}

	}

	/**
	 * Built-in fallback of warning 10 and critical 20 for both read and write, under the same -1
	 * ids that saveIOThreshold forces onto GLOBAL rows. Unlike the mapped default row, exclude and
	 * inheritFrom are not set here.
	 */
	@Override
	public IOThreshold getIgniteThresholds() {
		IOThreshold t = new IOThreshold();
		t.setDbId(-1);
		t.setId(-1L);
		t.setThresholdType(IOThresholdType.GLOBAL);
		t.setReadWarning(10);
		t.setReadCritical(20);
		t.setWriteWarning(10);
		t.setWriteCritical(20);
		return t;
	}

	@Override
	public IOThresholds getThresholds(Integer dbId) {
		IOThresholds ioThresholds = new IOThresholds();
		List<IOThreshold> allThresholds = getThresholdsImpl(dbId);
		for (IOThreshold threshold : allThresholds) {
			ioThresholds.addThreshold(threshold);
		}
		return ioThresholds;
	}

	@Override
	public IOThresholdNode getThresholdNodes(Integer dbId, IOThreshold defaultThresholds) {
		// The root holds the defaults passed in by the caller. Its ID of -1 matches the GLOBAL
		// placeholder id.
		IOThresholdNode rootNode = new IOThresholdNode();
		rootNode.setName("Default Thresholds");
		rootNode.setId(-1L);
		rootNode.setThresholdType(IOThresholdType.GLOBAL);
		rootNode.setThreshold(defaultThresholds);

		// Populate the entire tree of objects
		String instanceName = getInstanceName(dbId);
		IOThresholdNode instanceNode = new IOThresholdNode();
		instanceNode.setId(dbId.longValue());
		instanceNode.setThresholdType(IOThresholdType.INSTANCE);
		instanceNode.setName(instanceName);
		rootNode.addChildThreshold(instanceNode);

		Map<Long, IOThresholdNode> driveNodes = new LinkedHashMap<>();
		// Drive nodes are indexed by drive ID so that files and drive thresholds can find them
		// later. The LinkedHashMap keeps the ORDER BY NAME sequence for the children.
		Map<Long, DriveInfo> driveInfo = getDriveInfo(dbId);
		for (DriveInfo dbDriveInfo : driveInfo.values()) {
			IOThresholdNode node = new IOThresholdNode();
			node.setId(dbDriveInfo.driveId);
			node.setThresholdType(IOThresholdType.DRIVE);
			node.setName(dbDriveInfo.name);
			node.setPath(dbDriveInfo.path);
			instanceNode.addChildThreshold(node);
			driveNodes.put(dbDriveInfo.driveId, node);
		}

		Map<Long, IOThresholdNode> fileNodes = new LinkedHashMap<>();
		Map<Long, FileInfo> fileInfo = getFileInfo(dbId);
		for (FileInfo dbFileInfo : fileInfo.values()) {
			IOThresholdNode driveNode = driveNodes.get(dbFileInfo.driveId);
			// A file whose drive is missing from the drive map is logged and left out of the tree.
			// Any threshold stored for that file is then dropped as well.
			if (driveNode != null) {
				IOThresholdNode node = new IOThresholdNode();
				node.setId(dbFileInfo.fileId);
				node.setThresholdType(IOThresholdType.FILE);
				node.setPath(dbFileInfo.path);
				driveNode.addChildThreshold(node);
				fileNodes.put(dbFileInfo.fileId, node);
			} else {
				logger.warn("Could not find drive for file: {}", dbFileInfo);
			}
		}

		// Now update each node with any thresholds that are set
		List<IOThreshold> thresholds = getThresholdsImpl(dbId);
		// Thresholds are attached only after the whole tree exists, because they are looked up by
		// node ID. A GLOBAL row stored under this dbId also lands on the instance node. When
		// several rows hit the same node, the last row returned wins. Drive and file thresholds
		// with no matching node are dropped without a log.
		for (IOThreshold threshold : thresholds) {
			if (threshold.isGlobal() || threshold.isInstance()) {
				instanceNode.setThreshold(threshold);
			} else if (threshold.isDrive()) {
				IOThresholdNode node = driveNodes.get(threshold.getId());
				if (node != null) {
					node.setThreshold(threshold);
				}
			} else if (threshold.isFile()) {
				IOThresholdNode node = fileNodes.get(threshold.getId());
				if (node != null) {
					node.setThreshold(threshold);
				}
			}
		}
		return rootNode;
	}

	/**
	 * queryForObject throws EmptyResultDataAccessException when COND has no row for the id, which
	 * aborts building the tree.
	 */
	private String getInstanceName(final Integer dbId) {
		return getJdbcTemplate().queryForObject(GET_INSTANCE_INFO_FOR_THRESHOLDS, new Object[] {dbId}, String.class);
	}

	/**
	 * Drive tables are named per database, so the dbId is spliced into the SQL text rather than
	 * bound: with dbId 7 the query reads CONF_DRIVE_7. Map.of throws NullPointerException for a
	 * null dbId. A repeated drive ID replaces the earlier entry.
	 */
	private Map<Long, DriveInfo> getDriveInfo(final Integer dbId) {
		final String rawSql = GET_DRIVE_INFO_FOR_THRESHOLDS;
		final Map<String, Object> values = Map.of("dbId", dbId);
		final String sql = StrSubstitutor.replace(rawSql, values);

		final Map<Long, DriveInfo> dataRows = new LinkedHashMap<>();
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				DriveInfo info = new DriveInfo();
				info.driveId = rs.getLong("ID");
				info.name = rs.getString("NAME");
				info.path = rs.getString("PATH");
				dataRows.put(info.driveId, info);
			}
		});
		return dataRows;
	}

	/**
	 * Uses the same substitution as getDriveInfo, joining CONF_DRIVE_MAP_<dbId> to CONF_<dbId> to
	 * get file names. The NAME column is stored in the path field. A file id mapped to several
	 * drives keeps only the last row read.
	 */
	private Map<Long, FileInfo> getFileInfo(final Integer dbId) {
		final String rawSql = GET_FILE_INFO_FOR_THRESHOLDS;
		final Map<String, Object> values = Map.of("dbId", dbId);
		final String sql = StrSubstitutor.replace(rawSql, values);

		final Map<Long, FileInfo> dataRows = new LinkedHashMap<>();
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				FileInfo info = new FileInfo();
				info.fileId = rs.getLong("FILEID");
				info.driveId = rs.getLong("DRIVEID");
				info.path = rs.getString("NAME");
				dataRows.put(info.fileId, info);
			}
		});
		return dataRows;
	}

	/**
	 * DbId comes from the argument, not from the row. A null TAKE_FROM leaves inheritFrom unset.
	 * B.DBID is non-null only when the outer join found a matching exclusion, and that sets the
	 * exclude flag.
	 */
	private List<IOThreshold> getThresholdsImpl(Integer dbId) {
		final List<IOThreshold> dataRows = new ArrayList<>();
		getJdbcTemplate().query(GET_THRESHOLDS_FOR_DB, new Object[] {dbId}, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				IOThreshold ioThreshold = new IOThreshold();
				ioThreshold.setDbId(dbId);
				ioThreshold.setId(rs.getLong("ID"));
				ioThreshold.setThresholdType(IOThresholdType.fromDbValue(rs.getString("TYPE")));
				ioThreshold.setReadWarning(toInteger(rs.getObject("READ_WARNING")));
				ioThreshold.setReadCritical(toInteger(rs.getObject("READ_CRITICAL")));
				ioThreshold.setWriteWarning(toInteger(rs.getObject("WRITE_WARNING")));
				ioThreshold.setWriteCritical(toInteger(rs.getObject("WRITE_CRITICAL")));
				final String takeFrom = rs.getString("TAKE_FROM");
				if (takeFrom != null) {
					ioThreshold.setInheritFrom(IOThresholdType.fromDbValue(takeFrom));
				}
				ioThreshold.setExclude(rs.getObject("DBID") == null ? Boolean.FALSE : Boolean.TRUE);
				dataRows.add(ioThreshold);
			}
		});
		return dataRows;
	}

	/**
	 * Converts a numeric column of any JDBC type to Integer through its string form, and keeps SQL
	 * NULL as null. A value like 12.5 makes Integer.valueOf throw NumberFormatException.
	 */
	private Integer toInteger(Object obj) {
		if (obj != null) {
			return Integer.valueOf(obj.toString());
		}
		return null;
	}

	/**
	 * Upserts one threshold: the update runs first, and the insert runs only when no row matched.
	 * GLOBAL thresholds are forced onto the -1/-1 key with no exclusion or inheritance. Once a row
	 * is written, the exclusion table follows the exclude flag, which must be non-null because it
	 * is unboxed. After a fresh insert, insertIOThreshold has already added the exclusion, and
	 * insertExclusion swallows a DataIntegrityViolationException from the repeat. Assert.isTrue
	 * throws IllegalArgumentException unless exactly one row was touched.
	 */
	@Override
	public void saveIOThreshold(final IOThreshold threshold) {
		if (threshold.isGlobal()) {
			threshold.setId(-1L);
			threshold.setDbId(-1);
			threshold.setExclude(Boolean.FALSE);
			threshold.setInheritFrom(null);
		}
		int rowsAffected = updateIOThreshold(threshold);
		if (rowsAffected == 0) {
			rowsAffected = insertIOThreshold(threshold);
		}
		if (rowsAffected > 0) {
			if (threshold.getExclude()) {
				insertExclusion(threshold);
			} else {
				deleteExclusion(threshold.getDbId(), threshold.getThresholdType(), threshold.getId());
			}
		}
		Assert.isTrue(rowsAffected == 1, "Failed to update or insert IOThreshold! " + threshold);
	}

	/**
	 * Parameters follow UPDATE_THRESHOLD: the five values come first, then the DBID, TYPE, ID key.
	 * The values use setObject because toInteger can leave them null.
	 */
	private int updateIOThreshold(final IOThreshold threshold) {
		return getJdbcTemplate().update(UPDATE_THRESHOLD, new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setObject(1, threshold.getReadWarning());
				ps.setObject(2, threshold.getReadCritical());
				ps.setObject(3, threshold.getWriteWarning());
				ps.setObject(4, threshold.getWriteCritical());
				ps.setObject(5, getThresholdTypeString(threshold.getTakeFrom()));
				ps.setInt(6, threshold.getDbId());
				ps.setString(7, threshold.getThresholdType().getDbValue());
				ps.setLong(8, threshold.getId().intValue());
			}
		});
	}

	private int insertIOThreshold(final IOThreshold threshold) {
		int rowsAffected = getJdbcTemplate().update(INSERT_THRESHOLD, new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setInt(1, threshold.getDbId());
				ps.setString(2, threshold.getThresholdType().getDbValue());
				ps.setLong(3, threshold.getId());
				ps.setObject(4, threshold.getReadWarning());
				ps.setObject(5, threshold.getReadCritical());
				ps.setObject(6, threshold.getWriteWarning());
				ps.setObject(7, threshold.getWriteCritical());
				ps.setObject(8, getThresholdTypeString(threshold.getTakeFrom()));
			}
		});

		// Now add the record to the exclusion table as well, if needed
		if (threshold.getExclude()) {
			insertExclusion(threshold);
		}
		return rowsAffected;
	}

	/**
	 * A null type becomes SQL NULL in TAKE_FROM, which mirrors the read side, where a null
	 * TAKE_FROM leaves inheritFrom unset.
	 */
	private String getThresholdTypeString(IOThresholdType type) {
		return type == null ? null : type.getDbValue();
	}

	/**
	 * Spring raises DataIntegrityViolationException for constraint failures such as an existing
	 * row. Here it is logged at trace and ignored, so a repeated call for the same key does not
	 * fail the save.
	 */
	private void insertExclusion(final IOThreshold threshold) {
		try {
			getJdbcTemplate().update(INSERT_EXCLUSION, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					ps.setInt(1, threshold.getDbId());
					ps.setString(2, threshold.getThresholdType().getDbValue());
					ps.setLong(3, threshold.getId());
				}
			});
		} catch (DataIntegrityViolationException e) {
			logger.trace("Exclusion already exists for database ID [{}], {} ID [{}]. You can safely ignore this message.",
					threshold.getDbId(), threshold.getThresholdType(), threshold.getId());
		}
	}

	/**
	 * Returns the number of threshold rows deleted for the database. Exclusion rows are not
	 * touched here.
	 */
	@Override
	public int deleteThresholds(Integer dbId) {
		return getJdbcTemplate().update(DELETE_THRESHOLDS, dbId);
	}

	/**
	 * The exclusion is removed first so that none is left pointing at a deleted threshold. Only
	 * the threshold delete count is returned.
	 */
	@Override
	public int deleteThresholdType(Integer dbId, IOThresholdType type, Long id) {
		// First delete any exclusion
		deleteExclusion(dbId, type, id);
		return getJdbcTemplate().update(DELETE_THRESHOLD_TYPE, dbId, type.getDbValue(), id);
	}

	private int deleteExclusion(Integer dbId, IOThresholdType type, Long id) {
		return getJdbcTemplate().update(DELETE_EXCLUSION, dbId, type.getDbValue(), id);
	}

	/**
	 * Holds one CONF_DRIVE_<dbId> row; getDriveInfo keys it by driveId.
	 */
	private static class DriveInfo {
		Long driveId;
		String name;
		String path;
	}

	/**
	 * path holds the file NAME from CONF_<dbId>. driveId links the file to its drive node.
	 */
	private static class FileInfo {
		Long fileId;
		Long driveId;
		String path;
	}

}
