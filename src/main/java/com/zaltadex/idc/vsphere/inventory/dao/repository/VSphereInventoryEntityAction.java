package com.zaltadex.idc.vsphere.inventory.dao.repository;

/**
 * What a batch does with the inventory entities it writes to the repository.
 */
public enum VSphereInventoryEntityAction {
	CREATE,
	UPDATE,
	DELETE;

	/**
	 * Each check is an identity comparison, so exactly one is true for any value.
	 */
	public boolean isCreate() {
		return this == CREATE;
	}

	public boolean isUpdate() {
		return this == UPDATE;
	}

	public boolean isDelete() {
		return this == DELETE;
	}
}
