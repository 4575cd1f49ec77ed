/*
 * Keeps changes in insertion order in an untyped list and offers indexed access and iteration over
 * them. The repository database types string is only stored and returned.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of changes.
 * 
 */
public class ChangeList {
	private List changes;
	private String repositoryDatabaseTypes;

	public ChangeList() {
		changes = new ArrayList();
	}

	public String getRepositoryDatabaseTypes() {
		return repositoryDatabaseTypes;
	}

	public void setRepositoryDatabaseTypes(String repositoryDatabaseTypes) {
		this.repositoryDatabaseTypes = repositoryDatabaseTypes;
	}

	public boolean addChange(Change change) {
		return changes.add(change);
	}

	public void clear() {
		changes.clear();
	}

	public Change get(int index) {
		// Casts on read. Elements enter only through addChange, so each one is a Change.
		return (Change) changes.get(index);
	}

	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/**
	 * Returns the backing list's iterator, so calling its remove alters this list.
	 */
	public Iterator iterator() {
		return changes.iterator();
	}

	public int size() {
		return changes.size();
	}
}
