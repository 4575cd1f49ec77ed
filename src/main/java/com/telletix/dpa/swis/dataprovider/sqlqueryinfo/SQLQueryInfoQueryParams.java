/*
 * Mutable holder for the lookup parameters gathered by the handler: a single database id, where a
 * later set replaces the earlier value, and a set of hashes in which duplicates collapse.
 */
package com.telletix.dpa.swis.dataprovider.sqlqueryinfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SQLQueryInfoQueryParams {

    private Integer databaseId;
    private final Set<String> hashes = new HashSet<>();

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public Set<String> getHashes() {
        return hashes;
    }

    public boolean addHash(String hash) {
        return hashes.add(hash);
    }

    public boolean addHashes(Collection<String> hash) {
        return hashes.addAll(hash);
    }
}
