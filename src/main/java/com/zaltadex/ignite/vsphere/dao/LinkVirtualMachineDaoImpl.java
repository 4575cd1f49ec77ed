/*
 * Adds no members; it only extends AbstractRepositoryDao and implements the empty
 * LinkVirtualMachineDao.
 */
package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

public class LinkVirtualMachineDaoImpl extends AbstractRepositoryDao implements
		LinkVirtualMachineDao {

}
