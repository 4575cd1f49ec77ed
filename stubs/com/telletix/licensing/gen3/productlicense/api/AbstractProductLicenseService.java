/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a licence manager that can also ask the licence server about an activation key.
 */
package com.telletix.licensing.gen3.productlicense.api;

import com.telletix.licensing.gen3.api.ILicense;
import com.telletix.licensing.gen3.api.ILicenseManagerGen3;
import com.telletix.licensing.gen3.entity.ProductInfo;
import com.telletix.licensing.gen3.service.api.Gen3ServiceException;

public abstract class AbstractProductLicenseService implements ILicenseManagerGen3 {

    /**
     * The licence the server holds for the activation key.
     */
    public abstract ILicense getRemoteLicense(String activationKey, ProductInfo productInfo) throws Gen3ServiceException;
}
