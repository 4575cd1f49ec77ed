package com.zaltadex.idc.database.service.deadlock.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the live list of owners, which is never null. Owners keep their insertion order.
 */
public class OwnerList {
	private final List<Owner> owners = new ArrayList<>();
	
	public List<Owner> getOwners() {
		return owners;
	}

	/**
	 * Appends as given; null and duplicate owners are not rejected.
	 */
	public void addOwner(Owner owner) {
		owners.add(owner);
	}

	@Override
	public String toString() {
		return String.format("%s [owners=%s]", getClass().getSimpleName(), owners);
	}
}
