/*
 * Defines the licensing and metering beans, choosing each by the deployment type the
 * cloudInitializer reports through @ProductDeploymentTypeConditional. The shared names
 * licenseManagerDpa, licenseStateManager and meteringService each have alternative definitions
 * whose type sets do not overlap, so for BYOL, VALID_AMAZON_SUBSCRIPTION or
 * INVALID_AMAZON_SUBSCRIPTION exactly one definition per name is registered. Usage, metering DAO,
 * Amazon properties and the metered monitor exist only for a valid Amazon subscription. Other
 * beans can therefore refer to these names without knowing which deployment is running.
 */
package com.zaltadex.iwc.context;

import static com.zaltadex.idc.core.bootstrap.ProductDeploymentType.BYOL;
import static com.zaltadex.idc.core.bootstrap.ProductDeploymentType.INVALID_AMAZON_SUBSCRIPTION;
import static com.zaltadex.idc.core.bootstrap.ProductDeploymentType.VALID_AMAZON_SUBSCRIPTION;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.StaticKeyPBEEncryptor;
import com.zaltadex.ignite.license.cloud.CloudDbSubscriptionLicenseManager;
import com.zaltadex.ignite.license.gen3.LicenseManagerDpaGen3;
import com.zaltadex.ignite.license.mapping.CloudDbLicenseStateManager;
import com.zaltadex.ignite.license.mapping.LicenseStateManager;
import com.zaltadex.ignite.license.notify.MeteredLicensingMonitor;
import com.zaltadex.iwc.cloud.dao.MeteringDaoImpl;
import com.zaltadex.iwc.cloud.service.AmazonMeteringPropertiesServiceImpl;
import com.zaltadex.iwc.cloud.service.MeteringServiceImpl;
import com.zaltadex.iwc.cloud.service.UsageService;
import com.zaltadex.iwc.cloud.service.UsageServiceImpl;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProductDeploymentContextConfig {

    private static final String LICENSE_MANAGER_BEAN_NAME = "licenseManagerDpa";
    private static final String METERING_DAO_BEAN_NAME = "meteringDao";
    private static final String METERING_SERVICE_BEAN_NAME = "meteringService";
    private static final String LICENSE_STATE_MANAGER_BEAN_NAME = "licenseStateManager";
    private static final String AMAZON_PROPERTIES_SERVICE_BEAN_NAME = "amazonPropertiesService";

    /**
     * BYOL license manager; Spring calls shutdown on it when the context closes. None of the three
     * timeout properties has a default.
     */
    @Bean(destroyMethod = "shutdown", name = LICENSE_MANAGER_BEAN_NAME)
    @ProductDeploymentTypeConditional(BYOL)
    public LicenseManagerDpaGen3 licenseManagerDpaGen3(
            @Value("${com.zaltadex.iwc.licensing.jlf.availability.timeout.seconds}") int availabilityTimeoutSeconds,
            @Value("${com.zaltadex.iwc.licensing.jlf.cache.timeout.seconds}") int cacheTimeoutSeconds,
            @Value("${com.zaltadex.iwc.licensing.jlf.connection.timeout.seconds}") int connectionTimeoutSeconds
    ) {
        LicenseManagerDpaGen3 licenseManagerDpaGen3 = new LicenseManagerDpaGen3();
        // Each property goes to the setter with the matching meaning, not in parameter order:
        // connection, then cache, then availability.
        licenseManagerDpaGen3.setConnectionTimeoutJlf(connectionTimeoutSeconds);
        licenseManagerDpaGen3.setLocalstoreCacheTimeoutJlf(cacheTimeoutSeconds);
        licenseManagerDpaGen3.setServiceAvailabilityTimeoutJlf(availabilityTimeoutSeconds);
        return licenseManagerDpaGen3;
    }

    /**
     * Same bean name as the BYOL manager; serves both Amazon subscription states, valid and
     * invalid alike.
     */
    @Bean(name = LICENSE_MANAGER_BEAN_NAME)
    @ProductDeploymentTypeConditional({VALID_AMAZON_SUBSCRIPTION, INVALID_AMAZON_SUBSCRIPTION})
    public CloudDbSubscriptionLicenseManager cloudDbSubscriptionLicenseManager() {
        CloudDbSubscriptionLicenseManager cloudDbSubscriptionLicenseManager = new CloudDbSubscriptionLicenseManager();
        // setEnabledState runs here for both subscription states before the bean is handed out.
        cloudDbSubscriptionLicenseManager.setEnabledState();
        return cloudDbSubscriptionLicenseManager;
    }

    /**
     * BYOL state manager, registered under the name shared with the cloud variant below.
     */
    @Bean(name = LICENSE_STATE_MANAGER_BEAN_NAME)
    @ProductDeploymentTypeConditional(BYOL)
    public LicenseStateManager gen3LicenseStateManager() {
        return new LicenseStateManager();
    }

    /**
     * State manager used for either Amazon subscription state.
     */
    @Bean(name = LICENSE_STATE_MANAGER_BEAN_NAME)
    @ProductDeploymentTypeConditional({VALID_AMAZON_SUBSCRIPTION, INVALID_AMAZON_SUBSCRIPTION})
    public CloudDbLicenseStateManager cloudDbSubscriptionLicenseStateManager() {
        return new CloudDbLicenseStateManager();
    }

    /**
     * No explicit name, so the bean is called usageService after the method; absent outside a
     * valid subscription.
     */
    @Bean
    @ProductDeploymentTypeConditional({VALID_AMAZON_SUBSCRIPTION})
    public UsageService usageService() {
        return new UsageServiceImpl();
    }

    /**
     * Requires a DataSource bean qualified as repositoryDataSource; metering rows go to the
     * repository database.
     */
    @Bean(name = METERING_DAO_BEAN_NAME)
    @ProductDeploymentTypeConditional(VALID_AMAZON_SUBSCRIPTION)
    public MeteringDaoImpl meteringDao(@Qualifier("repositoryDataSource") DataSource repositoryDataSource) {
        MeteringDaoImpl meteringDao = new MeteringDaoImpl();
        meteringDao.setDataSource(repositoryDataSource);

        return meteringDao;
    }

    /**
     * Spring calls init after construction. The encryptor is created here for this service only
     * and is not a shared bean.
     */
    @Bean(name = AMAZON_PROPERTIES_SERVICE_BEAN_NAME, initMethod = "init")
    @ProductDeploymentTypeConditional(VALID_AMAZON_SUBSCRIPTION)
    public AmazonMeteringPropertiesServiceImpl amazonMeteringPropertiesService() {
        StaticKeyPBEEncryptor encryptor = new StaticKeyPBEEncryptor();
        return new AmazonMeteringPropertiesServiceImpl(encryptor);
    }

    /**
     * Real metering service, with init run by Spring, for a valid subscription only.
     */
    @Bean(name = METERING_SERVICE_BEAN_NAME, initMethod = "init")
    @ProductDeploymentTypeConditional(VALID_AMAZON_SUBSCRIPTION)
    public MeteringServiceImpl meteringService() {
        return new MeteringServiceImpl();
    }

    /**
     * Keeps a bean named meteringService present for the other two types; its single listener
     * method does nothing.
     */
    @Bean(name = METERING_SERVICE_BEAN_NAME)
    @ProductDeploymentTypeConditional({INVALID_AMAZON_SUBSCRIPTION, BYOL})
    public RepositoryReadyListener noMeteringService() {
        return () -> {};
    }

    /**
     * Monitor exists only when metering is active, that is, for a valid subscription.
     */
    @Bean
    @ProductDeploymentTypeConditional(VALID_AMAZON_SUBSCRIPTION)
    public MeteredLicensingMonitor meteredLicensingMonitor() {
        return new MeteredLicensingMonitor();
    }

}
