/*
 * Ordered holder of waiters. getWaiters exposes the backing list, and toString prints it through
 * each Waiter's own toString.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

import java.util.ArrayList;
import java.util.List;

public class WaiterList {
	private final List<Waiter> waiters = new ArrayList<>();
	
	public List<Waiter> getWaiters() {
		return waiters;
	}

	public void addWaiter(Waiter waiter) {
		waiters.add(waiter);
	}


	@Override
	public String toString() {
		return String.format("%s [waiters=%s]", getClass().getSimpleName(), waiters);
	}


	
}
