/*
 * Read-only view of a license status: the overall LicenseState, levels and key origin per
 * IgniteProduct or for the performance and virtualization features, the licensed CPU count,
 * identity details of a database server and instance, and software expiration. The FromNonFreeKey
 * and FromFreewareKey pairs split performance and virtualization by key origin, alongside the
 * per-product checks that take an IgniteProduct.
 */
package com.zaltadex.ignite.license;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;

public interface LicenseStatus {

	LicenseState getLicenseState();
	
	LicenseLevel getLevel(IgniteProduct product);

	LicenseLevel getPerformanceLevel();

	LicenseLevel getVirtualizationLevel();

	String getStatusDescription(IgniteProduct product);
	String getLicenseMessageForErrorPage(IgniteProduct product);

	boolean isLicensedFromSiteKey(IgniteProduct product);

	boolean isLicensedFromTrialKey(IgniteProduct product);

	boolean isLicensedFromPermanentKey(IgniteProduct product);

	boolean isLicensedForPerformanceFromNonFreeKey();

	boolean isLicensedForVirtualizationFromNonFreeKey();

	boolean isLicensedFromFreewareKey(IgniteProduct product);

	boolean isLicensedForPerformanceFromFreewareKey();

	boolean isLicensedForVirtualizationFromFreewareKey();

	boolean isLicensed(IgniteProduct product);

	boolean isLicensedForPerformance();

	boolean isLicensedForVirtualization();

	boolean isLicensedForOracleEBusiness();

	boolean isLicensedForAnyProduct();

	boolean isUnlicensedDueToExpiredFreeKey();

	int getLicensedCPUCount(IgniteProduct product);

	String getDatabaseId();
	public String getDatabaseName();
	public DatabaseType getDatabaseType();
	public String getServerName();
	public int getServerCPUCount();
	public String getInstanceName();
	public String getVirtualName();
	public boolean isClustered();
	String getInstanceInformation();

	long getSoftwareExpiration();
	long getDaysUntilSoftwareExpiration();

}
