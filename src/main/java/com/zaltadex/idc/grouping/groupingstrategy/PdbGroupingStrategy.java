/*
 * Groups an Oracle pluggable database with others from the same container database. The
 * constructor copies ids and names from either a PDB move event or a monitor registration event,
 * and groupExecution, run inside the base class transaction, first checks the repository
 * auto-group parameter and the required data. It then either removes the database from its CDB
 * group when no CDB id is known, or finds a group by a signature built from the CDB DBID and
 * creation time, creates one when neighbouring PDBs exist, and adds this database plus ungrouped
 * PDBs of the same CDB.
 */
package com.zaltadex.idc.grouping.groupingstrategy;

import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.monitor.springevents.OraclePdbMoveEvent;
import com.zaltadex.idc.springevents.TimedEvent;
import com.zaltadex.idc.wizard.services.springevents.MonitorRegisteredEvent;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * For automatic grouping of pluggable databases.
 */
public class PdbGroupingStrategy extends AbstractGroupingStrategy {
    private int databaseId;
    private String oracleDatabaseName;
    private String machineName;
    private Long oracleCdbId;
    /**
     * oracleContainerId and oracleCreateDate are filled only from registration events; after a
     * move event they stay null, so isCDB is false.
     */
    private Long oracleContainerId;
    private Long oracleCreateDate;

    public PdbGroupingStrategy(TimedEvent event) {
        loadRequiredDataFromEvent(event);
    }

    @VisibleForTesting
    void loadRequiredDataFromEvent(TimedEvent event) {
        if (event instanceof OraclePdbMoveEvent) {
            loadReqDataFromPdbMoveEvent((OraclePdbMoveEvent) event);
        } else if (event instanceof MonitorRegisteredEvent) {
            loadReqDataFromMonitorRegEvent((MonitorRegisteredEvent) event);
        }
    }

    @VisibleForTesting
    void loadReqDataFromPdbMoveEvent(OraclePdbMoveEvent event) {
        databaseId = event.getDatabaseId();
        boolean hasNewCdb = event.getNewCdb() != null;
        // The name is empty when the PDB left its CDB; groupingPrerequisitonsNotMet requires a
        // name only when oracleCdbId is non-null, so the removal path still runs.
        oracleDatabaseName = hasNewCdb ? event.getNewCdb().getName() : "";
        machineName = event.getNewMachineName();
        oracleCdbId = hasNewCdb ? event.getNewCdb().getDbId() : null;
    }

    @VisibleForTesting
    void loadReqDataFromMonitorRegEvent(MonitorRegisteredEvent event) {
        // The factory creates this strategy for a registration only when getDbInfo is
        // OracleDetails with non-null multitenant data, so this cast and the dbData reads rely on
        // that check.
        final MonitorRegisteredEvent.OracleDetails dbInfo =
                (MonitorRegisteredEvent.OracleDetails) event.getDbInfo();
        final DatabaseInformation dbData = dbInfo.getData();
        databaseId = event.getDatabaseId();
        oracleDatabaseName = dbData.getCdbName();
        machineName = dbInfo.getMachineName();
        oracleCdbId = dbData.getCdbDbId();
        oracleContainerId = dbData.getContainerID();
        oracleCreateDate = dbData.getCdbCreateDate();
    }

    private boolean isCDB() {
        // True only for a container id of exactly 1; a null id counts as not a CDB.
        return oracleContainerId != null && oracleContainerId == 1;
    }

    @Override
    public void groupExecution() {
        final String signatureSeparator = "_";
        if (groupingPrerequisitonsNotMet()) {
            return;
        }

        // A null CDB id means the database is no longer in a CDB, so it is only taken out of any
        // existing CDB group and no group is looked up.
        if (oracleCdbId == null) {
            removeDatabaseFromCdbGroup();
            return;
        }

        // We use OracleCdbId and oracleCreateDate of the CDB to create or find the CDB db group.
        ParameterValue oracleCdbId = getParameterService().getDatabaseParameterValue(this.databaseId, Parameter.ORACLE_CDB_DBID);
        ParameterValue oracleCreateDate = getParameterService().getDatabaseParameterValue(this.databaseId, Parameter.ORACLE_CDB_CREATE_DATE);
        String groupName = "";
        String groupSignature = isCDB() ? "" :
                oracleCdbId.getString()
                + signatureSeparator
                + ((oracleCreateDate == null || oracleCreateDate.getDate() == null) ? "" : oracleCreateDate.getDate().getTime());

        if (isCDB()) {
            // A CDB instead builds its signature from the event fields in the same DBID_time form;
            // string concatenation turns a null create date into the text "null", e.g.
            // "12345_null".
            groupSignature = this.oracleCdbId + signatureSeparator + this.oracleCreateDate;
        }

        // A value of 0 means no CDB group has this signature; a positive value is the existing
        // group id.
        long groupId = getDatabaseGroupDao().getCDBDatabaseGroupBySignature(groupSignature);

        final List<Integer> neighboringDatabases = this.getRepositoryDao().getNeighborPdbForCdb(this.databaseId, this.oracleCdbId);
        final List<Integer> usGroupedCdbDatabases = this.getRepositoryDao().getNonGroupedPdbInstancesForCDB(this.oracleCdbId, this.databaseId);

        // A new group is made only when other PDBs of the same CDB exist, so a lone PDB creates
        // none; its name joins CDB and machine names, e.g. "cdb1_host1".
        if (groupId == 0 && !neighboringDatabases.isEmpty()) {
            getLogger().debug("No matching group found. Attempting to create group name for database");
            groupId = getKeyGeneratorDao().generateKey("CONDBGROUP", "ID");
            groupName = this.oracleDatabaseName + signatureSeparator +  this.machineName;
            getLogger().debug("Creating database group [id={}, name={}]", groupId, groupName);
            getDatabaseGroupDao().saveDatabaseGroupWithIdentification(groupId, groupName, DatabaseGroupType.CDB, groupSignature);

        } else if (groupId > 0) {
            // get group name so it can be logged later
            groupName = getDatabaseGroupDao().getDatabaseGroupName(groupId);
        } else if (groupId == 0 && neighboringDatabases.isEmpty() && usGroupedCdbDatabases.isEmpty()) {
            // This scenario handles unplugging a PDB from one CDB Group and plugging into another
            removePdbInstanceFromOtherCdbGroup();
        }

        // Both a newly created group and an existing one reach this step, which adds this database
        // and the ungrouped PDBs of the same CDB.
        if (groupId > 0) {
            getLogger().debug("Adding already monitored not grouped databases from same CDB container to existing CDB group [{}]", groupName);
            getLogger().debug("Adding new database to existing CDB group [{}]", groupName);
            addDatabasesToGroup(groupId, usGroupedCdbDatabases);
        }

        getLogger().debug("Instance grouped ");
    }

    @VisibleForTesting
    void removePdbInstanceFromOtherCdbGroup() {
        // The database id is passed as a string; an empty signature means the database is in no
        // CDB group, so nothing is ungrouped.
        String groupSignature = this.getDatabaseGroupDao().getCdbGroupSignatureByDbId(String.valueOf(this.databaseId));
        if (!groupSignature.isEmpty()){
            getDatabaseGroupDao().ungroupDatabase(String.valueOf(this.databaseId));
        }
    }

    @VisibleForTesting
    void removeDatabaseFromCdbGroup() {
        String databaseIdAsString = String.valueOf(this.databaseId);
        // A positive id means the database currently sits in a CDB group.
        long dbExistingCdbGroupId = this.getDatabaseGroupDao().getCdbGroupByDbId(databaseIdAsString);
        if (dbExistingCdbGroupId > 0) {
            String groupName = getDatabaseGroupDao().getDatabaseGroupName(dbExistingCdbGroupId);
            getLogger().debug("Database is not PDB anymore so it is removed from existing CDB group [{}]", groupName);
            getDatabaseGroupDao().ungroupDatabase(databaseIdAsString);
        }
    }

    /**
     * The method verifies if the prerequisites were met for PDB grouping.
     * @return true if prerequisites were not met for PDB grouping, false otherwise.
     */
    @VisibleForTesting
    boolean groupingPrerequisitonsNotMet() {
        // The repository-wide switch is checked first, so when auto grouping is off no database
        // data is checked or logged.
        if (!getParameterService().getRepositoryParameterValue(Parameter.ORACLE_CDB_AUTO_GROUP).getBoolean()) {
            return true;
        }

        // The database id must be at least 1 and a machine name is always required, but the CDB
        // name only when a CDB id is present, so removal after a PDB leaves its CDB is still
        // allowed.
        if (this.databaseId < 1 || (this.oracleCdbId != null && StringUtils.isEmpty(this.oracleDatabaseName)) || StringUtils.isEmpty(this.machineName)) {
            this.getLogger().warn("Could not group CDB database due to missing information [databaseId={}, oracleDatabaseName={}, machineName={}]",
                    databaseId,
                    oracleDatabaseName,
                    machineName);
            return true;
        }

        return false;
    }

    /**
     * Adds database to the given group.
     *
     * @param dbGroupId   id of the database group
     * @param usGroupedCdbDatabases list of monitored database instance ids from same container
     */
    @VisibleForTesting
    void addDatabasesToGroup(long dbGroupId, List<Integer> usGroupedCdbDatabases) {
        // The current database comes first, followed by the ungrouped PDBs; the list is passed on
        // without removing duplicates.
        final List<Integer> dbIds = new ArrayList<>();
        dbIds.add(this.databaseId);
        dbIds.addAll(usGroupedCdbDatabases);
        getDatabaseGroupDao().addDatabasesToGroup(dbIds, dbGroupId);
    }

    //-------------------------------------------------------------------------------
    // VisibleForTesting methods.
    //-------------------------------------------------------------------------------
    @VisibleForTesting
    int getDatabaseId() {
        return databaseId;
    }

    @VisibleForTesting
    String getOracleDatabaseName() {
        return oracleDatabaseName;
    }

    @VisibleForTesting
    String getMachineName() {
        return machineName;
    }

    @VisibleForTesting
    Long getOracleCdbId() {
        return oracleCdbId;
    }
}
