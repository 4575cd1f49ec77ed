/*
 * An empty interface with no operations, implemented by LinkVirtualMachineDaoImpl.
 */
package com.zaltadex.ignite.vsphere.dao;

public interface LinkVirtualMachineDao {

}
