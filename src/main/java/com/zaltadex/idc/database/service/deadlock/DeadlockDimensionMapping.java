package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;

/**
 * Mapping between Repository {@link DataDimension data dimension lookup table} and dimension code used in deadlock
 * data.
 * 
 *
 */
public enum DeadlockDimensionMapping
{
    PROGRAM("P"),
    MACHINE("M"),
    USER("U"),
    DATABASE("D"),
    SESSION("S"),
    SQL_HASH("H"),
    DEADLOCK_OBJECT("O");

    private final String code;

    DeadlockDimensionMapping(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return this.code;
    }

    /**
     * Builds the table name for this dimension code
     * 
     * @param dataDimId
     *            the data dimension id used in the table name
     * @return the name of the table, or null if this dimension has no lookup table
     */
    public String getLookupTable(Integer dataDimId, DatabaseType databaseType)
    {
        // Checked before the dimension switch, so even SESSION and SQL_HASH, which have no table,
        // reject a missing type.
        if (databaseType == null || DatabaseType.UNKNOWN == databaseType)
        {
            throw new IllegalArgumentException("DatabaseType argument cannot be null or 'UNKNOWN' for Deadlock Dimension ["
                    + this + "]");
        }
        switch (this)
        {
        case PROGRAM:
            // Dimensions shared with other data reuse the DataDimension table naming. Only
            // deadlock objects use a table specific to deadlocks, for example "CON_DEADLOCK_OBJ_5"
            // when dataDimId is 5.
            return DataDimension.PROGRAM.getLookupTable(dataDimId.toString(), databaseType);
        case MACHINE:
            return DataDimension.MACHINE.getLookupTable(dataDimId.toString(), databaseType);
        case USER:
            return DataDimension.DBUSER.getLookupTable(dataDimId.toString(), databaseType);
        case DATABASE:
            return DataDimension.DATABASE.getLookupTable(dataDimId.toString(), databaseType);
        case DEADLOCK_OBJECT:
            return "CON_DEADLOCK_OBJ_" + dataDimId;
        case SQL_HASH:
        case SESSION:
        default:
            return null;
        }
    }

    /**
     * Matching is exact and case-sensitive. Unknown and null codes yield null.
     */
    public static DeadlockDimensionMapping fromCode(String code)
    {
        for (DeadlockDimensionMapping ddm : DeadlockDimensionMapping.values())
        {
            if (ddm.getCode().equals(code))
            {
                return ddm;
            }
        }
        return null;
    }
}
