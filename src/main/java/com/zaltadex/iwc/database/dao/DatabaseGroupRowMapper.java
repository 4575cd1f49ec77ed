/*
 * Maps one row with id, name, grouptype and signature columns to a DatabaseGroupProperties,
 * reading the id as a string and storing the raw group type column as the type description.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.properties.DatabaseGroupProperties;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class DatabaseGroupRowMapper implements RowMapper<DatabaseGroupProperties> {
    
    @Override
    public DatabaseGroupProperties mapRow(ResultSet rs, int row)
            throws SQLException {
        DatabaseGroupProperties dgProps = new DatabaseGroupProperties();
        dgProps.setId(rs.getString("id"));
        dgProps.setName(rs.getString("name"));
        dgProps.setTypeDescription(rs.getString("grouptype"));
        dgProps.setSignature(rs.getString("signature"));
        return dgProps;
    }

}
