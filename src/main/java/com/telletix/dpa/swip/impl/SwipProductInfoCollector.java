/*
 * Gathers product and usage facts into one sorted key-to-string map and stores it through the DAO.
 * collectData first empties the target table and the map. It then runs the collectors in a fixed
 * order: repository, licensing, monitoring, OS, availability groups, credentials, central, then
 * other counts. Finally it hands the map to setSwipProductInfo and clears it again. Every
 * collector writes into the shared productInfo field, and optional DAO counts become an empty
 * string when absent. All dependencies arrive through setters and are used without null checks, so
 * each must be set before collectData runs.
 */
package com.telletix.dpa.swip.impl;

import com.zaltadex.central.CentralException;
import com.zaltadex.central.RemoteRepository;
import com.zaltadex.central.persist.CentralDAO;
import com.zaltadex.idc.cloud.CloudData;
import com.zaltadex.idc.cloud.CloudVendor;
import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;
import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.idc.repo.InstallType;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.swip.dao.SwipDao;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipProductInfoCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwipProductInfoCollector.class);

    private static final String CON_SWIP_PRODUCT_INFO = "CON_SWIP_PRODUCT_INFO";
    private static final String SERVER_LOCATION_AMAZON = "AMAZON";
    private static final String SERVER_LOCATION_AZURE = "AZURE";
    private static final String SERVER_LOCATION_ON_PREMISE = "ON-PREMISE";
    private static final String REPO_LOCATION_AMI = "AMI";
    private static final String REPO_LOCATION_ON_PREMISE = "ON-PREMISE";
    private static final String REPO_LOCATION_RDS = "RDS";

    /**
     * Shared accumulator for one collection run; TreeMap keeps keys in alphabetical order, and a
     * repeated key would overwrite the earlier value.
     */
    private final Map<String, String> productInfo = new TreeMap<>();
    private SwipDao swipDao;
    private RepositoryManagementService repositoryManagementService;
    private RepositoryProperties repositoryProperties;
    private IgniteParameterService igniteParameterService;
    private LicenseInformationService licenseInformationService;
    private CloudInitializer cloudInitializer;
    private CredentialsInitializer credentialsInitializer;
    private CentralDAO centralDao;

    public void setSwipDao(SwipDao swipDao) {
        this.swipDao = swipDao;
    }

    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
    }

    public void setLicenseInformationService(LicenseInformationService licenseInformationService) {
        this.licenseInformationService = licenseInformationService;
    }

    public void setCloudInitializer(CloudInitializer cloudInitializer) {
        this.cloudInitializer = cloudInitializer;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCentralDao(CentralDAO centralDao) {
        this.centralDao = centralDao;
    }

    /**
     * The table is truncated before anything is gathered, so if any collector throws, the write at
     * the end never happens and the table stays empty until the next successful run.
     */
    void collectData() {
        swipDao.truncateTable(CON_SWIP_PRODUCT_INFO);
        productInfo.clear();

        collectRepositoryDetails();
        collectLicensingDetails();
        collectMonitoringDetails();
        collectOsDetails();
        collectAgDetails();
        collectCredentialsProviderDetails();
        collectCentralDetails();

        collectOtherDetails();

        // Written once with the complete map, after every collector has finished.
        swipDao.setSwipProductInfo(productInfo);
        // Clearing after the write leaves the map empty between runs, so no stale keys carry over.
        productInfo.clear();
    }

    private void collectRepositoryDetails() {
        final Repository repository = getRepository();

        // The database version object is read twice, once for its type and once for its raw
        // version string.
        final DatabaseType databaseType = repository.getRepositoryDatabaseVersion().getDatabaseType();

        productInfo.put("repository_database_type", databaseType.getString());
        productInfo.put("repository_database_version", repository.getRepositoryDatabaseVersion().getRawVersionString());
        productInfo.put("repository_database_edition", repository.getRepositoryEdition());
        productInfo.put("repository_database_location", getRepositoryDatabaseLocation());
        productInfo.put("repository_size", repository.getRepositorySize());
        productInfo.put("repository_driver", swipDao.getRepositoryDriver());
        // Schema version is an int and is turned into its decimal string, e.g. 42 becomes "42".
        productInfo.put("repository_schema_version", Integer.toString(repository.getRepositorySchemaVersion()));
    }

    private Repository getRepository() {
        return repositoryManagementService.getRepositoryForRepoOwner();
    }

    /**
     * Checks run in priority order: an AMI install type wins even if the database is also on RDS,
     * then the RDS check, otherwise on-premise. For example, an INSTALL_TYPE value of "ami"
     * matches case-insensitively and returns "AMI".
     */
    private String getRepositoryDatabaseLocation() {
        final ParameterValue repositoryParameterValue = igniteParameterService.getRepositoryParameterValue(Parameter.INSTALL_TYPE);

        // REPO_LOCATION_AMI = "AMI"
        if (StringUtils.equalsIgnoreCase(InstallType.AMI.toString(), repositoryParameterValue.getString())) {
            return REPO_LOCATION_AMI;
        }

        // REPO_LOCATION_RDS = "RDS"
        if (swipDao.isRepositoryOnAmazonRDS(repositoryProperties.getDatabaseType())) {
            return REPO_LOCATION_RDS;
        }

        // REPO_LOCATION_ON_PREMISE = "ON-PREMISE"
        return REPO_LOCATION_ON_PREMISE;
    }

    private void collectLicensingDetails() {
        productInfo.put("license_type_category_1_count",
                        getLicenseCount(LicenseProduct.CATEGORY_1));

        productInfo.put("license_type_category_2_count",
                        getLicenseCount(LicenseProduct.CATEGORY_2));

        productInfo.put("license_type_category_azure_count",
                        getLicenseCount(LicenseProduct.AZURE_SQL));

        productInfo.put("license_type_vmware_count",
                        getLicenseCount(LicenseProduct.VMWARE));

        // Looks back over a seven-day window ending now.
        final ZonedDateTime time = ZonedDateTime.now().minusDays(7);
        productInfo.put("license_type_subscription_highest_count",
                        swipDao.getSubscriptionHighestInstanceCount(time).map(Object::toString).orElse(""));

        final ProductDeploymentType productDeploymentType = cloudInitializer.getProductDeploymentType();
        // A missing deployment type is stored as an empty string rather than left out.
        productInfo.put("dpa_deployment_type", productDeploymentType == null ? "" : productDeploymentType.getName());
    }

    /**
     * Returns "0" when there is no license, "trial" for any evaluation license whatever its units,
     * otherwise the effective units as a decimal string. A LicenseException is logged only at
     * trace level and also yields "0", so a failed lookup looks the same as an absent license.
     */
    private String getLicenseCount(LicenseProduct product) {
        try {
            final LicenseInfo license = licenseInformationService.getLicense(product);
            if (license == null) {
                return "0";
            } else if (license.isEvaluation()) {
                return "trial";
            } else {
                return String.valueOf(license.getEffectiveLicensedUnits());
            }
        } catch (LicenseException e) {
            LOGGER.trace("Failed to get license info.", e);
            return "0";
        }
    }

    private void collectMonitoringDetails() {
        // The boolean argument selects the count: true feeds the monitored count and false the
        // total count, both stored as empty strings when absent.
        productInfo.put("monitored_instance_count",
                        swipDao.getMonitoredInstanceCount(true).map(Object::toString).orElse(""));
        productInfo.put("total_instance_count",
                        swipDao.getMonitoredInstanceCount(false).map(Object::toString).orElse(""));
        // Counts monitored databases whose FIND_SQL_ENABLED parameter is true, making one
        // parameter lookup per database. For example, five databases with two enabled give "2".
        productInfo.put("find_sql_on_instance_count",
                        String.valueOf(swipDao.getMonitoredDatabases().stream()
                                              .filter(info -> igniteParameterService.getDatabaseParameterValue(info.getId(), Parameter.FIND_SQL_ENABLED).getBoolean())
                                              .count()));
    }

    private void collectOsDetails() {
        productInfo.put("dpa_version", IWC.getVersion());
        productInfo.put("os_version", ServerInfoUtils.getDisplayOS());
        productInfo.put("os_architecture", ServerInfoUtils.getOSArchitecture());
        productInfo.put("dpa_server_location", getServerLocation());
    }

    /**
     * NONE maps to on-premise; a vendor value with no case here is logged as a warning and
     * reported by its enum name.
     */
    private String getServerLocation() {
        final CloudVendor cloudVendor = CloudData.getCloudVendor();
        switch (cloudVendor) {
            case NONE:
                return SERVER_LOCATION_ON_PREMISE;
            case AMAZON:
                return SERVER_LOCATION_AMAZON;
            case AZURE:
                return SERVER_LOCATION_AZURE;
            default:
                LOGGER.warn("Missing SWIP translation for DPA server location [{}], using name from enum value.", cloudVendor);
                return cloudVendor.toString();
        }
    }

    private void collectAgDetails() {
        // Both availability group queries share one thirty-day window, so they cover the same
        // period.
        final ZonedDateTime thirtyDaysAgo = ZonedDateTime.now().minusDays(30);

        productInfo.put("ag_failovers",
                        swipDao.getAgFailovers(thirtyDaysAgo).map(Object::toString).orElse(""));

        productInfo.put("ag_health_changes",
                        swipDao.getAgHealthChanges(thirtyDaysAgo).map(Object::toString).orElse(""));
    }

    private void collectCredentialsProviderDetails() {
        // The provider comes from a JVM system property and defaults to "DPA" when it is unset.
        final CredentialsProviderType credentialsProviderType = CredentialsProviderType.fromName(
            System.getProperty("com.telletix.dpa.credentials.provider.type", "DPA")
        );
        productInfo.put("credentials_provider", credentialsProviderType.toString());

        // A per-type key is added only where that credentials type uses a provider other than the
        // global one. For example, a type named TOKEN using a different provider adds
        // "credentials_provider_token".
        Arrays.stream(CredentialsType.values()).forEach(credentialsType -> {
            final CredentialsProviderType providerTypeForCredentialType = credentialsInitializer.getCredentialsProviderType(credentialsType);
            if (providerTypeForCredentialType != credentialsProviderType) {
                productInfo.put("credentials_provider_" + credentialsType.name().toLowerCase(Locale.ROOT), providerTypeForCredentialType.toString());
            }
        });
    }

    /**
     * Stores an empty string when the fetch fails or returns null or an empty list. Otherwise it
     * stores the count of entries that are not the central host, so a list holding only the host
     * gives "0", not "".
     */
    private void collectCentralDetails() {
        String count = "";
        List<RemoteRepository> remoteRepositories = null;
        try {
            remoteRepositories = centralDao.getRemoteRepositories();
        } catch (CentralException e) {
            LOGGER.warn("Unable to determine how many remote central integrations are configured.");
        }

        if (remoteRepositories != null && !remoteRepositories.isEmpty()) {
            count = Long.toString(remoteRepositories.stream().filter(Predicate.not(RemoteRepository::getIsCentralHost)).count());
        }
        productInfo.put("central_integration_count", count);
    }

    private void collectOtherDetails() {
        productInfo.put("dpao_integration_count",
                        swipDao.getDpaimIntegrationCount().map(Object::toString).orElse(""));

        productInfo.put("chart_annotation_count",
                        swipDao.getChartAnnotationCount().map(Object::toString).orElse(""));

        productInfo.put("fingerprinter_total_error_count",
                        swipDao.getFingerprinterErrorCount(false).map(Object::toString).orElse(""));

        productInfo.put("fingerprinter_distinct_error_count",
                        swipDao.getFingerprinterErrorCount(true).map(Object::toString).orElse(""));

        // The last error time is stored as an ISO offset date-time string, or as an empty string
        // when there is none.
        productInfo.put("fingerprinter_last_seen_error",
                        swipDao.getFingerprinterLastError().map(DateTimeUtils::zdtToIsoOffsetString).orElse(""));

        productInfo.put("email_template_count",
                        swipDao.getEmailTemplateCount().map(Object::toString).orElse(""));

        productInfo.put("custom_property_count",
                        swipDao.getCustomPropertyCount().map(Object::toString).orElse(""));
    }
}
