package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.util.LicenseManagerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class tracks products against the number of licenses configured for those products. As new
 * LicenseConsumers are added, we can possibly allocate these against the license inventory. This allows us to
 * quantify how many units of each product have been consumed by consumers of the product.
 *
 */
class LicenseUsageProvider {

    /*
     * Map for efficient look up of the correct LicenseUsage object.
     */
    private Map<LicenseProduct, LicenseUsage> licenseUsageMap = new HashMap<>();

    /*
     * Cached result of the last over-allocation check across all products.
     */
    private AtomicBoolean overAllocated = new AtomicBoolean(false);

    /**
     * Every LicenseProduct value gets a usage entry up front, so getLicenseUsage only throws for a
     * product missing from the enum, such as null.
     */
    LicenseUsageProvider() {
        for (LicenseProduct product : LicenseProduct.values()) {
            licenseUsageMap.put(product, new LicenseUsage(product));
        }
    }

    /**
     * Clones this objects product/unit settings into a new object, without any consumers.
     *
     * @return A LicenseUsageProvider with the same product set as this object
     */
    LicenseUsageProvider cloneWithNoConsumedLicenses() {
        // The new provider already holds an empty usage per product; only units and license
        // existence are copied, and the over-allocation flag stays false.
        LicenseUsageProvider clonedLicenseUsageProvider = new LicenseUsageProvider();

        // The allocation check is deferred here because no consumers are copied, so nothing can be
        // over-allocated yet.
        for (LicenseUsage licenseUsage : licenseUsageMap.values()) {
            clonedLicenseUsageProvider.updateProductLicense( //
                    licenseUsage.getProduct(), //
                    licenseUsage.getLicenseExists(), //
                    licenseUsage.getTotalUnits(),
                    false);
        }

        return clonedLicenseUsageProvider;
    }

    /**
     * Clones this objects product/unit/consumer settings into a new object.
     *
     * @return A LicenseUsageProvider with the same product set, & consumer allocations as this object
     */
    LicenseUsageProvider cloneWithCurrentAllocation() {

        LicenseUsageProvider clonedLicenseUsageProvider = cloneWithNoConsumedLicenses();

        for (LicenseProduct product : LicenseProduct.values()) {
            LicenseUsage licenseUsage = getLicenseUsage(product);
            LicenseUsage clonedLicenseUsage = clonedLicenseUsageProvider.getLicenseUsage(product);

            // The same consumer objects are shared with the source, and overAllocate=true lets a
            // copy exceed the copied unit limit exactly as the source did.
            for (LicenseConsumer consumer : licenseUsage.getConsumers()) {

                /*
                 * Even if we're error'd just mirror what we have.
                 */
                clonedLicenseUsage.addConsumer(consumer, true);
            }
        }

        // The side-effect of all the consumers is we might have been over-allocated.
        clonedLicenseUsageProvider.updateOverAllocationState();

        return clonedLicenseUsageProvider;
    }

    /**
     * Adds/updates a license for the given product
     * @param licenses
     */
    void addProductLicenses(Map<LicenseProduct, LicenseInfo> licenses) {

        for (Map.Entry<LicenseProduct, LicenseInfo> entry : licenses.entrySet()) {
            // A null LicenseInfo marks the product as unlicensed with zero units, which makes any
            // remaining consumers count as over-allocated.
            boolean licenseExists = entry.getValue() != null;

            int time = licenseExists ? entry.getValue().getEffectiveLicensedUnits() : 0;

            // The allocation check is skipped per entry and run once after the loop, so the flag
            // is recalculated a single time for the whole batch.
            updateProductLicense(entry.getKey(), licenseExists, time, false);
        }

        // Limits may have dropped below current consumption, so the cached flag has to be
        // recomputed after the units change.
        updateOverAllocationState();
    }

    /**
     * Adds/updates a license for the given product
     * @param licenseInfo
     */
    void updateProductLicense(LicenseInfo licenseInfo) {

        // Here existence depends on the license having entries in getLicenseDpas, not on the
        // object being non-null, and the overall flag is refreshed right away.
        updateProductLicense( //
                licenseInfo.getLicenseProduct(),
                !licenseInfo.getLicenseDpas().isEmpty(), //
                licenseInfo.getEffectiveLicensedUnits(),
                true );
    }

    /**
     * Updates a license for the given product
     *
     * @param licenseProduct
     * @param licenseExists
     * @param newLimit
     */
    private void updateProductLicense(LicenseProduct licenseProduct, boolean licenseExists, int newLimit, boolean checkAllocationState) {

        // An unknown product throws IllegalArgumentException before any state is changed.
        LicenseUsage licenseUsage = getLicenseUsage(licenseProduct);
        licenseUsage.updateLicense(licenseExists, newLimit);

        if (checkAllocationState) {
            updateOverAllocationState();
        }
    }

    /**
     * Gets the number of units configured for a given product
     *
     * @param product
     *            The product that we want to fetch the number of units for
     * @return A count number of units (instances, servers, CPUs, etc.) for the given product
     */
    int getTotalLicenseUnits( LicenseProduct product ) {

        return getLicenseUsage(product).getTotalUnits();
    }

    /**
     * Returns a Map of the total number of units for each product
     *
     * @return A Map of total units, by product
     */
    Map<LicenseProduct, Long> getTotalLicenseUnitsMap() {

        Map<LicenseProduct, Long> licenseUnitMap = new HashMap<>();

        for (Map.Entry<LicenseProduct, LicenseUsage> entry : licenseUsageMap.entrySet()) {
            licenseUnitMap.put(entry.getKey(), Long.valueOf(entry.getValue().getTotalUnits()));
        }

        return licenseUnitMap;
    }

    /**
     * Gets usage state for a given product.
     * @param product The product to get usage for
     * @return The usage for the product
     */
    LicenseUsageState getLicenseUsageState( LicenseProduct product ) {

        LicenseUsage licenseUsage = getLicenseUsage(product);
        return new LicenseUsageState(
                product,
                licenseUsage.getLicenseExists(),
                licenseUsage.getTotalUnits(),
                licenseUsage.getUnitsConsumed(),
                licenseUsage.isLicenseOverallocated());
    }

    /**
     * Returns the number of units consumed for the given product
     *
     * @param product
     *            The product that we want to fetch the number of consumed units for
     * @return An integer representing the number of units (instances, servers, cpus, etc.) for the given product that
     *         are currently in use (as passed in by LicenseConsumer objects
     */
    int getLicenseUnitsConsumed( LicenseProduct product ) {

        return getLicenseUsage(product).getUnitsConsumed();
    }

    /**
     * Returns the number of units unused by LicenseConsumer objects.
     *
     * @param product A product with a set number of licensed units
     * @return A count of units not consumed, never below zero.
     */
    int getLicenseUnitsNotConsumed(LicenseProduct product) {

        LicenseUsage licenseUsage = getLicenseUsage(product);

        // Clamped because consumption can exceed the total after forced allocation, for example 5
        // total and 7 consumed gives 0, not -2.
        return Math.max(0, licenseUsage.getTotalUnits() - licenseUsage.getUnitsConsumed());
    }

    /**
     * Licenses a list of consumers without attempting to count for them. These items may or may not be over-allocated.
     *
     * @param consumersToLicense A Map of LicenseConsumer objects to allocate.
     * @return true if any consumer was newly allocated, else false
     */
    boolean licenseConsumers( Map<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> consumersToLicense ) {

        boolean consumerUpdated = false;

        for (Map.Entry<LicenseConsumer, Map<LicenseCategory, LicenseProduct>> entry : consumersToLicense.entrySet()) {

            LicenseConsumer consumer = entry.getKey();
            // Each consumer's category map picks its products; entries with no DPA_DB product are
            // skipped completely, including their VM product.
            LicenseProduct databaseLicenseProductToUse = entry.getValue().get(LicenseCategory.DPA_DB);
            LicenseProduct vmLicenseProductToUse = entry.getValue().get(LicenseCategory.DPA_VM);

            if (databaseLicenseProductToUse != null) {

                LicenseUsage databaseEngineUsage = getLicenseUsage(databaseLicenseProductToUse);
                if (!databaseEngineUsage.isConsumerAllocated(consumer)) {
                    // These are forced allocations that ignore available units;
                    // isConsumerAllocated is checked first because addConsumer throws on a
                    // duplicate.
                    databaseEngineUsage.addConsumer(consumer, true);
                    consumerUpdated = true;
                }

                // A VM product is only allocated together with a database product, even if the
                // database allocation was already in place.
                if (vmLicenseProductToUse != null) {

                    LicenseUsage vmLicenseUsage = getLicenseUsage(vmLicenseProductToUse);
                    if (!vmLicenseUsage.isConsumerAllocated(consumer)) {
                        vmLicenseUsage.addConsumer(consumer, true);
                        consumerUpdated = true;
                    }
                }
            }
        }

        // Recomputed even when nothing changed, so the flag always matches the state after this
        // call.
        updateOverAllocationState();

        return consumerUpdated;
    }

    /**
     * Attempts to license a given LicenseConsumer.
     *
     * @param consumer A LicenseConsumer object to attempt to license.
     * @return The licensing results for the database and VM products
     */
    ConsumerLicensingResults attemptToLicenseConsumer(LicenseConsumer consumer, boolean skipDatabaseEngineLicenseAttempt) {

        return attemptToLicenseConsumer(consumer, skipDatabaseEngineLicenseAttempt, null);
    }

    /**
     * Attempts to license a given LicenseConsumer.
     *
     * @param consumer A LicenseConsumer object to attempt to license.
     * @return The licensing results for the database and VM products
     */
    ConsumerLicensingResults attemptToLicenseConsumer(
            LicenseConsumer consumer,
            boolean skipDatabaseLicenseAttempt,
            LicenseProduct databaseLicenseProductToUse) {

        LicenseProduct databaseProductToUse = databaseLicenseProductToUse;

        if (databaseProductToUse == null) {
            databaseProductToUse = consumer.getDatabaseLicenseProduct();
        }

        ConsumerLicensingResult databaseLicensingResult;
        // Already holding any database product counts as success, even when it differs from
        // databaseProductToUse, so no second database unit is taken.
        boolean dbLicensingSuccessful = getLicenseConsumerState( consumer ).isLicensedForDatabase();
        if (!skipDatabaseLicenseAttempt) {
            if (!dbLicensingSuccessful) {
                // Not forced: the consumer is added only while at least one unit is free, so this
                // path can never cause over-allocation.
                dbLicensingSuccessful = getLicenseUsage(databaseProductToUse).addConsumer(consumer, false);

                if (dbLicensingSuccessful) {
                    databaseLicensingResult = ConsumerLicensingResult.UNITS_ALLOCATED;
                } else {
                    databaseLicensingResult = ConsumerLicensingResult.INSUFFICIENT_UNITS;
                }
            } else {
                databaseLicensingResult = ConsumerLicensingResult.ALREADY_LICENSED;
            }
        } else {
            databaseLicensingResult = ConsumerLicensingResult.NOT_ATTEMPTED;
        }

        ConsumerLicensingResult vmLicensingResult;
        // A VM unit is only tried once the database side holds a license, including when the
        // database attempt was skipped but the consumer was already licensed.
        if (dbLicensingSuccessful && consumer.canConsumeVmLicenses()) {
            LicenseUsage vmLicensedUsage = getLicenseUsage(consumer.getVmLicenseProduct());

            if (!vmLicensedUsage.isConsumerAllocated(consumer)) {
                if (vmLicensedUsage.addConsumer(consumer, false)) {
                    vmLicensingResult = ConsumerLicensingResult.UNITS_ALLOCATED;
                } else {
                    vmLicensingResult = ConsumerLicensingResult.INSUFFICIENT_UNITS;
                }
            } else {
                vmLicensingResult = ConsumerLicensingResult.ALREADY_LICENSED;
            }
        } else {
            vmLicensingResult = ConsumerLicensingResult.NOT_ATTEMPTED;
        }

        ConsumerLicensingResults licensingResults = new ConsumerLicensingResults(databaseLicensingResult, vmLicensingResult);

        // Only new allocations can change the flag here; results of ALREADY_LICENSED or
        // INSUFFICIENT_UNITS leave the counts as they were.
        if (licensingResults.getLicenseUnitsAllocated()) {
            updateOverAllocationState();
        }

        return licensingResults;
    }

    /**
     * Unlicenses all items associated with a given product.
     *
     * @param licenseProduct A product to unlicense all items from
     * @return A List of LicenseConsumer objects that were unlicensed. If no objects were unlicensed, this will be an
     *         empty list.
     */
    List<LicenseConsumer> unlicenseAllConsumers(LicenseProduct licenseProduct ) {

        LicenseUsage licenseUsage = getLicenseUsage(licenseProduct);

        // The usage is cleared even when it was empty; the returned list is a copy, so later
        // changes to the usage do not affect it.
        List<LicenseConsumer> removedEntries = licenseUsage.removeAllConsumers();
        boolean unlicensed = !removedEntries.isEmpty();

        /*
         * If we unlicensed a product from the database engine product category we unlicense its VM items as well.
         */
        if (unlicensed && licenseProduct.getCategory() == LicenseCategory.DPA_DB) {

            // Removing database consumers also removes those same consumers from the VM product
            // given by LicenseManagerHelper, so no VM allocation is left without a database one.
            LicenseUsage vmLicenseUsage = getLicenseUsage(LicenseManagerHelper.getVmLicenseProduct());
            vmLicenseUsage.removeConsumers(removedEntries);
        }

        if (unlicensed) {
            updateOverAllocationState();
        }

        return removedEntries;
    }

    /**
     * Unlicenses a specific LicenseConsumer.
     *
     * @param consumer A consumer to be unlicensed.
     * @param operatingSystem if true we are removing VM licensing only
     */
    boolean unlicenseConsumer( LicenseConsumer consumer, boolean operatingSystem ) {

        return unlicenseConsumer(consumer, operatingSystem, null);
    }

    /**
     * Unlicenses a specific LicenseConsumer.
     *
     * @param consumer A consumer to be unlicensed.
     * @param operatingSystem if true we are removing VM licensing only
     */
    boolean unlicenseConsumer(LicenseConsumer consumer, boolean operatingSystem, LicenseProduct databaseLicenseProductToUse) {

        boolean consumerRemoved = false;

        if (!operatingSystem) {

            LicenseProduct databaseProductToUse = databaseLicenseProductToUse;

            if (databaseProductToUse == null) {
                databaseProductToUse = consumer.getDatabaseLicenseProduct();
            }

            LicenseConsumerState state = getLicenseConsumerState(consumer);
            // An over-licensed consumer holds a different database product than it requests, so
            // the product actually used is the one that gets released.
            if (state.isOverLicensed()) {
                databaseProductToUse = state.getDatabaseLicenseProductUsed();
            }

            LicenseUsage dbProductUsage = getLicenseUsage( databaseProductToUse );
            if (dbProductUsage.removeConsumer(consumer)) {
                consumerRemoved = true;
            }
        }

        // The VM allocation is always released, whether or not operatingSystem is set.
        LicenseUsage vmLicenseUsage = getLicenseUsage( consumer.getVmLicenseProduct() );
        if (vmLicenseUsage.removeConsumer(consumer)) {
            consumerRemoved = true;
        }

        if (consumerRemoved) {
            updateOverAllocationState();
        }

        return consumerRemoved;
    }

    /**
     * Returns true if any licensing allocation is overallocated, else false.
     *
     * @return true if any of the licensing in use is over-allocated, else false.
     */
    boolean getOverallocationExists() {

        return overAllocated.get();
    }

    /**
     * Returns if the product is over-allocated.
     *
     * @return A representation of if the product is over allocated.
     */
    boolean isLicenseOverAllocated(LicenseProduct product) {

        LicenseUsage licenseUsage = getLicenseUsage(product);

        return licenseUsage.isLicenseOverallocated();
    }

    /**
     * Returns a LicenseState object that represents the LicenseProducts this consumer is consuming
     *
     * @param consumer The consumer we would like to know about
     * @return the LicenseConsumer object with allocated products.
     */
    LicenseConsumerState getLicenseConsumerState( LicenseConsumer consumer ) {

        LicenseProduct consumerRequestedDatabaseLicenseProduct = consumer.getDatabaseLicenseProduct();
        LicenseProduct consumerUsedDatabaseLicenseProduct = null;
        LicenseProduct consumerUsedVmLicenseProduct = null;

        for (LicenseProduct licenseProduct: LicenseProduct.values()) {
            LicenseUsage licenseUsage = getLicenseUsage(licenseProduct);
            // Every product is scanned because a consumer can hold a database product other than
            // the one it requests; lookup is by identifier, not by object equality.
            LicenseConsumer licenseConsumer = licenseUsage.getConsumerById(consumer.getConsumerIdentifier());

            if (licenseConsumer != null) {

                if (licenseProduct.getCategory() == LicenseCategory.DPA_DB) {
                    // When several products match in one category, the one enumerated last wins.
                    consumerUsedDatabaseLicenseProduct = licenseProduct;
                } else {
                    consumerUsedVmLicenseProduct = licenseProduct;
                }
            }
        }

        return new LicenseConsumerState(
                consumerRequestedDatabaseLicenseProduct,
                consumerUsedDatabaseLicenseProduct,
                consumerUsedVmLicenseProduct);
    }

    /**
     * Lists consumers in the CATEGORY_1 and CATEGORY_2 products whose key category is below that
     * product's class; a consumer is listed once for each product where this holds.
     */
    List<LicenseConsumer> getOverLicensedConsumers() {

        List<LicenseConsumer> overLicensedConsumers = new ArrayList<>();

        // These products are read straight from the map; the constructor guarantees an entry for
        // each.
        LicenseUsage licenseUsage = licenseUsageMap.get(LicenseProduct.CATEGORY_1);

        for (LicenseConsumer consumer : licenseUsage.getConsumers()) {
            if (consumer.getLicenseKeyCategory().isClassBelow(LicenseKeyCategory.ONE)) {
                overLicensedConsumers.add(consumer);
            }
        }


        licenseUsage = licenseUsageMap.get(LicenseProduct.CATEGORY_2);

        for (LicenseConsumer consumer : licenseUsage.getConsumers()) {
            if (consumer.getLicenseKeyCategory().isClassBelow(LicenseKeyCategory.TWO)) {
                overLicensedConsumers.add(consumer);
            }
        }

        return overLicensedConsumers;
    }

    /**
     * Runs through all the LicenseUsage objects to see if there are any that are over-allocated.
     */
    private void updateOverAllocationState() {

        // Stops at the first over-allocated product; the flag is set false only when no product
        // has more consumers than units.
        for (LicenseUsage usage : licenseUsageMap.values()) {
            if (usage.isLicenseOverallocated()) {
               overAllocated.set(true);
               return;
            }
        }

        overAllocated.set(false);
    }

    /**
     * Returns a list of all the LicenseProducts that are currently overallocated.
     * @return A List of LicenseProducts that have more consumers than available units.
     */
    List<LicenseProduct> getOverallocatedLicenses() {

        List<LicenseProduct> ret = new ArrayList<>();

        for (LicenseProduct product : LicenseProduct.values()) {
            if (isLicenseOverAllocated(product)) {
                ret.add(product);
            }
        }

        return ret;
    }

    /**
     * Call this when a consumer has been updated
     *
     * Recounts the database and VM units of the products the consumer is allocated to.
     *
     * @param consumer The consumer that we want to ensure is accounted for correctly
     */
    void consumerUpdated( LicenseConsumer consumer ) {

        // Counts are recomputed from the consumer maps rather than adjusted, so calling this more
        // than once for the same change does no harm.
        LicenseUsage licenseUsageDatabase = getLicenseUsage( consumer.getDatabaseLicenseProduct() );

        if (licenseUsageDatabase.isConsumerAllocated(consumer)) {
            licenseUsageDatabase.update();
        }

        LicenseProduct vmProduct = consumer.getVmLicenseProduct();

        // The database product is looked up without a null check, so getLicenseUsage throws if a
        // consumer has none; only the VM product may be absent.
        if (vmProduct != null) {

            LicenseUsage licenseUsageVm = getLicenseUsage( vmProduct );
            if (licenseUsageVm.isConsumerAllocated(consumer)) {
                licenseUsageVm.update();
            }

        }

        updateOverAllocationState();
    }

    /**
     * One allocation is added per product and consumer pair, so a consumer with both a database
     * and a VM product shows up twice.
     */
    List<LicenseAllocation> getLicenseAllocations() {

        List<LicenseAllocation> ret = new ArrayList<>();

        for (LicenseUsage licenseUsage : licenseUsageMap.values()) {

            LicenseProduct licenseProduct = licenseUsage.getProduct();

            for (LicenseConsumer consumer : licenseUsage.getConsumers() ) {

                LicenseAllocation allocation = new LicenseAllocation(licenseProduct, consumer.getConsumerIdentifier());
                ret.add(allocation);
            }
        }

        return ret;
    }

    /**
     * Returns the live map view; changes to the usage show through it, and iterating it during a
     * change can fail.
     */
    Collection<LicenseConsumer> getLicensedConsumers( LicenseProduct product ) {

        return getLicenseUsage( product ).getConsumers();
    }

    private LicenseUsage getLicenseUsage( LicenseProduct licenseProduct ) {

        LicenseUsage licenseUsage = licenseUsageMap.get(licenseProduct);

        if (licenseUsage != null) {
            return licenseUsage;
        }

        throw new IllegalArgumentException("Unknown LicenseProduct [" + licenseProduct +"]" );
    }

    /**
     * This private class serves as a data model for tracking use of licensing.
     *
     */
    private static class LicenseUsage {

        /**
         * Invariant: unitsConsumed equals consumers.size(); addConsumer increments it and every
         * removal recounts it through update.
         */
        private LicenseProduct product;

        private int unitsConsumed;

        private int unitsTotal;
        private boolean licenseExists = false;

        private Map<LicenseConsumerId, LicenseConsumer> consumers = new HashMap<>();

        LicenseUsage(LicenseProduct product) {

            this.product = product;
        }

        /**
         * Existing consumers are kept when the limit changes, so lowering the limit can leave the
         * usage over-allocated.
         */
        void updateLicense(boolean licenseExists, int unitsTotal) {

            this.licenseExists = licenseExists;
            this.unitsTotal = unitsTotal;
        }

        LicenseProduct getProduct() {

            return product;
        }

        /**
         * Returns a boolean representing if the license actually exists or not (it is possible that no license is
         * available
         *
         * @return a boolean indicating if a license exists or not.
         */
        boolean getLicenseExists() {

            return licenseExists;
        }

        /**
         * Returns the number of total consumable units (instances, servers, cpus, etc.)
         *
         * @return the number total of consumable units
         */
        int getTotalUnits() {

            return unitsTotal;
        }

        /**
         * Returns the number of units that are consumed (by counting all the consumer objects)
         *
         * @return An integer representing the number of units used by all the licensingObjects
         */
        int getUnitsConsumed() {

            return unitsConsumed;
        }

        /**
         * Returns the number of units available
         *
         * @return An integer representing the number of unused units.
         */
        int getUnitsAvailable() {

            if (unitsTotal > unitsConsumed) {
                return unitsTotal - unitsConsumed;
            }

            return 0;
        }

        /**
         * Returns a boolean representing if the license is over-allocated.
         *
         * @return A boolean indicating if the product is over-allocated.
         */
        boolean isLicenseOverallocated() {

            // Strictly less than, so using exactly every unit, for example 3 of 3, does not count
            // as over-allocated.
            return unitsTotal < unitsConsumed;
        }

        /**
         * Gets LicenseConsumers for which this product has been allocated.
         *
         * @return A collection of LicenseConsumers that are consuming a product.
         */
        Collection<LicenseConsumer> getConsumers() {

            return consumers.values();
        }

        LicenseConsumer getConsumerById(LicenseConsumerId identifier) {

            return consumers.get(identifier);
        }

        /**
         * Checks if a licensed consumer exists for the product
         * @param consumer
         * @return
         */
        boolean isConsumerAllocated(LicenseConsumer consumer) {
            return consumers.containsKey(consumer.getConsumerIdentifier());
        }

        /**
         * Adds a license consumer and increments the consumed count.
         *
         * @param consumer The LicenseConsumer object to attempt to add to this usage object.
         * @param overAllocate A boolean that indicates if we should allow the consumer to add anyway.
         * @return A boolean indicating if the add was successful or not.
         */
        boolean addConsumer(LicenseConsumer consumer, boolean overAllocate) {

            // A second add of the same identifier is a programming error, so it throws instead of
            // returning false; callers check isConsumerAllocated first.
            if (consumers.containsKey(consumer.getConsumerIdentifier())) {
                throw new IllegalStateException("License consumer [" + consumer + "] already allocated to [" + product + "]");
            }

            // Without overAllocate the add fails when all units are used, for example 3 total and
            // 3 consumed leaves 0 available.
            boolean unitsAvailable = 1 <= getUnitsAvailable();

            if (overAllocate || unitsAvailable) {
                consumers.put(consumer.getConsumerIdentifier(), consumer);
                unitsConsumed++;
                return true;
            }

            return false;
        }

        /**
         * Removes a license consumer and decrement the count.
         *
         * @param consumer
         *            The LicenseConsumer to remove in this usage object.
         * @return
         */
        boolean removeConsumer(LicenseConsumer consumer) {

            LicenseConsumer removedConsumer = consumers.remove(consumer.getConsumerIdentifier());

            if (removedConsumer != null) {
                update();
                return true;
            }

            return false;
        }

        /**
         * Removes a number of license consumers.
         *
         * @param consumers
         *            LicenseConsumers to remove
         * @return A boolean indicating if any consumers were removed
         */
        boolean removeConsumers(Collection<LicenseConsumer> consumers) {

            boolean consumerRemoved = false;

            for (LicenseConsumer consumerToRemove : consumers) {
                // The parameter hides the field, so this.consumers is needed to reach the map.
                LicenseConsumer removedConsumer = this.consumers.remove(consumerToRemove.getConsumerIdentifier());
                if (removedConsumer != null) {
                    consumerRemoved = true;
                }
            }

            // The count is recomputed once after the loop; identifiers not present are ignored.
            if (consumerRemoved) {
                update();
            }

            return consumerRemoved;
        }

        /**
         * Removes all LicenseConsumer objects and reset all units to free
         *
         * @return A list of LicenseConsumer objects that were removed (or empty is no consumers were removed.
         */
        List<LicenseConsumer> removeAllConsumers() {

            List<LicenseConsumer> removedConsumers = new ArrayList<>(consumers.values());

            consumers.clear();
            update();

            return removedConsumers;
        }

        /**
         * Recounts the consumed units from the current consumers
         */
        void update() {

            // The count is one unit per consumer, whatever the consumer's size.
            this.unitsConsumed = consumers.size();
        }
    }
}
