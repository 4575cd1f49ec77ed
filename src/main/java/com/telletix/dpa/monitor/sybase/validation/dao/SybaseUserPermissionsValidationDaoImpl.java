/*
 * Reads a Sybase user's permissions by running the sp_helprotect procedure with the user name
 * bound as its only parameter, and maps each result row to a SybaseUserPermission.
 */
package com.telletix.dpa.monitor.sybase.validation.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.database.sybase.validation.permissions.dao.SybaseUserPermissionsValidationDao;
import com.telletix.dpa.database.sybase.validation.permissions.domain.SybaseUserPermission;

import java.util.List;

import org.intellij.lang.annotations.Language;

/**
 * Permission lookups of a Sybase user, run through the data source bound to the current thread.
 */
public class SybaseUserPermissionsValidationDaoImpl extends ThreadLocalDataSourceDao implements SybaseUserPermissionsValidationDao {

    /**
     * The ? is bound positionally to the username passed as the last argument of query.
     */
    @Language("SQL")
    private static final String USER_PERMISSIONS = "exec sp_helprotect ?";

    @Override
    public List<SybaseUserPermission> getUserPermissions(final String username) {
        // One permission per row; only the string TRUE, in any case, in the grantable column makes
        // it grantable, and a null or any other value gives false.
        return getJdbcTemplate().query(USER_PERMISSIONS, (rs, rowNum) -> new SybaseUserPermission(
                rs.getString("grantor"),
                rs.getString("grantee"),
                rs.getString("type"),
                rs.getString("action"),
                rs.getString("object"),
                rs.getString("column"),
                "TRUE".equalsIgnoreCase(rs.getString("grantable"))), username);
    }
}
