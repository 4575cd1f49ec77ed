package com.zaltadex.ignite.license.mapping;

import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseKeyCategory;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Collects registered databases for the same database type
 * and holds on to the information.
 */
public class RegisteredDatabaseCollection {

	private DatabaseType databaseType;
	/**
	 * Keyed by database ID; TreeMap keeps IDs ascending, so the first entry is treated as the
	 * oldest and the last as the newest registration.
	 */
	private TreeMap<Integer, RegisteredDatabase> databaseMap = new TreeMap<Integer, RegisteredDatabase>();
	
	public RegisteredDatabaseCollection(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	/**
	 * Adds or updates the database to the collection.
	 * @param database the registered database; must be of the collection's database type
	 */
	public void addOrUpdateRegisteredDatabase(RegisteredDatabase database) {
		
		// Reference comparison is enough for enum types; a mismatched type is rejected rather than
		// silently mixed into the collection.
		if (database.getDatabaseType() != databaseType) {
			throw new IllegalArgumentException("Invalid database [type=" + database.getDatabaseType() + 
					"]: Collection is for database type [" + databaseType + "].");
		}
		
		// An existing entry with the same ID is replaced, so re-adding a database updates it
		// without changing the size.
		databaseMap.put(database.getId(), database);
	}
	
	/**
	 * Removes the registered database from the collection 
	 * by the specified database ID.
	 * @param id the ID of the registered database
	 * @return the registered database removed from the collection or null
	 * @see RegisteredDatabase#getId()
	 */
	public RegisteredDatabase removeRegisteredDatabase(Integer id) {
		return databaseMap.remove(id);
	}
	
	/**
	 * Returns number of registered databases in the collection.
	 */
	public int size() {
		return databaseMap.size();
	}
	
	/**
	 * Returns true if there is such database in collection by the specified database ID.
	 * @param id the ID of the registered database
	 * @return true if exists in the collection, false - otherwise
	 * @see RegisteredDatabase#getId()
	 */
	public boolean containsDatabase(Integer id) {
		return databaseMap.containsKey(id);
	}
	
	/**
	 * Gets registered database by the specified database ID.
	 * @param id the ID of the registered database
	 * @return the registered database for the specified ID or null 
	 * @see RegisteredDatabase#getId()
	 */
	public RegisteredDatabase getRegistedDatabaseById(Integer id) {
		return databaseMap.get(id);
	}
	
	/**
	 * Gets unchangeable collection of registered databases.
	 * @return unmodifiable collection of registered databases 
	 */
	public Collection<RegisteredDatabase> getRegisteredDatabases() {
		// Read-only view backed by the map, not a copy: later adds and removes show through, and
		// iterating it during a modification can fail.
		return Collections.unmodifiableCollection(databaseMap.values());
	}
	
	/**
	 * Gets unchangeable collection of IDs 
	 * of registered databases in collection 
	 * @return unmodifiable collection of registered databases IDs
	 */
	public Collection<Integer> getRegisteredDatabaseIds() {
		// Also a live view, in ascending ID order.
		return Collections.unmodifiableCollection(databaseMap.keySet());
	}
	
	/**
	 * Gets the oldest registered database.
	 * @return the oldest registered database, or null
	 * @see RegisteredDatabase#getId()
	 */
	public RegisteredDatabase getOldestRegistedDatabase() {
		
		RegisteredDatabase database = null;
		
		// Guards firstEntry(), which returns null on an empty map and would otherwise throw a
		// NullPointerException on getValue().
		if (size() > 0) {
			database = databaseMap.firstEntry().getValue();
		}
		
		return database;
	}

	/**
	 * Gets the newest registered database.
	 * @return the newest registered database, or null
	 * @see RegisteredDatabase#getId()
	 */
	public RegisteredDatabase getNewestRegistedDatabase() {
		
		RegisteredDatabase database = null;
		
		if (size() > 0) {
			// The highest ID is taken as newest; this relies on IDs being assigned in increasing
			// order.
			database = databaseMap.lastEntry().getValue();
		}
		
		return database;
	}

	/**
	 * Gets license key category for the latest registered 
	 * database in the collection.
	 * @return the category or null
	 */
	public LicenseKeyCategory getLicenseKeyCategory() {
		
		LicenseKeyCategory category = null;
		
		if (size() > 0) {
			// Only the newest database decides the category; older entries are ignored.
			category = databaseMap.lastEntry().getValue().getLicenseKeyCategory();
		}
		
		return category;
	}

	/**
	 * Gets database edition for the latest registered 
	 * database in the collection.
	 * @return the edition or null
	 */
	public DatabaseEdition getDatabaseEdition() {
		
		DatabaseEdition edition = null;
		
		if (size() > 0) {
			edition = databaseMap.lastEntry().getValue().getDatabaseEdition();
		}
		
		return edition;
	}
	
	/**
	 * Returns true if the latest registered database in the collection 
	 * has an edition that is not NOT_COLLECTED.
	 */
	public final boolean isEditionCollected() {
		
		boolean collected = false;
		
		if (size() > 0) {
			// An empty collection counts as not collected.
			collected = 
					(DatabaseEdition.NOT_COLLECTED != databaseMap.lastEntry().getValue().getDatabaseEdition());
		}
		
		return collected;
	}
	
	/**
	 * Returns true if the latest registered database in the collection 
	 * has an edition that is neither NOT_COLLECTED nor UNKNOWN.
	 */
	public final boolean isEditionKnown() {
		
		boolean known = false;
		
		if (size() > 0) {
			// Both checks read the same last entry; an empty collection counts as not known.
			known = 
					(DatabaseEdition.NOT_COLLECTED != databaseMap.lastEntry().getValue().getDatabaseEdition()) &&
					(DatabaseEdition.UNKNOWN != databaseMap.lastEntry().getValue().getDatabaseEdition());
		}
		
		return known;
	}

	/**
	 * Returns true if there is at least one database among linked databases
	 * running on virtual machine.
	 * @return true - there is linked database running on virtual machine, false - otherwise
	 * @see RegisteredDatabase#isLinkedToVirtualMachine()
	 */
	public boolean containsDatabaseLinkedToVirtualMachine() {
		
		// Stops at the first match; an empty collection returns false.
		for (RegisteredDatabase database : databaseMap.values()) {
			if (database.isLinkedToVirtualMachine()) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		builder.append("RegisteredDatabases [");
		
		// Produces e.g. "RegisteredDatabases [3:a,7:b]" in ID order, or "RegisteredDatabases
		// [none]" when empty.
		if (size() > 0) {
			int index = 0;
			for (RegisteredDatabase database : databaseMap.values()) {
				if (index > 0) {
					builder.append(",");
				}
				
				builder.append(database.getId())
					.append(":")
					.append(database.getName());
				
				index++;
			}
		} else {
			builder.append("none");
		}
		
		builder.append("]");
		return builder.toString();
	}
	
	
}
