package com.zaltadex.idc.core.bootstrap.cloud;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.zaltadex.idc.cloud.CloudData;
import com.zaltadex.idc.cloud.CloudVendor;
import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out where the server runs and how it is licensed there. Anything that is not an AWS
 * instance carrying a known marketplace product code is a BYOL deployment that needs its own
 * licences. The known subscription product codes are the maker's data and are not part of this
 * build, so an instance carrying marketplace product codes is reported as an invalid subscription.
 * The work is done once, on first use; the bean must stay free of placeholders because conditions
 * look it up while the configuration is still being parsed.
 */
public class CloudInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudInitializer.class);

    private final CloudMappings cloudMappings = new CloudMappings();

    private boolean initialized;
    private CloudVendor cloudVendor;
    private ProductDeploymentType productDeploymentType;
    private AmazonImageState amazonImageState;
    private ProductCode productCode;
    private Region region;

    public CloudVendor getCloudVendor() {
        initialize();
        return cloudVendor;
    }

    public ProductDeploymentType getProductDeploymentType() {
        initialize();
        return productDeploymentType;
    }

    public AmazonImageState getAmazonImageState() {
        initialize();
        return amazonImageState;
    }

    /**
     * The known product code the instance carries, or null.
     */
    public ProductCode getProductCode() {
        initialize();
        return productCode;
    }

    /**
     * The AWS region of the instance, or null when not on AWS.
     */
    public Region getRegion() {
        initialize();
        return region;
    }

    /**
     * Only AMAZON and AZURE have their own location; NONE and any vendor added later count as on
     * premise.
     */
    public DeploymentLocationType getDeploymentLocationType() {
        switch (getCloudVendor()) {
            case AMAZON:
                return DeploymentLocationType.AMAZON;
            case AZURE:
                return DeploymentLocationType.AZURE;
            default:
                return DeploymentLocationType.ON_PREMISE;
        }
    }

    /**
     * Every getter goes through this synchronized method, so concurrent first callers run the
     * detection once and later reads see the finished fields.
     */
    private synchronized void initialize() {
        if (initialized) {
            return;
        }
        cloudVendor = CloudData.getCloudVendor();
        if (cloudVendor == CloudVendor.AMAZON) {
            String regionName = CloudData.getAmazonRegion();
            // Without a region name, region stays null even on AWS.
            region = regionName != null ? RegionUtils.getRegion(regionName) : null;
            List<String> instanceProductCodes = CloudData.getAmazonProductCodes();
            // An AWS instance without marketplace product codes brings its own licences, the same
            // as a machine outside AWS.
            if (instanceProductCodes.isEmpty()) {
                amazonImageState = AmazonImageState.NO_PRODUCT_CODE;
                productDeploymentType = ProductDeploymentType.BYOL;
            } else {
                // When the instance carries several known codes, the first one in the mappings'
                // order wins.
                productCode = findKnownProductCode(instanceProductCodes);
                if (productCode != null) {
                    amazonImageState = AmazonImageState.VALID_PRODUCT_CODE;
                    productDeploymentType = ProductDeploymentType.VALID_AMAZON_SUBSCRIPTION;
                } else {
                    amazonImageState = AmazonImageState.INVALID_PRODUCT_CODE;
                    productDeploymentType = ProductDeploymentType.INVALID_AMAZON_SUBSCRIPTION;
                }
            }
        } else {
            amazonImageState = AmazonImageState.NOT_AMAZON;
            productDeploymentType = ProductDeploymentType.BYOL;
        }
        LOGGER.info("Cloud vendor [{}], product deployment type [{}], Amazon image state [{}]",
                cloudVendor, productDeploymentType, amazonImageState);
        // Set only after every field is assigned, so an exception from CloudData leaves this false
        // and the next call tries again.
        initialized = true;
    }

    private ProductCode findKnownProductCode(List<String> instanceProductCodes) {
        List<ProductCode> knownProductCodes = cloudMappings.getProductCodes();
        // A null list of known codes is treated as empty, so any instance product code ends as an
        // invalid subscription.
        if (knownProductCodes != null) {
            for (ProductCode known : knownProductCodes) {
                if (instanceProductCodes.contains(known.getProductCode())) {
                    return known;
                }
            }
        }
        return null;
    }
}
