/*
 * Stores PEM server certificates in the SERVER_CERTIFICATE column of COND rows, keyed by ID,
 * through the inherited JDBC template. Reads either collect every row with a non-null certificate
 * or fetch one row. Writes set or null the column for a whole ID set in one UPDATE, with an IN
 * list whose placeholder count is sized from that set.
 */
package com.zaltadex.iwc.security.servercert;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.jdbc.core.RowCallbackHandler;

public class ServerCertificatesDaoImpl extends AbstractRepositoryDao implements ServerCertificatesDao {

    @Override
    public Map<Integer, String> getSecurityExceptionCertificates() {
        HashMap<Integer, String> certs = new HashMap<>();
        // The RowCallbackHandler cast selects the query overload that is called once per row and
        // returns nothing, so rows are collected through the map instead.
        getJdbcTemplate().query("select ID, SERVER_CERTIFICATE from COND where SERVER_CERTIFICATE is not null", (RowCallbackHandler) resultSet -> certs.put(resultSet.getInt("ID"), resultSet.getString("SERVER_CERTIFICATE")));
        return certs;
    }

    @Override
    public String getSecurityExceptionServerCertificate(int databaseId) {
        // A row whose column is null yields null, but an ID with no row makes queryForObject throw
        // instead of returning a value.
        return getJdbcTemplate().queryForObject("select SERVER_CERTIFICATE from COND where ID = ?", String.class, databaseId);
    }


    @Override
    public void setSecurityExceptionCertificate(Set<Integer> databaseIds, String cert) {
        // certificate goes first to match the leading SERVER_CERTIFICATE placeholder
        Object[] params = ArrayUtils.add(databaseIds.toArray(), 0, cert);
        // For IDs {3, 7} and certificate C the parameters become [C, 3, 7], matching the single
        // SET placeholder followed by two IN placeholders.
        getJdbcTemplate().update("update COND set SERVER_CERTIFICATE = ? where ID in (" + getPlaceholders(databaseIds.size()) + " )", params);
    }

    @Override
    public void removeSecurityExceptionCertificate(Set<Integer> databaseIds) {
        getJdbcTemplate().update("update COND set SERVER_CERTIFICATE = null where ID in (" + getPlaceholders(databaseIds.size()) + " )", databaseIds.toArray());
    }
}
