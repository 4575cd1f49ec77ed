/*
 * Keeps license consumers grouped by license key category, with one collection per category, and
 * creates, moves, finds and counts them. createConsumerForRegisteredDatabase builds or joins a
 * consumer for a database: DB2 databases share one instance-group consumer per server and
 * instance, and every other type gets a new instance-based consumer. Lookups by consumer id or
 * database id scan each category's collection in map iteration order and return the first match.
 * Consumer lists and unit totals depend on the product's category: database products read only
 * their own key category, while VM products span all categories but keep only consumers with a
 * database linked to a virtual machine. When a consumer's key category changes, it must be moved
 * with updateConsumerCollection so that it is filed under its new category.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseConsumerProvider {

    /**
     * Holds one collection for each LicenseKeyCategory value, all created in the constructor.
     * Because of this, getConsumerCollection fails only for a null category.
     */
    private Map<LicenseKeyCategory, LicenseConsumerCollection> consumerCollectionMap;

    LicenseConsumerProvider() {
        consumerCollectionMap = new HashMap<LicenseKeyCategory, LicenseConsumerProvider.LicenseConsumerCollection>();
        for (LicenseKeyCategory key : LicenseKeyCategory.values()) {
            consumerCollectionMap.put(key, new LicenseConsumerCollection(key));
        }
    }

    /**
     * Returns null, and files nothing, when the database has no key category or is DB2 without
     * server instance information. For DB2 the id comes from type, server name and instance name
     * only. So databases 5 and 7 on the same server and instance share one consumer: the first
     * call creates it and the second finds it and adds database 7. For other types a new consumer
     * is made on every call.
     */
    LicenseConsumer createConsumerForRegisteredDatabase(RegisteredDatabase database) {
        LicenseConsumer newConsumer = null;
        DatabaseType dbType = database.getDatabaseType();
        LicenseKeyCategory keyCategory = database.getLicenseKeyCategory();
        if (keyCategory != null) {
            LicenseConsumerCollection collection = getConsumerCollection(keyCategory);
            if (DatabaseType.DB2 == dbType) {
                if (database.getServerInstanceInformationExists()) {
                    LicenseConsumerId id = LicenseConsumerId.createInstanceGroupBasedConsumerId(database
                            .getDatabaseType(), database.getServerName(), database.getInstanceNameOnly());
                    newConsumer = collection.getConsumerById(id);
                    if (newConsumer == null) {
                        newConsumer = new InstanceGroupBasedLicenseConsumer(database);
                        collection.addConsumer(newConsumer);
                    }
                    // Runs for found and newly created consumers alike, and it also fires the
                    // consumer's databaseCollectionChanged hook.
                    newConsumer.addRegisteredDatabase(database);
                }
            } else {
                newConsumer = new InstanceBasedLicenseConsumer(database);
                // addConsumer throws IllegalStateException if this category already holds a
                // consumer with the same id.
                collection.addConsumer(newConsumer);
            }
        }
        return newConsumer;
    }

    /**
     * Does nothing if the id is not in the given category, even if a consumer with that id is
     * filed under another category.
     */
    void removeConsumer(LicenseConsumerId id, LicenseKeyCategory category) {
        LicenseConsumerCollection collection = getConsumerCollection(category);
        collection.removeConsumer(id);
    }

    /**
     * Looks up the collection from the consumer's current key category, which its database
     * collection reports. If that category changed without updateConsumerCollection, the consumer
     * still sits in the old collection and stays there.
     */
    void removeConsumer(LicenseConsumer consumer) {
        LicenseConsumerCollection collection = getConsumerCollection(consumer.getLicenseKeyCategory());
        collection.removeConsumer(consumer.getConsumerIdentifier());
    }

    /**
     * oldKeyCategory must be the category the consumer is currently filed under. Removing before
     * adding means old equal to new simply re-files the consumer without tripping the duplicate-id
     * check in addConsumer.
     */
    void updateConsumerCollection(LicenseKeyCategory oldKeyCategory, LicenseKeyCategory newKeyCategory,
            LicenseConsumer consumer) {
        LicenseConsumerCollection oldCollection = getConsumerCollection(oldKeyCategory);
        oldCollection.removeConsumer(consumer.getConsumerIdentifier());
        LicenseConsumerCollection newCollection = getConsumerCollection(newKeyCategory);
        newCollection.addConsumer(consumer);
    }

    /**
     * Returns the first match in HashMap iteration order, or null when no collection has the id.
     */
    LicenseConsumer getConsumerById(LicenseConsumerId id) {
        for (LicenseConsumerCollection collection : consumerCollectionMap.values()) {
            LicenseConsumer consumer = collection.getConsumerById(id);
            if (consumer != null) {
                return consumer;
            }
        }
        return null;
    }

    /**
     * Finds the owning consumer first and then reads the database from that consumer's own
     * collection. Returns null when no consumer holds the id.
     */
    RegisteredDatabase getDatabaseById(Integer databaseId) {
        for (LicenseConsumerCollection collection : consumerCollectionMap.values()) {
            LicenseConsumer consumer = collection.getConsumerByDatabaseId(databaseId);
            if (consumer != null) {
                return consumer.getDatabaseCollection().getRegistedDatabaseById(databaseId);
            }
        }
        return null;
    }

    LicenseConsumer getConsumerByDatabaseId(Integer databaseId, DatabaseType databaseType) {
        // The database type is ignored; the search uses the databaseId only.
        return getConsumerByDatabaseId(databaseId);
    }

    /**
     * Linear scan over every consumer in every category, stopping at the first consumer that
     * contains the id. Returns null if none does.
     */
    LicenseConsumer getConsumerByDatabaseId(Integer databaseId) {
        LicenseConsumer consumerToReturn = null;
        for (LicenseConsumerCollection collection : consumerCollectionMap.values()) {
            consumerToReturn = collection.getConsumerByDatabaseId(databaseId);
            if (consumerToReturn != null) {
                break;
            }
        }
        return consumerToReturn;
    }

    /**
     * Returns a new list, so callers can change it without touching the collections, but the
     * consumer objects in it are shared.
     */
    Collection<LicenseConsumer> getAllConsumers() {
        List<LicenseConsumer> allConsumers = new ArrayList<LicenseConsumer>();
        for (LicenseConsumerCollection collection : consumerCollectionMap.values()) {
            allConsumers.addAll(collection.getConsumers());
        }
        return allConsumers;
    }

    Collection<LicenseConsumer> getAllConsumersForProduct(LicenseProduct licenseProduct) {
        LicenseKeyCategory productLicenseKeyCategory = licenseProduct.getLicenseKeyCategory();
        LicenseCategory licenseCategory = licenseProduct.getCategory();

        // VM Licenses are applied to all consumers as long as one of their databases exists on a virtual machine.
        if (licenseCategory == LicenseCategory.DPA_DB) {
            // A read-only view over the live map values, not a copy, so consumers added or removed
            // later show through it.
            return Collections.unmodifiableCollection(getConsumerCollection(productLicenseKeyCategory).getConsumers());
        } else if (licenseCategory == LicenseCategory.DPA_VM) {
            // Consumers of every key category qualify here; only the link to a virtual machine
            // decides.
            Collection<LicenseConsumer> consumers = getAllConsumers();
            List<LicenseConsumer> vmConsumers = new ArrayList<LicenseConsumer>();
            for (LicenseConsumer consumer : consumers) {
                if (consumer.canConsumeVmLicenses()) {
                    vmConsumers.add(consumer);
                }
            }
            return Collections.unmodifiableCollection(vmConsumers);
        } else {
            throw new IllegalArgumentException("LicenseProduct [" + licenseProduct
                    + "] contains an unsupported LicenseCategory [" + licenseCategory + "]");
        }
    }

    /**
     * With the flag set, consumers that cannot auto-allocate add no units; these are consumers
     * whose edition is required but not known.
     */
    int getTotalUnitsRequiredExcludeConsumersThatCantAutoAllocate(LicenseProduct licenseProduct) {
        return getTotalUnitsRequired(licenseProduct, true);
    }

    /**
     * Example: category ONE holds consumers needing 2 and 3 units, with only the first linked to a
     * VM, and TWO holds one needing 4 that is linked to a VM. A database product for ONE totals 5.
     * The VM product totals 2 + 4 = 6.
     */
    private int getTotalUnitsRequired(LicenseProduct licenseProduct, boolean onlyConsumersThatCanAutoAllocate) {
        int totalItemsToAdd = 0;
        LicenseCategory licenseCategory = licenseProduct.getCategory();
        if (licenseCategory == LicenseCategory.DPA_DB) {
            LicenseConsumerCollection consumerCollection = getConsumerCollection(licenseProduct.getLicenseKeyCategory());
            totalItemsToAdd = consumerCollection.getTotalUnitsRequired(licenseCategory,
                    onlyConsumersThatCanAutoAllocate);
        } else if (licenseCategory == LicenseCategory.DPA_VM) {
            for (LicenseConsumerCollection consumerCollection : consumerCollectionMap.values()) {
                totalItemsToAdd += consumerCollection.getTotalUnitsRequired(licenseCategory,
                        onlyConsumersThatCanAutoAllocate);
            }
        } else {
            throw new IllegalArgumentException("LicenseProduct [" + licenseProduct
                    + "] contains an unsupported LicenseCategory [" + licenseCategory + "]");
        }
        return totalItemsToAdd;
    }

    /**
     * HashMap.get(null) returns null, so a null category ends in IllegalArgumentException here
     * rather than NullPointerException.
     */
    private LicenseConsumerCollection getConsumerCollection(LicenseKeyCategory licenseKeyCategory) {
        LicenseConsumerCollection collection = consumerCollectionMap.get(licenseKeyCategory);
        if (collection != null) {
            return collection;
        }
        throw new IllegalArgumentException("Unsupported License Key Category [" + licenseKeyCategory + "]");
    }

    /**
     * Consumers of a single key category, keyed by consumer id. The stored category is only used
     * in the duplicate error message.
     */
    private static class LicenseConsumerCollection {

        private LicenseKeyCategory licenseKeyCategory;

        private Map<LicenseConsumerId, LicenseConsumer> consumerMap;

        LicenseConsumerCollection(LicenseKeyCategory licenseKeyCategory) {
            consumerMap = new HashMap<LicenseConsumerId, LicenseConsumer>();
            this.licenseKeyCategory = licenseKeyCategory;
        }

        void addConsumer(LicenseConsumer consumer) {
            LicenseConsumerId id = consumer.getConsumerIdentifier();
            if (consumerMap.containsKey(id)) {
                throw new IllegalStateException("Consumer [" + consumer
                        + "] already exists in collection for license key category [" + licenseKeyCategory + "]");
            }
            consumerMap.put(id, consumer);
        }

        LicenseConsumer removeConsumer(LicenseConsumerId id) {
            return consumerMap.remove(id);
        }

        LicenseConsumer getConsumerById(LicenseConsumerId id) {
            return consumerMap.get(id);
        }

        LicenseConsumer getConsumerByDatabaseId(Integer databaseId) {
            for (LicenseConsumer consumer : consumerMap.values()) {
                if (consumer.containsRegisteredDatabase(databaseId)) {
                    return consumer;
                }
            }
            return null;
        }

        /**
         * A live view of the map values, not a copy.
         */
        Collection<LicenseConsumer> getConsumers() {
            return consumerMap.values();
        }

        int getTotalUnitsRequired(LicenseCategory category, boolean onlyConsumersThatCanAutoAllocate) {
            int unitCount = 0;
            for (LicenseConsumer consumer : consumerMap.values()) {
                // A consumer counts when it can auto-allocate or when the filter is off. An
                // unknown category throws only once some consumer passes this test, so an empty
                // collection returns 0 for any category.
                if (consumer.canAutoAllocate() || (onlyConsumersThatCanAutoAllocate == false)) {
                    if (category == LicenseCategory.DPA_DB) {
                        unitCount += consumer.getRequiredUnitCount();
                    } else if (category == LicenseCategory.DPA_VM) {
                        if (consumer.canConsumeVmLicenses()) {
                            unitCount += consumer.getRequiredUnitCount();
                        }
                    } else {
                        throw new IllegalArgumentException("Unknown LicenseCategory [" + category + "]");
                    }
                }
            }
            return unitCount;
        }

    }

}
