package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.util.LicenseManagerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Groups the registered databases that are licensed together under one consumer id; subclasses
 * decide the unit and how many units the group needs.
 */
public abstract class LicenseConsumer {

    private LicenseConsumerId id;

    private RegisteredDatabaseCollection databaseCollection;

    LicenseConsumer(LicenseConsumerId id) {
        this.id = id;
        // The collection takes the database type from the id, so every database added later is
        // tracked under that same type.
        this.databaseCollection = new RegisteredDatabaseCollection(id.getDatabaseType());
    }

    public abstract LicenseUnit getUnit();

    public abstract int getRequiredUnitCount();

    public abstract int getReportedUnitCount();

    public final LicenseConsumerId getConsumerIdentifier() {
        return id;
    }

    public final DatabaseType getDatabaseType() {
        return id.getDatabaseType();
    }

    public final LicenseKeyCategory getLicenseKeyCategory() {
        return databaseCollection.getLicenseKeyCategory();
    }

    /**
     * This method returns true if the consumer's licenses can be allocated automatically. This will only return
     * false when the Database Engine type for the items requires an edition to be specified and the item does not
     * have a known edition.
     */
    public final boolean canAutoAllocate() {
        // A known edition always permits auto allocation; an unknown edition blocks it only when
        // the database type requires one.
        boolean canAutoAllocate = isEditionKnown();
        if (canAutoAllocate == false) {
            canAutoAllocate = (isEditionRequired() == false);
        }
        return canAutoAllocate;
    }

    /**
     * This method returns true if the database edition has been collected for this consumer item.
     */
    public final boolean isEditionCollected() {
        return databaseCollection.isEditionCollected();
    }

    /**
     * This method returns true if this license consumer has a known edition.
     */
    public final boolean isEditionKnown() {
        return databaseCollection.isEditionKnown();
    }

    /**
     * This method returns true if the item's database type requires the edition in order to correctly allocate the
     * database for license assignment.
     */
    public final boolean isEditionRequired() {
        return DatabaseEditionMapper.requiresEdition(getDatabaseType());
    }

    final boolean containsRegisteredDatabase(Integer databaseId) {
        return databaseCollection.containsDatabase(databaseId);
    }

    /**
     * Unlike updateRegisteredDatabase, this adds or replaces without checking membership, and
     * always notifies the subclass.
     */
    void addRegisteredDatabase(RegisteredDatabase item) {
        databaseCollection.addOrUpdateRegisteredDatabase(item);
        databaseCollectionChanged();
    }

    final RegisteredDatabase removeRegisteredDatabase(Integer databaseId) {
        RegisteredDatabase removedItem = databaseCollection.removeRegisteredDatabase(databaseId);
        // Subclasses are notified only when something was actually removed, so removing an unknown
        // id has no side effects.
        if (removedItem != null) {
            databaseCollectionChanged();
        }
        return removedItem;
    }

    final void updateRegisteredDatabase(RegisteredDatabase item) {
        // Guards against an update silently turning into an add for a database that belongs to
        // another consumer.
        if (containsRegisteredDatabase(item.getId()) == false) {
            throw new IllegalArgumentException("Cannot update consumer database " + item + " because this database "
                    + "has not been associated with the consumer");
        }
        databaseCollection.addOrUpdateRegisteredDatabase(item);
        databaseCollectionChanged();
    }

    /**
     * Called after every change to the database collection so subclasses can recompute state
     * derived from it.
     */
    abstract void databaseCollectionChanged();

    /**
     * Get the database LicenseProduct associated with license consumer. The LicenseProduct is based on the license key
     * category (edition) of the LicenseConsumer.
     */
    public final LicenseProduct getDatabaseLicenseProduct() {
        return LicenseManagerHelper.getDatabaseLicenseProduct(getLicenseKeyCategory());
    }

    public final LicenseProduct getVmLicenseProduct() {
        return LicenseManagerHelper.getVmLicenseProduct();
    }

    public final boolean canConsumeVmLicenses() {
        return databaseCollection.containsDatabaseLinkedToVirtualMachine();
    }

    final int getRegisteredDatabaseCount() {
        return databaseCollection.size();
    }

    final Collection<Integer> getRegisteredDatabaseIds() {
        return databaseCollection.getRegisteredDatabaseIds();
    }

    protected final RegisteredDatabaseCollection getDatabaseCollection() {
        return databaseCollection;
    }

    public final Collection<RegisteredDatabase> getRegisteredDatabases() {
        // Make a copy of the internal collection of registered databases because the caller can modify the list.
        ArrayList<RegisteredDatabase> dbs = new ArrayList<RegisteredDatabase>(databaseCollection
                .getRegisteredDatabases());
        // Sorted by name ignoring case, so "alpha" comes before "Beta"; a database with a null
        // name would throw here.
        Collections.sort(dbs, new RegisteredDatabaseComparator());
        return dbs;
    }

    private static class RegisteredDatabaseComparator implements Comparator<RegisteredDatabase> {

        @Override
        public int compare(RegisteredDatabase db1, RegisteredDatabase db2) {
            return db1.getName().compareToIgnoreCase(db2.getName());
        }

    }
}
