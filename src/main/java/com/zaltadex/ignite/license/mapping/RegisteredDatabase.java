/*
 * Builds the license manager's view of one registered database from a stored record. Identity
 * fields are copied first, then the JSON server properties are parsed to fill in host, instance
 * names, clustering and edition, and the edition is mapped to a license key category through
 * DatabaseEditionMapper. The cloud and Oracle container flags are not read from the record; they
 * stay false until their setters are called. Equality and hashing use only the id, so two objects
 * with the same id are equal even if every other field differs.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.dao.RegisteredDatabaseRecord;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This POJO represents the minimum information necessary when a database is registered with the LicenseManager.
 *
 */
public class RegisteredDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisteredDatabase.class);

    private DatabaseType databaseType;
    private Integer id;
    private String name;
    private String serverProperties;
    private String serverName;

    /*
     * The full instance name of the database (ex. VIRTUALVM\SQL2014)
     */
    private String sqlServerFullInstanceName;

    /*
     * The instance name "part" of the full instance name (ex. SQL2014)
     */
    private String instanceName;

    /*
     * The raw instance name "part" of the full instance name (ex. could be null)
     */
    private String instanceNameRaw;

    /*
     * If a SQL Server instance, this is name of the virtual server
     */
    private String sqlServerVirtualName;

    /*
     * If a SQL Server instance, whether it is clustered
     */
    private boolean clusteredSqlServer;
    private Long virtualMachineId;
    private DatabaseEdition databaseEdition;
    private String editionString;
    private LicenseKeyCategory licenseCategory;

    private boolean isAmazonRDSDatabase;
    private boolean isMicrosoftAzureDatabase;
    private boolean isGoogleCloudDatabase;
    private boolean isOraclePDBDatabase;
    private boolean isOracleCDBDatabase;

    /**
     * Constructor. Converts a RegisteredDatabaseRecord object into RegisteredDatabase object.
     *
     * @param registration The object to be used to build the RegisteredDatabase object.
     */
    public RegisteredDatabase(RegisteredDatabaseRecord registration) {

        this.databaseType = registration.getDatabaseType();

        this.id = registration.getId();

        this.name = registration.getName();

        this.virtualMachineId = registration.getVirtualMachineId();

        this.serverProperties = registration.getServerProperties();

        // dbInfo stays null when the properties are blank or the JSON cannot be parsed. A parse
        // failure is only logged and not rethrown, so construction still completes and takes the
        // NOT_COLLECTED branch below.
        DatabaseServerInfo dbInfo = null;

        if (StringUtils.hasText(serverProperties)) {
            try {
                dbInfo = DatabaseServerInfoUtils.fromJson(serverProperties);
            } catch (IOException ex) {
                LOGGER.error("Failed to parse Database Server Info", ex);
            }
        }

        if (dbInfo != null) {

            this.serverName = dbInfo.getHostName();

            // This branch tests the type parsed from the properties, while the DB2 check below
            // tests the registration's type, so the two sources can disagree.
            if (dbInfo.getDatabaseType() == DatabaseType.SQLSERVER || dbInfo.getDatabaseType() == DatabaseType.AZURESQLMI) {

                this.instanceNameRaw = dbInfo.getInstance();
                this.instanceName = dbInfo.getInstance();

                /*
                 * Use the virtual server name when one was collected, otherwise the registered name.
                 */
                this.sqlServerFullInstanceName = StringUtils.hasText(dbInfo.getVirtualServer()) ? dbInfo.getVirtualServer() : this.name;
                // The virtual name always equals the full instance name here; when no virtual
                // server was collected, both fall back to the registered name.
                this.sqlServerVirtualName = this.sqlServerFullInstanceName;
                // Only the exact string "1" counts as clustered; null or any other value leaves
                // the flag false.
                this.clusteredSqlServer = "1".equals(dbInfo.getClustered());
                this.databaseEdition = dbInfo.getDatabaseEdition();

            } else {

                /*
                 * This should only impact non-SQL Server databases.
                 */
                this.sqlServerFullInstanceName = this.name;
                this.databaseEdition = dbInfo.getDatabaseEdition();

                /*
                 * DB2 may not return an instance name on collection. If the instance does not exist, the name
                 * falls back to NOT_COLLECTED_<id>.
                 */
                if (registration.getDatabaseType() == DatabaseType.DB2) {

                    // instanceNameRaw keeps the collected value, which may be null or empty, and
                    // only instanceName receives the fallback. For types other than SQL Server,
                    // Azure SQL MI and DB2, both fields stay null.
                    this.instanceName = dbInfo.getInstance();
                    this.instanceNameRaw = dbInfo.getInstance();

                    if (!StringUtils.hasText(this.instanceName)) {
                        this.instanceName = DatabaseEdition.NOT_COLLECTED.toString() + "_" + this.id;
                    }
                }
            }

            // editionString is set only when an edition was collected, so it stays null whenever
            // the edition is forced to NOT_COLLECTED.
            if (this.databaseEdition != null) {
                this.editionString = dbInfo.getEditionString();
                this.licenseCategory = DatabaseEditionMapper.getLicenseKeyCategory(this.databaseType, this.databaseEdition);
            } else {
                this.databaseEdition = DatabaseEdition.NOT_COLLECTED;
                this.licenseCategory = DatabaseEditionMapper.getLicenseKeyCategory(this.databaseType, this.databaseEdition);
            }
        } else {

            /*
             * No server information is available, so the edition is unknown.
             */
            this.databaseEdition = DatabaseEdition.NOT_COLLECTED;
            // Every path ends with a non-null databaseEdition, so licenseCategory is always taken
            // from the mapper, never left unset by this constructor.
            this.licenseCategory = DatabaseEditionMapper.getLicenseKeyCategory(this.databaseType, this.databaseEdition);
        }
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return true if a server name is known, else false
     */
    public boolean getServerInformationExists() {

        // serverName is set only from the parsed host name, so this is false when the properties
        // are missing, unparsable or carry no host.
        return this.serverName != null;
    }

    public boolean getServerInstanceInformationExists() {

        // This needs both a host and instanceName. instanceName is non-null for DB2, because of
        // the fallback; for SQL Server and Azure SQL MI it is non-null only if an instance was
        // collected; for every other type it is null, so the result is false.
        boolean exists = (this.serverName != null) && (this.instanceName != null ? true : false);
        return exists;
    }

    public String getServerName() {

        return this.serverName;
    }

    public Long getVirtualMachineId() {
        return this.virtualMachineId;
    }

    public boolean isLinkedToVirtualMachine() {
        return this.virtualMachineId != null;
    }

    /**
     * This returns the full instance name, not the instance part. For types other than SQL Server
     * and Azure SQL MI it holds the registered name, and it is null when no server info was
     * parsed.
     */
    public String getInstanceName() {

        return this.sqlServerFullInstanceName;
    }

    public String getInstanceNameOnly() {
        return this.instanceName;
    }

    public String getInstanceNameOnlyRaw() {
        return this.instanceNameRaw;
    }

    public String getSqlServerVirtualName() {
        return this.sqlServerVirtualName;
    }

    public DatabaseEdition getDatabaseEdition() {
        return this.databaseEdition;
    }

    public String getEditionString() {
        return this.editionString;
    }

    public LicenseKeyCategory getLicenseKeyCategory() {
        return licenseCategory;
    }

    public boolean isClustered() {
        return this.clusteredSqlServer;
    }

    public boolean isAmazonRDSDatabase() {
        return isAmazonRDSDatabase;
    }

    public void setIsAmazonRDSDatabase(boolean isAmazonRDSDatabase) {
        this.isAmazonRDSDatabase = isAmazonRDSDatabase;
    }

    public boolean isMicrosoftAzureDatabase() {
        return isMicrosoftAzureDatabase;
    }

    public void setMicrosoftAzureDatabase(boolean isMicrosoftAzureDatabase) {
        this.isMicrosoftAzureDatabase = isMicrosoftAzureDatabase;
    }

    public boolean isGoogleCloudDatabase() {
        return isGoogleCloudDatabase;
    }

    public void setGoogleCloudDatabase(boolean isGoogleCloudDatabase) {
        this.isGoogleCloudDatabase = isGoogleCloudDatabase;
    }

    public boolean isOraclePDBDatabase() {
        return isOraclePDBDatabase;
    }

    public void setIsOraclePDBDatabase(boolean isOraclePDBDatabase) {
        this.isOraclePDBDatabase = isOraclePDBDatabase;
    }

    public boolean isOracleCDBDatabase() {
        return isOracleCDBDatabase;
    }

    public void setIsOracleCDBDatabase(boolean isOracleCDBDatabase) {
        this.isOracleCDBDatabase = isOracleCDBDatabase;
    }

    @Override
    public int hashCode() {
        // Only id is hashed, matching equals. Objects whose ids are both null hash alike and
        // compare equal.
        return Objects.hash(this.id);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        RegisteredDatabase that = (RegisteredDatabase) obj;

        return Objects.equals(this.id, that.id);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("RegisteredDatabase [id=").append(this.id);
        sb.append(", name=").append(this.name);
        sb.append(", type=").append(this.databaseType);

        // The license unit of the type decides which instance fields are printed. INSTANCES prints
        // the full name, INSTANCE_GROUP prints the server and the instance part, and any other
        // unit prints neither.
        LicenseUnit licenseUnit = LicenseMappingUtils.getLicenseUnitForDatabaseType(this.databaseType);

        if (licenseUnit == LicenseUnit.INSTANCES) {
        	sb.append(", instanceName=").append(this.sqlServerFullInstanceName);
		} else if (licenseUnit == LicenseUnit.INSTANCE_GROUP) {
			sb.append(", serverName=").append(this.serverName);
			sb.append(", instanceName=").append(this.instanceName);
		}
        
        sb.append(", vmId=").append(this.virtualMachineId);
        sb.append(", databaseEdition=").append(this.databaseEdition);
        sb.append(", editionString=").append(this.editionString);
        sb.append(", licenseCategory=").append(this.licenseCategory).append(']');

        return sb.toString();
    }
}
