/*
 * Immutable-by-construction event that carries a registered database's numeric id and a
 * DatabaseDetails object describing it, on top of TimedEvent's source and timestamp. Listeners
 * call getDbInfo().getDatabaseType() to learn which nested implementation they hold before casting
 * it. Only OracleDetails carries extra data. Every other implementation just reports a fixed
 * DatabaseType. The database id is the only value that can change after construction, through
 * setDatabaseId.
 */
package com.zaltadex.idc.wizard.services.springevents;

import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.springevents.TimedEvent;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.time.ZonedDateTime;

/**
 * Event carrying the id of a registered database together with its type specific details.
 * <p>
 * Each implementation of {@link DatabaseDetails} holds the database information relative to the type of database.
 */
public class MonitorRegisteredEvent extends TimedEvent {

    /**
     * Keeps the serialized form stable: changing this value makes instances serialized earlier
     * fail to deserialize.
     */
    private static final long serialVersionUID = 2282819725849971409L;

    private int databaseId;
    /**
     * Package-private with no setter, so only code in this package can replace it after
     * construction; it is not null-checked, so getDbInfo can return null.
     */
    DatabaseDetails dbInfo;

    /**
     * Leaves the timestamp to TimedEvent's single-argument constructor; use the other constructor
     * to record a specific time.
     */
    public MonitorRegisteredEvent(Object source, int databaseId, DatabaseDetails dbInfo) {

        super(source);
        this.databaseId = databaseId;
        this.dbInfo = dbInfo;
    }

    /**
     * Passes the caller's timestamp to TimedEvent instead of letting the superclass choose one.
     */
    public MonitorRegisteredEvent(Object source, ZonedDateTime timestamp, int databaseId, DatabaseDetails dbInfo) {

        super(source, timestamp);
        this.databaseId = databaseId;
        this.dbInfo = dbInfo;
    }

    public int getDatabaseId() {

        return databaseId;
    }

    /**
     * Mutable, unlike dbInfo, so a listener that changes it alters the id seen by every later
     * listener of the same event instance.
     */
    public void setDatabaseId(int databaseId) {

        this.databaseId = databaseId;
    }

    public DatabaseDetails getDbInfo() {

        return dbInfo;
    }

    // Util classes
    public interface DatabaseDetails {

        DatabaseType getDatabaseType();
    }

    /**
     * Holds the only type-specific state, all fixed in the constructor with no setters; a listener
     * must check getDatabaseType() == ORACLE before casting to this class.
     */
    public static final class OracleDetails implements DatabaseDetails {

        private DatabaseInformation data;
        private boolean isRac;
        private String machineName;
        private long creationDate;

        public OracleDetails(DatabaseInformation data, boolean isRac, String machineName, long creationDate) {

            this.data = data;
            this.isRac = isRac;
            this.machineName = machineName;
            this.creationDate = creationDate;
        }

        public DatabaseInformation getData() {

            return data;
        }

        public boolean isRac() {

            return isRac;
        }

        public String getMachineName() {

            return machineName;
        }

        public long getCreationDate() {

            return creationDate;
        }

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.ORACLE;
        }
    }

    /**
     * Carries no data beyond its type; an explicit empty constructor behaves the same as the
     * implicit one in the classes without one.
     */
    public static final class MySqlDetails implements DatabaseDetails {

        public MySqlDetails() {
        }

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.MYSQL;
        }
    }

    public static final class MariaDBDetails implements DatabaseDetails {

        public MariaDBDetails() {
        }

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.MARIADB;
        }
    }

    public static final class DB2Details implements DatabaseDetails {

        public DB2Details() {
        }

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.DB2;
        }
    }

    /**
     * Same as the other stateless details: only the returned DatabaseType distinguishes it.
     */
    public static final class SQLServerDetails implements DatabaseDetails {

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.SQLSERVER;
        }
    }

    public static final class AzureDbDetails implements DatabaseDetails {

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.AZURESQLDB;
        }
    }

    public static final class AzureMIDetails implements DatabaseDetails {

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.AZURESQLMI;
        }
    }

    public static final class SybaseDetails implements DatabaseDetails {

        public SybaseDetails() {
        }

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.SYBASE;
        }
    }

    public static final class PostgreSqlDetails implements DatabaseDetails {

        @Override
        public DatabaseType getDatabaseType() {

            return DatabaseType.POSTGRESQL;
        }
    }
}
