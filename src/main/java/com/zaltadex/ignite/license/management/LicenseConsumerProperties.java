/*
 * Snapshot of one license consumer for license management. The constructor copies ids, products,
 * database type and registered databases from a LicenseConsumer and derives server names from the
 * consumer's license unit. It also records the performance and virtualization flags and the
 * allocated performance product passed in. The query methods answer only from these stored values:
 * the isPerf...Licensed checks and isOverLicensed compare the allocated performance product with
 * key categories and with the database product. Nothing changes after construction.
 */
package com.zaltadex.ignite.license.management;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.mapping.InstanceBasedLicenseConsumer;
import com.zaltadex.ignite.license.mapping.InstanceGroupBasedLicenseConsumer;
import com.zaltadex.ignite.license.mapping.LicenseConsumer;
import com.zaltadex.ignite.license.mapping.RegisteredDatabase;

import java.util.Collection;

import org.springframework.util.StringUtils;

public class LicenseConsumerProperties {

    private LicenseConsumerId consumerId;

    private LicenseProduct dbLicenseProduct;

    private LicenseProduct vmLicenseProduct;

    private DatabaseType databaseType;

    private Collection<RegisteredDatabase> registeredDatabases;

    private String serverName;

    private String instanceName;

    private String serverDescription;

    /**
     * Stored as passed to the constructor; each category check below reports true only when this
     * flag is set.
     */
    private boolean licensedForPerformance;

    private boolean licensedForVirtualization;

    /**
     * May be null; each check that reads it treats null as not licensed and not over-licensed.
     */
    private LicenseProduct allocatedPerformanceLicenseProduct;

    private LicenseUnit licenseUnit;

    public LicenseConsumerProperties(
        LicenseConsumer consumer,
        boolean licensedForPerformance,
        boolean licensedForVirtualization,
        LicenseProduct allocatedPerformanceLicenseProduct
    ) {
        this.consumerId = consumer.getConsumerIdentifier();
        this.dbLicenseProduct = consumer.getDatabaseLicenseProduct();
        this.vmLicenseProduct = consumer.getVmLicenseProduct();
        this.databaseType = consumer.getDatabaseType();
        this.registeredDatabases = consumer.getRegisteredDatabases();
        this.licenseUnit = consumer.getUnit();

        // Each branch casts the consumer to the subtype matching its unit, so the unit from
        // getUnit must agree with the concrete class or the cast fails with ClassCastException.
        if (licenseUnit == LicenseUnit.INSTANCE_GROUP) {
            final String instanceName = ((InstanceGroupBasedLicenseConsumer)consumer).getInstanceNameRaw();
            // Joins server and instance with a single backslash, e.g. server srv1 and instance
            // inst give srv1\inst. A null, empty or whitespace-only instance name is shown as the
            // fixed placeholder instead.
            this.serverDescription = ((InstanceGroupBasedLicenseConsumer)consumer).getServerName() + "\\" +
                    (StringUtils.hasText(instanceName) ? instanceName:"<Instance Name Not Collected>");
            this.serverName = ((InstanceGroupBasedLicenseConsumer)consumer).getServerName();
            // Keeps the raw instance name, which may be blank, unlike the description above. Only
            // this branch sets instanceName, so it stays null for INSTANCES consumers.
            this.instanceName = ((InstanceGroupBasedLicenseConsumer)consumer).getInstanceNameRaw();
        } else if (licenseUnit == LicenseUnit.INSTANCES) {
            InstanceBasedLicenseConsumer instanceLicenseConsumer = (InstanceBasedLicenseConsumer) consumer;
            // For SQLSERVER and AZURESQLMI consumers the instance name serves as both description
            // and server name; every other database type uses the server name.
            if (DatabaseType.SQLSERVER == databaseType || databaseType == DatabaseType.AZURESQLMI) {
                this.serverDescription = instanceLicenseConsumer.getInstanceName();
                this.serverName = instanceLicenseConsumer.getInstanceName();
            } else {
                this.serverDescription = instanceLicenseConsumer.getServerName();
                this.serverName = instanceLicenseConsumer.getServerName();
            }
        } else {
            // Any other unit, including null, is rejected before the licensing flags are stored.
            throw new IllegalArgumentException("Unsupported LicenseUnit: " + licenseUnit);
        }

        this.licensedForPerformance = licensedForPerformance;
        this.licensedForVirtualization = licensedForVirtualization;
        this.allocatedPerformanceLicenseProduct = allocatedPerformanceLicenseProduct;
    }

    public String getServerDescription() {
        return this.serverDescription;
    }

    public LicenseConsumerId getConsumerId() {
        return consumerId;
    }

    public LicenseProduct getDbLicenseProduct() {
        return dbLicenseProduct;
    }

    public LicenseProduct getVmLicenseProduct() {
        return vmLicenseProduct;
    }

    public LicenseProduct getAllocatedPerformanceLicenseProduct() {
        return allocatedPerformanceLicenseProduct;
    }

    public boolean isPerfLicensed() {
        return this.licensedForPerformance;
    }

    public boolean isVmLicensed() {
        return this.licensedForVirtualization;
    }

    /**
     * Same pattern as the four checks below: true only when a performance product is allocated,
     * the consumer is flagged perf-licensed, and that product's key category is ONE.
     */
    public boolean isPerfCat1Licensed() {
        if (allocatedPerformanceLicenseProduct != null && this.isPerfLicensed()) {
            return LicenseKeyCategory.ONE == allocatedPerformanceLicenseProduct.getLicenseKeyCategory();
        }
        else {
            return false;
        }
    }

    public boolean isPerfCat2Licensed() {
        if (allocatedPerformanceLicenseProduct != null && this.isPerfLicensed()) {
            return LicenseKeyCategory.TWO == allocatedPerformanceLicenseProduct.getLicenseKeyCategory();
        }
        else {
            return false;
        }
    }

    public boolean isPerfDBSHLicensed() {
        if (allocatedPerformanceLicenseProduct != null && this.isPerfLicensed()) {
            return LicenseKeyCategory.DBSH == allocatedPerformanceLicenseProduct.getLicenseKeyCategory();
        }
        else {
            return false;
        }
    }

    public boolean isPerfDBSHDSLicensed() {
        if (allocatedPerformanceLicenseProduct != null && this.isPerfLicensed()) {
            return LicenseKeyCategory.DBSHDS == allocatedPerformanceLicenseProduct.getLicenseKeyCategory();
        }
        else {
            return false;
        }
    }

    public boolean isPerfAzureLicensed() {
        if (allocatedPerformanceLicenseProduct != null && this.isPerfLicensed()) {
            return LicenseKeyCategory.AZURE == allocatedPerformanceLicenseProduct.getLicenseKeyCategory();
        }
        else {
            return false;
        }
    }

    /**
     * Ignores the performance flag. An allocated product of DBSH or DBSHDS gives false, while any
     * other non-null allocated product gives true when it differs from the database product.
     */
    public boolean isOverLicensed() {
        if (allocatedPerformanceLicenseProduct != null &&
                allocatedPerformanceLicenseProduct != LicenseProduct.DBSH &&
                allocatedPerformanceLicenseProduct != LicenseProduct.DBSHDS) {
            return this.getDbLicenseProduct() != allocatedPerformanceLicenseProduct;
        }
        else {
            return false;
        }
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getServerName() {
        return serverName;
    }

    public LicenseUnit getLicenseUnit() {
        return licenseUnit;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public Collection<RegisteredDatabase> getRegisteredDatabases() {
        return registeredDatabases;
    }
}
