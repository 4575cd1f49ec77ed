/*
 * Wraps one lock resource from a parsed deadlock and reports its owners and waiters by resolving
 * their ids through the DeadlockWrapper given at construction. Each method reads the lock's owner
 * or waiter list fresh on every call, and returns an empty list when that list is null. The spid
 * and mode lists keep only ids that resolve to a ProcessWrapper, while the id lists keep every id,
 * so their lengths can differ. getOwners and getWaiters merge entries that share an id into one
 * OwnerWaiter that collects all of that id's modes.
 */
package com.zaltadex.iwc.deadlock;

import com.zaltadex.idc.database.service.deadlock.xml.Owner;
import com.zaltadex.idc.database.service.deadlock.xml.OwnerList;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceLock;
import com.zaltadex.idc.database.service.deadlock.xml.Waiter;
import com.zaltadex.idc.database.service.deadlock.xml.WaiterList;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourceWrapper {

	private ResourceLock lock;
	private DeadlockWrapper deadlockWrapper;
	
	public ResourceWrapper(DeadlockWrapper deadlockWrapper, ResourceLock lock) {
		this.deadlockWrapper = deadlockWrapper;
		this.lock = lock;
	}
	
	public ResourceLock getLock() {
		return lock;
	}

	/**
	 * Falls back to a fixed placeholder whenever StringUtils.isEmpty reports the lock's object
	 * name as empty.
	 */
	public String getObjectName() {
		String objectName = lock.getObjectName();
		
		if (StringUtils.isEmpty(objectName)) {
			objectName = "unknown object";
		}
		
		return objectName;
	}

	/**
	 * Adds one Spid per owner entry whose id resolves, in list order, and silently skips ids with
	 * no process; an id listed twice yields its Spid twice.
	 */
	public List<Spid> getOwnerSpids() {
		List<Spid> spids = new ArrayList<>();

		OwnerList ownerList = lock.getOwnerList();

		if (ownerList != null) {
			for (Owner owner : ownerList.getOwners()) {
				String id = owner.getId();
				ProcessWrapper processWrapper = deadlockWrapper.getProcessWrapperById(id);

				if (processWrapper != null) {
					spids.add(processWrapper.getSpid());
				}
			}
		}

		return spids;
	}

	public List<Spid> getWaiterSpids() {
		List<Spid> spids = new ArrayList<>();

		WaiterList waiterList = lock.getWaiterList();

		if (waiterList != null) {
			for (Waiter waiter : waiterList.getWaiters()) {
				String id = waiter.getId();
				ProcessWrapper processWrapper = deadlockWrapper.getProcessWrapperById(id);

				if (processWrapper != null) {
					spids.add(processWrapper.getSpid());
				}
			}
		}

		return spids;
	}

	/**
	 * Unlike getOwnerSpids, unresolved ids are kept, so this list can be longer than the spid list
	 * for the same lock.
	 */
	public List<String> getOwnerIds() {
		List<String> ids = new ArrayList<>();

		OwnerList ownerList = lock.getOwnerList();

		if (ownerList != null) {
			for (Owner owner : ownerList.getOwners()) {
				ids.add(owner.getId());
			}
		}

		return ids;
	}

	public List<String> getWaiterIds() {
		List<String> ids = new ArrayList<>();

		WaiterList waiterList = lock.getWaiterList();

		if (waiterList != null) {
			for (Waiter waiter : waiterList.getWaiters()) {
				ids.add(waiter.getId());
			}
		}

		return ids;
	}

	/**
	 * Uses the same resolution filter and order as getOwnerSpids, so position i here is the mode
	 * of the owner whose Spid sits at position i there.
	 */
	public List<String> getOwnerModes() {
		List<String> modes = new ArrayList<>();

		OwnerList ownerList = lock.getOwnerList();

		if (ownerList != null) {
			for (Owner owner : ownerList.getOwners()) {
				String id = owner.getId();
				ProcessWrapper processWrapper = deadlockWrapper.getProcessWrapperById(id);

				if (processWrapper != null) {
					modes.add(owner.getMode());
				}
			}
		}

		return modes;
	}

	/**
	 * Filtered the same way as getWaiterSpids, so the two lists line up index by index.
	 */
	public List<String> getWaiterModes() {
		List<String> modes = new ArrayList<>();

		WaiterList waiterList = lock.getWaiterList();

		if (waiterList != null) {
			for (Waiter waiter : waiterList.getWaiters()) {
				String id = waiter.getId();
				ProcessWrapper processWrapper = deadlockWrapper.getProcessWrapperById(id);

				if (processWrapper != null) {
					modes.add(waiter.getMode());
				}
			}
		}

		return modes;
	}

	/**
	 * The name comes from the deadlock wrapper, looked up by the lock's database id.
	 */
	public String getDatabaseName() {
		Integer databaseId = lock.getDbid();
		return deadlockWrapper.getDatabaseName(databaseId);
	}

	/**
	 * Groups owner entries by id: entries (p1,S), (p2,X), (p1,U) give two OwnerWaiters, p1 with
	 * modes S and U and p2 with X, in first-seen order. Each entry scans the list built so far, so
	 * the cost grows with the square of the entry count.
	 */
	public List<OwnerWaiter> getOwners() {
		List<OwnerWaiter> owners = new ArrayList<>();

		OwnerList ownerList = lock.getOwnerList();

		if (ownerList != null) {
			for (Owner owner : ownerList.getOwners()) {
				String id = owner.getId();
				OwnerWaiter ownerWaiter = null;

				for (OwnerWaiter pid : owners) {
					if (pid.getProcessId().equals(id)) {
						ownerWaiter = pid;
					}
				}

				if (ownerWaiter == null) {
					ownerWaiter = new OwnerWaiter(owner.getId());
					owners.add(ownerWaiter);
				}

				// The spid is resolved once per id; an id with no process stays without a spid and
				// is looked up again on its next entry.
				if (ownerWaiter.getSpid() == null) {
					ProcessWrapper processWrapper = deadlockWrapper.getProcessWrapperById(id);
					if (processWrapper != null) {
						ownerWaiter.addSpid(processWrapper.getSpid());
					}
				}

				ownerWaiter.addMode(owner.getMode());
			}
		}

		return owners;
	}

	/**
	 * Groups waiter entries by id exactly as getOwners does for owners.
	 */
	public List<OwnerWaiter> getWaiters() {
		List<OwnerWaiter> waiters = new ArrayList<>();

		WaiterList waiterList = lock.getWaiterList();

		if (waiterList != null) {
			for (Waiter waiter : waiterList.getWaiters()) {
				String id = waiter.getId();
				OwnerWaiter ownerWaiter = null;

				for (OwnerWaiter pid : waiters) {
					if (pid.getProcessId().equals(id)) {
						ownerWaiter = pid;
					}
				}

				if (ownerWaiter == null) {
					ownerWaiter = new OwnerWaiter(waiter.getId());
					waiters.add(ownerWaiter);
				}

				if (ownerWaiter.getSpid() == null) {
					ProcessWrapper processWrapper = deadlockWrapper.getProcessWrapperById(id);
					if (processWrapper != null) {
						ownerWaiter.addSpid(processWrapper.getSpid());
					}
				}

				ownerWaiter.addMode(waiter.getMode());
			}
		}

		return waiters;
	}

}
