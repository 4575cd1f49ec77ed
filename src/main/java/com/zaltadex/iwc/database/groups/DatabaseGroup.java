/*
 * Holds one database group's identity, name, type and optional signature, and reads the group's
 * member databases from the owning repository on each call rather than storing them. Equality and
 * hashing use only the id. Ordering puts groups with a null type first and sorts the rest by name,
 * ignoring case.
 */
package com.zaltadex.iwc.database.groups;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

import java.util.Arrays;

public class DatabaseGroup implements Comparable<DatabaseGroup> {
	private final Repository repo;
	private final String id;
	private final String name;
	private final DatabaseGroupType groupType;
	private final String signature;

	public DatabaseGroup(Repository repository, String id, String name, DatabaseGroupType type) {
		// Groups built through this constructor have a null signature.
		this(repository, id, name, type, null);
	}

	public DatabaseGroup(Repository repository, String id, String name, DatabaseGroupType type, String signature) {
		this.repo = repository;
		this.id = id;
		this.name = name;
		this.groupType = type;
		this.signature = signature;
	}

	public Repository getRepository() {
		return repo;
	}

	public String getName() {
		return name;
	}

	public DatabaseGroupType getGroupType() {
		return groupType;
	}

	public String getId() {
		return id;
	}

	public String getSignature() {
		return signature;
	}

	public MonitoredDatabase[] getDatabases() {
		return repo.getGroupDatabases(this);
	}

	public Integer[] getDatabaseIds() {
		// Calls getDatabases, so each call asks the repository again and returns the member ids in
		// the order it gives.
		return Arrays.stream(getDatabases()).map(MonitoredDatabase::getId).toArray(Integer[]::new);
	}

	@Override
	public String toString() {
		// A group with a null type prints as "Default Group" whatever its name or id.
		if (groupType == null) {
			return "Default Group";
		}
		return name + "[id=" + id + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DatabaseGroup other = (DatabaseGroup) obj;
		if (id == null) {
			return other.id == null;
		} else {
			return id.equals(other.id);
		}
	}
	@Override
	public int compareTo(DatabaseGroup other) {
		// A null type sorts before any typed group, so {null-typed, "beta", "Alpha"} orders as
		// null-typed, "Alpha", "beta".
		if (groupType == null) {
			return other.getGroupType() == null ? 0 : -1;
		}
		if (other.getGroupType() == null) {
			return 1;
		}
		return name.compareToIgnoreCase(other.getName());
	}
}
