/*
 * Reads registered databases from table COND and checks whether table CONV has any rows. Both
 * public record lookups delegate to one private query, which adds an ID filter when given one and
 * maps each row into a RegisteredDatabaseRecord.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

@SecurityResource
public class RegistrationInformationDaoImpl extends AbstractRepositoryDao implements RegistrationInformationDao {
    @SecurityRead(type = 10, properties = "serverProperties")
    public RegisteredDatabaseRecord getDatabaseRecord(Integer identifier) {
        List<RegisteredDatabaseRecord> records = getDatabaseRecords(identifier);
        // Returns null when no row has that ID; if several rows match, only the first is returned.
        return records.isEmpty() ? null : records.get(0);
    }

    @SecurityRead(type = 10, properties = "serverProperties")
    public List<RegisteredDatabaseRecord> getDatabaseRecords() {
        // Passing null omits the where clause, so every row of COND is returned.
        return getDatabaseRecords(null);
    }

    private List<RegisteredDatabaseRecord> getDatabaseRecords(Integer id) {
        String sql = "select ID,NAME,DB_TYPE,LICENSE,VMID,EDITION from COND";
        if (id != null) {
            //id is an Integer, so appending it directly to the query is safe
            sql += " where ID="+id;
        }
        //uses the connection as determined by the IOC framework
        List<RegisteredDatabaseRecord> records = getJdbcTemplate().query(sql, new RowMapper<RegisteredDatabaseRecord>(){
            public RegisteredDatabaseRecord mapRow(ResultSet resultSet, int i) throws SQLException {
            RegisteredDatabaseRecord rec = new RegisteredDatabaseRecord();
            // getInt returns 0 for a SQL NULL ID.
            rec.setId(resultSet.getInt("ID"));
            rec.setName(resultSet.getString("NAME"));
            rec.setDatabaseType(DatabaseType.fromString(resultSet.getString("DB_TYPE")));
            //the properties field is set directly from the LICENSE column of the db record
            rec.setServerProperties(resultSet.getString("LICENSE"));
            rec.setEditionString(resultSet.getString("EDITION"));
            // getLong returns 0 for SQL NULL, so the positive check leaves the id unset both for a
            // missing VMID and for zero or negative values.
            long vmid = resultSet.getLong("VMID");
            if (vmid > 0) {
                rec.setVirtualMachineId(vmid);
            }
                return rec;
            }
        });
        return records;
    }

    public boolean getVsphereServersRegistered() {
        int numReg = SpringJdbcUtils.queryForInt(getJdbcTemplate(),"select count(1) from CONV");
        // True when CONV holds at least one row.
        return numReg > 0;
    }
}
