package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.Date;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Factory that constructs OracleCdbInformation objects from the referenced data providers.
 *
 * 
 */
public class OracleCdbInformationFactory {

    /**
     * Constructs a OracleCdbInformation for a database from a DatabaseInformation.
     *
     * @param databaseInformation the only source of information, may be null.
     * @return null if the databaseInformation is null or if it is not multi-tenant.  Otherwise, a OracleCdbInformation
     * consisting of information from the databaseInformation.
     */
    public OracleCdbInformation createFromOracleDatabaseInformation(DatabaseInformation databaseInformation) {
        // A null input or a non-multitenant database gives null rather than an object with empty
        // fields.
        if (databaseInformation != null && databaseInformation.isMultitenant()) {
            return new OracleCdbInformation(
                    databaseInformation.getCdbDbId(), databaseInformation.getCdbName(), databaseInformation.getCdbCreateDate());
        } else {
            return null;
        }
    }

    /**
     * Constructs a OracleCdbInformation for a database id from a parameter service.
     *
     * @param igniteParameterService the only source of information.
     * @param databaseId             the id used to obtain the information from the IgniteParameterService.
     * @return null if the database is not a PDB. Otherwise, an
     * OracleCdbInformation constructed from the parameters returned from the IgniteParameterService.
     */
    public OracleCdbInformation createFromParameterService(
            IgniteParameterService igniteParameterService, Integer databaseId) {
        // The PDB flag must be present, because getParameterBoolean does not guard against a
        // missing value. When the flag is true, the create-date parameter must also be present,
        // because getTime is called on its result without a null check.
        if (getParameterBoolean(igniteParameterService, databaseId, Parameter.ORACLE_IS_PDB)) {
            Long cdbDbid = getParameterLong(igniteParameterService, databaseId, Parameter.ORACLE_CDB_DBID);
            String cdbName = getParameterString(igniteParameterService, databaseId, Parameter.ORACLE_CDB_NAME);
            Long cdbCreated = getParameterDate(igniteParameterService, databaseId, Parameter.ORACLE_CDB_CREATE_DATE).getTime();
            return new OracleCdbInformation(cdbDbid, cdbName, cdbCreated);
        } else {
            return null;
        }
    }

    @VisibleForTesting
    String getParameterString(IgniteParameterService igniteParameterService, Integer databaseId, Parameter parameter) {
        ParameterValue cdbDbid = igniteParameterService
                .getDatabaseParameterValue(databaseId, parameter);
        return cdbDbid != null ? cdbDbid.getString() : null;
    }

    @VisibleForTesting
    Long getParameterLong(IgniteParameterService igniteParameterService, Integer databaseId, Parameter parameter) {
        ParameterValue cdbDbid = igniteParameterService
                .getDatabaseParameterValue(databaseId, parameter);
        return cdbDbid != null ? cdbDbid.getLong() : null;
    }

    @VisibleForTesting
    Date getParameterDate(IgniteParameterService igniteParameterService, Integer databaseId, Parameter parameter) {
        ParameterValue cdbDbid = igniteParameterService
                .getDatabaseParameterValue(databaseId, parameter);
        return cdbDbid != null ? cdbDbid.getDate() : null;
    }

    /**
     * Unlike the other getters, this one has no null guard and fails on a missing parameter value.
     */
    @VisibleForTesting
    boolean getParameterBoolean(IgniteParameterService igniteParameterService, Integer databaseId, Parameter parameter) {
        ParameterValue isPdbValue = igniteParameterService
                .getDatabaseParameterValue(databaseId, parameter);
        return isPdbValue.getBoolean();
    }
}
