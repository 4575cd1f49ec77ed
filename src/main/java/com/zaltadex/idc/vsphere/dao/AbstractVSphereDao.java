/*
 * Base for vSphere DAOs that holds an injected datasource, hands out connections from it, and
 * turns managed object references into live managed entities. getManagedEntity maps each lookup
 * failure to one of three exceptions. It reports not found when no entity comes back or the server
 * reports ManagedObjectNotFound. It reports not accessible when the entity has no name, and a
 * generic data access exception for anything else. setDatasource must be called before any
 * connection or lookup method is used.
 */
package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.exceptions.VSphereDataAccessException;
import com.zaltadex.idc.vsphere.exceptions.VSphereEntityAccessException;
import com.zaltadex.idc.vsphere.exceptions.VSphereEntityNotAccessibleException;
import com.zaltadex.idc.vsphere.exceptions.VSphereEntityNotFoundException;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.util.MorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractVSphereDao implements VSphereDao {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Set through setDatasource; getConnection and the exceptions built in getManagedEntity both
	 * read it, so while it is null they throw NullPointerException.
	 */
	private VSphereDatasource datasource;
	
	public void setDatasource(VSphereDatasource datasource) {
		this.datasource = datasource;
	}

	protected VSphereDatasource getDatasource() {
		return datasource;
	}
	
	/**
	 * Each call asks the datasource for a connection; closeConnection is the matching release step
	 * and ignores null, so it can run in a finally block even when this call threw before a
	 * variable was assigned.
	 */
	protected VSphereConnection getConnection() {
		return datasource.getConnection();
	}
	
	protected void closeConnection(VSphereConnection connection) {
		if (connection != null) {
			connection.close();
		}
	}
	/**
	 * The name argument only describes the entity in thrown exceptions; the lookup itself uses the
	 * reference and the connection's server connection. Exception details take the entity type
	 * from the reference's type string and report the reference's value as the object id.
	 */
	protected ManagedEntity getManagedEntity(String name,
			 ManagedObjectReference mor, VSphereConnection vSphereConnection) {
		try {
			final ManagedEntity managedEntity = MorUtil.createExactManagedEntity(vSphereConnection.getServerConnection(), mor);
			// A null result counts as not found, while an entity whose name reads as null counts
			// as not accessible; neither exception carries an underlying cause.
			if (managedEntity == null) {
				VSphereEntityType entityType = VSphereEntityType.fromManagedObjectType(mor.getType());
				throw new VSphereEntityNotFoundException(getDatasource()
						.getServer(), entityType, name, mor.getVal(), null);
			} else if (managedEntity.getName() == null) {
				VSphereEntityType entityType = VSphereEntityType.fromManagedObjectType(mor.getType());
				throw new VSphereEntityNotAccessibleException(getDatasource()
						.getServer(), entityType, name, mor.getVal(), null);

			} else {
				return managedEntity;
			}
		} catch (VSphereEntityAccessException e) {
			// Exceptions of type VSphereEntityAccessException are rethrown unchanged so the
			// broader handlers below do not wrap them a second time.
			throw e;
		}
		catch (RuntimeException e) {
			// Only a runtime exception whose direct cause is ManagedObjectNotFound becomes a
			// not-found exception carrying that cause; a deeper nesting or any other cause falls
			// to the generic branch.
			if (e.getCause() != null && e.getCause() instanceof ManagedObjectNotFound) {
				VSphereEntityType entityType = VSphereEntityType.fromManagedObjectType(mor.getType());
				throw new VSphereEntityNotFoundException(getDatasource()
						.getServer(), entityType, name, mor.getVal(), e
						.getCause());
			} else {
				throw buildDataAccessException("Error retrieving managed entity [type=" + mor.getType() + ", mobjId=" + mor.getVal() + "]", e);
			}
		} catch (Exception e) {
			// Checked exceptions get the same generic message, built from the reference's type and
			// value.
			throw buildDataAccessException("Error retrieving managed entity [type=" + mor.getType() + ", mobjId=" + mor.getVal() + "]", e);
		}
	}

	protected ManagedEntity getManagedEntity(VSphereEntity entity, VSphereConnection vSphereConnection) {
		return getManagedEntity(entity.getName(), entity.getManagedObjectReference(), vSphereConnection);
	}
	
	/**
	 * Every generic failure in getManagedEntity is built here, so a subclass can override this to
	 * return its own exception subtype.
	 */
	protected VSphereDataAccessException buildDataAccessException(String message, Exception e)
	{
		return new VSphereDataAccessException(message, e);
	}

}
