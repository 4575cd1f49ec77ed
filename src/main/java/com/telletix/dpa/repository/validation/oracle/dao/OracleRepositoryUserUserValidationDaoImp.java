/*
 * Runs two Oracle dictionary queries for the connected user: which system privileges from a given
 * set it holds, and whether it owns any objects.
 */
package com.telletix.dpa.repository.validation.oracle.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public class OracleRepositoryUserUserValidationDaoImp extends ThreadLocalDataSourceDao implements
        OracleRepositoryUserValidationDao {

    @Language("SQL")
    private static final String IS_SCHEMA_EMPTY = "select count(*) from USER_OBJECTS";

    @Language("SQL")
    private static final String USER_PRIVILEDGES =
            "select"
                    + " PRIVILEGE"
                    + " from USER_SYS_PRIVS"
                    + " where"
                    + " PRIVILEGE in (${privs}) "
                    + " UNION "
                    + " SELECT PRIVILEGE FROM SESSION_PRIVS";

    @Override
    public List<String> getUserPermissions(final Set<String> privileges) {
        // Replaces ${privs} with one "?" per privilege, so {"CREATE TABLE", "CREATE SESSION"}
        // gives "PRIVILEGE in (?,?)", and the values are bound from the same set. The UNION also
        // adds every session privilege, unfiltered by the set, and drops duplicates.
        String query = StrSubstitutor.replace(USER_PRIVILEDGES, Map.of("privs", privileges.stream()
                .map(privilege -> "?").collect(Collectors.joining(","))));

        return getJdbcTemplate().queryForList(query, String.class, privileges.toArray());
    }

    @Override
    public boolean isUserSchemaEmpty() {
        // USER_OBJECTS lists the objects owned by the connected user, so a count of zero means
        // that user's schema is empty.
        return (SpringJdbcUtils.queryForInt(getJdbcTemplate(), IS_SCHEMA_EMPTY) == 0);
    }
}
