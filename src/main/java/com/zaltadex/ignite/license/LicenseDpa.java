/*
 * Holds one license record's product, unit count, type, expiry and maintenance figures, key,
 * display data, links and flags. Instances come only from the static create method, since the
 * constructor is private and there are no setters; create turns the three epoch-millisecond times
 * into Date objects. Expiry checks use the day counters, not the dates: a record counts as expired
 * when licenseDaysLeft is below 1, and getEffectiveLicensedUnits then reports zero units. The type
 * checks compare licenseType by identity against LicenseType constants.
 */
package com.zaltadex.ignite.license;

import java.util.Date;

/**
 * Representa un registro de licenciamiento usado para construir un LicenseInfo.
 * <p>
 * Es inmutable; las instancias se crean mediante {@link #create}.
 * 
 */
public class LicenseDpa {

    /**
     * Must be non-null for getProductKey, toString and toStringFormatted, which all dereference
     * it.
     */
    private LicenseProduct	licenseProduct;

    private LicenseUnit		licenseUnit;

    private int				licensedUnits;

    private LicenseType		licenseType;			// Ejemplos: Expiring Commercial, Commercial, etc.

    /**
     * Remaining license days as passed to create; it is not recomputed from licenseExpirationDate.
     */
    private int				licenseDaysLeft;

    /**
     * Passed to create and not recomputed from maintenanceExpirationDate; below 1 makes
     * isMaintenanceExpired true.
     */
    private int				maintenanceDaysLeft;

    /**
     * Each of the three dates is non-null once built by create, which wraps the millisecond time
     * in a new Date; toString and toStringFormatted rely on this when calling getTime.
     */
    private Date			maintenanceExpirationDate;

    private Date			licenseExpirationDate;

    private Date			licenseInstallationDate;

    private String			activationKey;

    private String			displayName;

    private String			version;

    private String			urlToRenew;

    private String			urlToUpgrade;

    private boolean			isReturnable;

    private boolean			isDeletable;

    private boolean			isUpgradeable;

    private boolean			isReleaseCandidate;     // isRcKey = LicenseType.EXPIRING_COMMERCIAL && isReleaseCandidate


	/**
	 * Private so that create is the only way to get an instance; every field keeps its default
	 * until create assigns it.
	 */
	private LicenseDpa() {
	}


	public LicenseProduct getLicenseProduct() {
		return licenseProduct;
	}

	/**
	 * Delegates to the product, so it throws NullPointerException if the record was created with a
	 * null product.
	 */
	public String getProductKey() {
		return licenseProduct.getProductKey();
	}


	public LicenseUnit getLicenseUnit() {
		return licenseUnit;
	}

	public int getLicensedUnits() {
		return licensedUnits;
	}

    /**
     * Gives zero for an expired record, so expired licenses add nothing to effective totals; for
     * example, 10 licensed units with licenseDaysLeft 0 yield 0, and with licenseDaysLeft 1 yield
     * 10.
     */
    public int getEffectiveLicensedUnits() {
        return isLicenseExpired() ? 0 : getLicensedUnits();
    }

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public int getLicenseDaysLeft() {
		return licenseDaysLeft;
	}

	public int getMaintenanceDaysLeft() {
		return maintenanceDaysLeft;
	}

	public Date getMaintenanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	public Date getLicenseExpirationDate() {
		return licenseExpirationDate;
	}

	/**
	 * A count of 1 still counts as valid; 0 and any negative count mean expired.
	 */
	public boolean isLicenseExpired() {
		return licenseDaysLeft < 1;
	}

	public boolean isMaintenanceExpired() {
		return maintenanceDaysLeft < 1;
	}

	public Date getLicenseInstallationDate() {
		return licenseInstallationDate;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUrlToRenew() {
		return urlToRenew;
	}

	public String getUrlToUpgrade() {
		return urlToUpgrade;
	}

	public String getVersion() {
		return this.version;
	}

	public boolean isReturnable() {
		return isReturnable;
	}

	public boolean isDeletable() {
		return isDeletable;
	}

	public boolean isUpgradeable() {
		return isUpgradeable;
	}
    
	/**
	 * Uses == against the constant, so a null licenseType makes this and the other type checks
	 * return false.
	 */
	public boolean isCommercial() {
		return LicenseType.COMMERCIAL == licenseType;
	}

	public boolean isExpiringCommercial() {
		return LicenseType.EXPIRING_COMMERCIAL == licenseType;
	}

	public boolean isEvaluation() {
		return LicenseType.EVALUATION == licenseType;
	}

	public boolean isTemp() {
		return LicenseType.TEMP == licenseType;
	}

	/**
	 * Together with isSiteKey this splits EXPIRING_COMMERCIAL records by the release-candidate
	 * flag; for any other type both return false.
	 */
	public boolean isRcKey() {
		return isExpiringCommercial() && isReleaseCandidate;
	}

	public boolean isSiteKey() {
		return isExpiringCommercial() && !isReleaseCandidate;
	}


	@Override
	public String toString() {
		// Prints each date both as epoch milliseconds and through Date.toString; it includes
		// isReturnable and isDeletable, which toStringFormatted leaves out.
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
			   .append(" [licenseProduct=").append(licenseProduct)
			   .append(", licensedUnits=").append(licensedUnits)
			   .append(", licenseUnit=").append(licenseUnit)
			   .append(", licenseType=").append(licenseType)
			   .append(", licenseDaysLeft=").append(licenseDaysLeft)
			   .append(", licenseExpirationDate=").append(licenseExpirationDate.getTime())
			   .append(" (").append(licenseExpirationDate).append(")")
			   .append(", isExpired=").append(isLicenseExpired())
			   .append(", maintenanceDaysLeft=").append(maintenanceDaysLeft)
			   .append(", maintenanceExpirationDate=").append(maintenanceExpirationDate.getTime())
			   .append(" (").append(maintenanceExpirationDate).append(")")
			   .append(", isMaintenanceExpired=").append(isMaintenanceExpired())
			   .append(", isRcKey: ").append(isRcKey())
			   .append(", isSiteKey: ").append(isSiteKey())
			   .append(", isReturnable=").append(isReturnable())
			   .append(", isDeletable=").append(isDeletable())
			   .append(", activationKey=").append(activationKey)
			   .append(", displayName=").append(displayName)
			   .append(", version=").append(version)
               .append(", productKey=").append(licenseProduct.getProductKey())
               .append(", licenseInstallationDate: ").append(licenseInstallationDate.getTime())
               .append( " (").append(licenseInstallationDate).append(")")
			   .append("]");
		return builder.toString();
	}

	public String toStringFormatted() {
		// Uses the platform line separator to put each field on its own line, with labels padded
		// to the width of the longest one, maintenanceExpirationDate.
		String newLine = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
		.append(newLine).append("           licenseProduct: ").append(licenseProduct.getProductKey())
		.append(newLine).append("            licensedUnits: ").append(licensedUnits)
		.append(newLine).append("              licenseUnit: ").append(licenseUnit)
		.append(newLine).append("              licenseType: ").append(licenseType)
		.append(newLine).append("          licenseDaysLeft: ").append(licenseDaysLeft)
		.append(newLine).append("    licenseExpirationDate: ").append(licenseExpirationDate.getTime())
		.append(" (").append(licenseExpirationDate).append(")")
		.append(newLine).append("         isLicenseExpired: ").append(isLicenseExpired())
		.append(newLine).append("                  isRcKey: ").append(isRcKey())
		.append(newLine).append("                isSiteKey: ").append(isSiteKey())
		.append(newLine).append("      maintenanceDaysLeft: ").append(maintenanceDaysLeft)
		.append(newLine).append("maintenanceExpirationDate: ").append(maintenanceExpirationDate.getTime())
		.append(" (").append(maintenanceExpirationDate).append(")")
		.append(newLine).append("     isMaintenanceExpired: ").append(isMaintenanceExpired())
		.append(newLine).append("            activationKey: ").append(activationKey)
		.append(newLine).append("              displayName: ").append(displayName)
		.append(newLine).append("                  version: ").append(version)
		.append(newLine).append("               productKey: ").append(licenseProduct.getProductKey())
		.append(newLine).append("  licenseInstallationDate: ").append(licenseInstallationDate.getTime())
		.append(" (").append(licenseInstallationDate).append(")");
		return builder.toString();
	}


	/**
	 * Stores the arguments as given, with no validation; the three long times are epoch
	 * milliseconds, each wrapped in a fresh Date.
	 */
	public static LicenseDpa create(int licensedUnits, LicenseUnit licenseUnit, LicenseProduct licenseProduct, LicenseType licenseType,
			int licenseDaysLeft, long licenseExpirationTime, int maintenanceDaysLeft, long maintenanceExpirationTime,
			String activationKey, String displayName, String version, String urlToRenew, String urlToUpgrade, long licenseInstallationTime,
			boolean isReturnable, boolean isDeletable, boolean isUpgradeable, boolean isReleaseCandidate) {
		LicenseDpa licenseDpa = new LicenseDpa();
		licenseDpa.licensedUnits = licensedUnits;
		licenseDpa.licenseUnit = licenseUnit;
		licenseDpa.licenseProduct = licenseProduct;
		licenseDpa.licenseType = licenseType;
		licenseDpa.licenseDaysLeft = licenseDaysLeft;
		licenseDpa.licenseExpirationDate = new Date(licenseExpirationTime);
		licenseDpa.maintenanceDaysLeft = maintenanceDaysLeft;
		licenseDpa.maintenanceExpirationDate = new Date(maintenanceExpirationTime);
		licenseDpa.activationKey = activationKey;
		licenseDpa.displayName = displayName;
		licenseDpa.version = version;
		licenseDpa.urlToRenew = urlToRenew;
		licenseDpa.urlToUpgrade = urlToUpgrade;
		licenseDpa.licenseInstallationDate = new Date(licenseInstallationTime);
		licenseDpa.isReturnable = isReturnable;
		licenseDpa.isDeletable = isDeletable;
		licenseDpa.isUpgradeable = isUpgradeable;
		licenseDpa.isReleaseCandidate = isReleaseCandidate;
		return licenseDpa;
	}

}
