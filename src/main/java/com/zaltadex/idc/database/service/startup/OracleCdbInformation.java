package com.zaltadex.idc.database.service.startup;

import java.util.Objects;

/**
 * Identity of the Oracle container database (CDB) a pluggable database belongs to. Two instances
 * are equal when the CDB id, name and creation time all match, so a PDB that moved to another CDB
 * compares unequal.
 */
public class OracleCdbInformation {

    /**
     * Boxed types, so any field may be null; equals and hashCode treat two nulls as equal.
     */
    private final Long dbId;
    private final String name;
    private final Long createDate;

    /**
     * @param createDate creation time of the CDB in milliseconds since the epoch
     */
    public OracleCdbInformation(Long dbId, String name, Long createDate) {
        this.dbId = dbId;
        this.name = name;
        this.createDate = createDate;
    }

    public Long getDbId() {
        return dbId;
    }

    public String getName() {
        return name;
    }

    public Long getCreateDate() {
        return createDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OracleCdbInformation that = (OracleCdbInformation) o;
        // All three fields take part, and hashCode uses the same three, so instances can serve as
        // map keys or set members.
        return Objects.equals(dbId, that.dbId) && Objects.equals(name, that.name)
                && Objects.equals(createDate, that.createDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbId, name, createDate);
    }

    @Override
    public String toString() {
        return "OracleCdbInformation{dbId=" + dbId + ", name='" + name + "', createDate=" + createDate + '}';
    }
}
