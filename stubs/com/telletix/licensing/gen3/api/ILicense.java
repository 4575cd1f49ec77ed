/*
 * Stand-in for the maker's licensing client library interface of the same name (no registry serves
 * it): an installed licence. The stand-in library never holds one.
 */
package com.telletix.licensing.gen3.api;

import java.util.Map;

public interface ILicense {

    String getProductKey();

    String getProductVersion();

    String getDisplayName();

    String getActivationKey();

    LicenseKeyType getLicenseType();

    boolean isCommercial();

    boolean isEvaluation();

    boolean isTempKey();

    int licenseDaysLeft();

    long licenseExpireMillis();

    int maintenanceDaysLeft();

    long maintenanceExpireMillis();

    long getLicenseInstallationDate();

    String getURLToRenew();

    String getURLToUpgrade();

    boolean isReturnable();

    boolean isDeletable();

    boolean isUpgradeable();

    Map<String, ?> getFeatures();

    long getFeatureValue(String featureName) throws InvalidFeatureException;
}
