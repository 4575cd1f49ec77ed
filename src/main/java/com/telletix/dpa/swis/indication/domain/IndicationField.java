/*
 * Lists the keys used in indication and source-instance property bags, where getName gives the key
 * string. Each DB_REPOINT_ key for a new connection value has an Old_ counterpart for the previous
 * one.
 */
package com.telletix.dpa.swis.indication.domain;

@SuppressWarnings("unused")
public enum IndicationField implements IndicationProperty {
    INDICATION_ID_KEY ("IndicationID"),
    INSTANCE_TYPE_KEY ("InstanceType"),
    INDICATION_TIME_KEY ("IndicationTime"),
    INDICATION_SEQUENCE_KEY ("IndicationSequence"),
    SOURCE_INSTANCE_TYPE_KEY ("SourceInstanceType"),
    DATABASE_INSTANCE_ID ("DatabaseInstanceID"),
    /**
     * Shares the key string "Name" with AG_NAME, so getName values are not unique and cannot be
     * mapped back to a single constant.
     */
    DB_REPOINT_NAME ("Name"),
    DB_REPOINT_HOST ("Host"),
    DB_REPOINT_PORT ("Port"),
    DB_REPOINT_ORACLE_SERVICE_NAME ("OracleServiceName"),
    DB_REPOINT_ORACLE_SID ("OracleSID"),
    DB_REPOINT_DB2_DEFAULT_DATABASE ("DB2DefaultDatabase"),
    DB_REPOINT_OLD_NAME ("Old_Name"),
    DB_REPOINT_OLD_HOST ("Old_Host"),
    DB_REPOINT_OLD_PORT ("Old_Port"),
    DB_REPOINT_OLD_ORACLE_SERVICE_NAME ("Old_OracleServiceName"),
    DB_REPOINT_OLD_ORACLE_SID ("Old_OracleSID"),
    DB_REPOINT_OLD_DB2_DEFAULT_DATABASE ("Old_DB2DefaultDatabase"),
    AG_GROUP_ID ("GroupId"),
    AG_NAME ("Name"),
    AG_LISTENER ("Listener"),
    AG_PRIMARY_REPLICA ("PrimaryReplica"),
    /**
     * Paired old and new keys let one bag carry both sides of a replica or status change.
     */
    AG_PRIMARY_REPLICA_OLD ("PrimaryReplicaOld"),
    AG_STATUS ("Status"),
    AG_STATUS_OLD ("StatusOld")
    ;
    private final String name;

    private IndicationField(String name){
        this.name=name;
    }

    @Override
    public String getName() {
        return name;
    }
}
