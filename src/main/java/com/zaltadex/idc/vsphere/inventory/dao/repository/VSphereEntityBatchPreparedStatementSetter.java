package com.zaltadex.idc.vsphere.inventory.dao.repository;

import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * This base class handles Batch PreparedStatements for vSphere entities.<br>
 * It should be subclassed for specific entity types.<br>
 * Subclasses should implement {@link BatchPreparedStatementSetter#setValues(java.sql.PreparedStatement, int)}
 *
 */
public abstract class VSphereEntityBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
	/** The vSphere Entities to process */
	protected List entityList;
	/** The associated IDC Entity IDs */
	protected List entityIds;
	/** Whether we are inserting, updating, or deleting */
	private VSphereInventoryEntityAction entityAction;

	/**
	 * Initialize the entities and action this statement setter will process
	 * @param entities The list of vSphere Entities
	 * @param entityIds The list of IDC IDs for the entities
	 * @param entityAction The action being performed
	 */
	public VSphereEntityBatchPreparedStatementSetter(List entities, List entityIds, VSphereInventoryEntityAction entityAction) {
		this.entityList = entities;
		this.entityIds = entityIds;
		this.entityAction = entityAction;
	}

	/** 
	 * Gets the size of all of the entities 
	 */
	public int getBatchSize() {
		// Spring runs setValues once per index from 0 to this size minus 1, so entityIds must hold
		// at least as many entries on insert.
		return entityList.size();
	}
	
	/**
	 * Gets the boolean of whether we are inserting
	 * @return entityAction.isCreate()
	 */
	protected boolean isInsert() {
		// The action is fixed at construction, so every row in one batch gets the same kind of
		// statement.
		return entityAction.isCreate();
	}
	
	/**
	 * Gets the boolean of whether we are deleting
	 * @return entityAction.isDelete()
	 */
	protected boolean isDelete() {
		return entityAction.isDelete();
	}
	
	/**
	 * Gets the boolean of whether we are updating
	 * @return entityAction.isUpdate()
	 */
	protected boolean isUpdate() {
		return entityAction.isUpdate();
	}
}
