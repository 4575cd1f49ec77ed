/*
 * Catalog of license products, each tied to a set of product types, a LicenseCategory, a
 * LicenseKeyCategory, a unique key string and a display label. Lookups scan values() in
 * declaration order: fromProductKey maps a stored key back to a constant, and
 * getLicenseProductsOfType and getProductsInCategory filter by type or by category. getOrder gives
 * a separate sort rank that puts every DPA_DB product before the DPA_VM ones.
 */
package com.zaltadex.ignite.license;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

public enum LicenseProduct {

    DBSH(LicenseProductType.NORMAL, LicenseCategory.DPA_DB, LicenseKeyCategory.DBSH, "DBSH", "Database self-hosted (DBSH)"),
    DBSHDS(LicenseProductType.NORMAL, LicenseCategory.DPA_DB, LicenseKeyCategory.DBSHDS, "DBSHDS", "Database self-hosted DBaaS (DBSHDS)"),
    CATEGORY_1(LicenseProductType.NORMAL, LicenseCategory.DPA_DB, LicenseKeyCategory.ONE, "DPACAT1", "Category 1"),
    CATEGORY_2(LicenseProductType.NORMAL, LicenseCategory.DPA_DB, LicenseKeyCategory.TWO, "DPACAT2", "Category 2"),
    AZURE_SQL(LicenseProductType.NORMAL, LicenseCategory.DPA_DB, LicenseKeyCategory.AZURE, "DPAAzureSQL", "Azure SQL Database"),
    VMWARE(LicenseProductType.NORMAL, LicenseCategory.DPA_VM, LicenseKeyCategory.ONE, "DPAVM", "VM Option"),
    UNLIMITED_DB(EnumSet.of(LicenseProductType.UNLIMITED_DB_SUBSCRIPTION, LicenseProductType.UNLIMITED_DB_VM_SUBSCRIPTION), LicenseCategory.DPA_DB, LicenseKeyCategory.ONE, "DPAUDB", "DB Instances"),
    UNLIMITED_VM(EnumSet.of(LicenseProductType.UNLIMITED_VM_SUBSCRIPTION, LicenseProductType.UNLIMITED_DB_VM_SUBSCRIPTION), LicenseCategory.DPA_VM, LicenseKeyCategory.ONE, "DPAUVM", "VM Instances");

    /**
     * Most constants hold one type; the unlimited products hold two, so
     * UNLIMITED_DB_VM_SUBSCRIPTION matches both UNLIMITED_DB and UNLIMITED_VM.
     */
    private final EnumSet<LicenseProductType> productTypes;
    private final LicenseCategory category;
    private final LicenseKeyCategory licKeyCategory;
    private final String productKey;
    private final String displayName;

    /**
     * Single-type form used by the NORMAL products; it wraps the type in a one-element EnumSet so
     * every constant is checked the same way.
     */
    LicenseProduct(LicenseProductType productType, LicenseCategory category, LicenseKeyCategory licKeyCategory, String productKey, String displayName) {
        this(EnumSet.of(productType), category, licKeyCategory, productKey, displayName);
    }

    LicenseProduct(EnumSet<LicenseProductType> productTypes, LicenseCategory category, LicenseKeyCategory licKeyCategory, String productKey, String displayName) {
        this.productTypes = productTypes;
        this.category = category;
        this.licKeyCategory = licKeyCategory;
        this.productKey = productKey;
        this.displayName = displayName;
    }

    public LicenseCategory getCategory(){
        return this.category;
    }

    public LicenseKeyCategory getLicenseKeyCategory() {
        return this.licKeyCategory;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getProductKey() {
      return productKey;
    }

    /**
     * Enum values compare by identity; a null type matches no element and gives false.
     */
    public boolean isLicenseProductType(LicenseProductType type) {
        return productTypes.stream().anyMatch(t -> t == type);
    }

    /**
     * Exact, case-sensitive match; an unknown or null key gives null, e.g. "dpavm" finds nothing
     * while "DPAVM" returns VMWARE. The keys are distinct, so findFirst never has to choose
     * between matches.
     */
    public static LicenseProduct fromProductKey(String prodKey) {
      return Arrays.stream(LicenseProduct.values())
          .filter(lp -> lp.getProductKey().equals(prodKey))
          .findFirst()
          .orElse(null);
    }

    /**
     * Keeps declaration order; NORMAL returns the six single-type products, and
     * UNLIMITED_DB_VM_SUBSCRIPTION returns [UNLIMITED_DB, UNLIMITED_VM].
     */
    public static List<LicenseProduct> getLicenseProductsOfType(LicenseProductType type) {
        return Arrays.stream(LicenseProduct.values()).filter(lp -> lp.isLicenseProductType(type)).collect(Collectors.toList());
    }

    /**
     * For example DPA_VM yields [VMWARE, UNLIMITED_VM]; a category with no products gives an empty
     * list.
     */
    public static List<LicenseProduct> getProductsInCategory(LicenseCategory category) {
        return Arrays.stream(LicenseProduct.values()).filter(lp -> lp.getCategory() == category).collect(Collectors.toList());
    }

    /**
     * The rank differs from the ordinal: VMWARE is declared before UNLIMITED_DB but ranks 7
     * against 6. All eight constants are listed, so none of them reaches the default 0; a null
     * argument throws NullPointerException at the switch.
     */
    public static int getOrder(LicenseProduct category) {

        switch (category) {

            case DBSH:
                return 1;
            case DBSHDS:
                return 2;
            case CATEGORY_1:
                return 3;
            case CATEGORY_2:
                return 4;
            case AZURE_SQL:
                return 5;
            case UNLIMITED_DB:
                return 6;
            case VMWARE:
                return 7;
            case UNLIMITED_VM:
                return 8;
            default:
                return 0;
        }

    }
}
