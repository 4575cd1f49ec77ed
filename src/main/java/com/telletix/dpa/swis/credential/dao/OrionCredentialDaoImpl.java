/*
 * Stores username and password credentials in the CON_ORION_CREDENTIALS table through the
 * inherited JDBC template, one row per string id. Writes and deletes are single parameterized
 * statements. Reads either fetch one row by id into a NetworkCredential or scan the whole table
 * into a map keyed by id. Each method logs only its SQL text at debug level, never the bound
 * values.
 */
package com.telletix.dpa.swis.credential.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.ignite.common.database.ColumnDataType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowCallbackHandler;

@SecurityResource
public class OrionCredentialDaoImpl extends AbstractRepositoryDao implements OrionCredentialDao {
    private static final String SQL_INSERT_CREDENTIALS = 
        "INSERT INTO CON_ORION_CREDENTIALS (ID, USERNAME, PASSWORD) VALUES (?,?,?)";
    
    private static final String SQL_DELETE_CREDENTIALS = 
        "DELETE FROM CON_ORION_CREDENTIALS WHERE ID = ?";
    
    private static final String SQL_SELECT_CREDENTIALS_BY_ID = 
        "SELECT USERNAME, PASSWORD FROM CON_ORION_CREDENTIALS WHERE ID = ?";
    
    private static final String SQL_SELECT_CREDENTIALS =
        "SELECT ID, USERNAME, PASSWORD FROM CON_ORION_CREDENTIALS";

    @Override
    @SecurityWrite(argIndex = 2)
    public void saveCredential(String id, String username, String password) {
        String sql = SQL_INSERT_CREDENTIALS;
        logger.debug("OrionCredentialDaoImpl : saveCredential() {}", sql);

        Object[] params = new Object[] {id, username, password};
        getJdbcTemplate().update(sql, params);
    }

    @Override
    public void deleteCredential(String id) {
        String sql = SQL_DELETE_CREDENTIALS;
        logger.debug("OrionCredentialDaoImpl : deleteCredential() {}", sql);

        getJdbcTemplate().update(sql, id);
    }

    @Override
    @SecurityRead(update = false, tableName = "CON_ORION_CREDENTIALS", idColumn = "ID", idColumnType = ColumnDataType.TEXTUAL, updateColumn="PASSWORD")
    public NetworkCredential getCredential(String id) {
        String sql = SQL_SELECT_CREDENTIALS_BY_ID;
        logger.debug("OrionCredentialDaoImpl : getCredential() {}", sql);

        // Spring's queryForObject expects exactly one row, so no match or several matches for the
        // id throw an exception rather than returning null. BeanPropertyRowMapper fills the bean
        // from the USERNAME and PASSWORD columns by name.
        NetworkCredential credential = getJdbcTemplate().queryForObject(sql, new Object[]{id}, new BeanPropertyRowMapper<>(NetworkCredential.class));

        return credential;
    }

    @Override
    @SecurityRead(update = false, tableName = "CON_ORION_CREDENTIALS", idColumn = "ID", idColumnType = ColumnDataType.TEXTUAL, updateColumn = "PASSWORD")
	public Map<String, NetworkCredential> getCredentials() {
		// Filled by the row callback below; an empty table gives an empty map.
		final Map<String, NetworkCredential> credentials = new HashMap<>();

		String sql = SQL_SELECT_CREDENTIALS;
		logger.debug("OrionCredentialDaoImpl : getCredentials() {}", sql);

		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String key = rs.getString("ID");
				NetworkCredential credential = new NetworkCredential(rs.getString("USERNAME"), rs.getString("PASSWORD"));
				// If two rows share an ID, the later row replaces the earlier one in the map.
				credentials.put(key, credential);
			}
		});

		return credentials;
	}

}
