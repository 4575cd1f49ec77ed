package com.zaltadex.ignite.common.security.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.ignite.common.database.ColumnDataType;
import com.zaltadex.ignite.common.security.domain.PasswordBean;
import com.zaltadex.ignite.common.security.domain.PasswordTableProperties;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * Reads and rewrites the encrypted secrets of a registered password table. The security advisors
 * decrypt the password property of the beans read and encrypt it in the beans written, with the
 * codec in effect at that moment, so reading under one scheme and writing under another
 * re-encrypts the values.
 */
public class PasswordUpdateDao extends AbstractRepositoryDao
{
    /**
     * Every row of the table with a secret set, as beans holding the row id and the value.
     */
    @SecurityRead(properties = { "password" })
    public List<PasswordBean> getPasswords(PasswordTableProperties table)
    {
        // Rows with a null secret are not selected, so an update never rewrites them.
        String sql = "select " + table.getIdColumn() + ", " + table.getPasswordColumn() + " from " + table.getTableName()
            + " where " + table.getPasswordColumn() + " is not null";
        // Positions follow the select list: 1 is the id and 2 the secret. The id is read as a
        // string whatever its column type.
        return getJdbcTemplate().query(sql, (rs, rowNum) -> new PasswordBean(rs.getString(1), rs.getString(2)));
    }

    /**
     * Writes the password of each bean to the row with the bean's id, in one batch.
     */
    @SecurityWrite(argIndex = 1, properties = { "password" })
    public void updatePasswords(final PasswordTableProperties table, final List<PasswordBean> passwords)
    {
        String sql = "update " + table.getTableName() + " set " + table.getPasswordColumn() + " = ? where "
            + table.getIdColumn() + " = ?";
        getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter()
        {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException
            {
                PasswordBean bean = passwords.get(i);
                ps.setString(1, bean.getPassword());
                // A numeric id is bound as a long to match the column type. An id that is not a
                // whole number throws NumberFormatException and fails the batch.
                if (table.getIdColumnType() == ColumnDataType.NUMERIC)
                {
                    ps.setLong(2, Long.parseLong(bean.getId()));
                }
                else
                {
                    ps.setString(2, bean.getId());
                }
            }

            @Override
            public int getBatchSize()
            {
                // One statement per bean, so setValues is called with i from 0 to size-1 over the
                // same list.
                return passwords.size();
            }
        });
    }
}
