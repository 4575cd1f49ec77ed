package com.zaltadex.ignite.common.concurrent;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Basic class that wraps a ReentrantLock so that it can be used in
 * a try-with-resources block.
 * 
 */
public class AutoCloseableReentrantLock implements AutoCloseable {
	
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Returns this so that the call can open a try-with-resources block that unlocks on exit.
	 */
	public AutoCloseableReentrantLock lock() {
		lock.lock();
		return this;
	}
	
	public void unlock() {
		lock.unlock();
	}
	
	public boolean isLocked() {
		return lock.isLocked();
	}

	@Override
	public void close() {
		// Must only be closed by the thread holding the lock, or ReentrantLock throws
		// IllegalMonitorStateException.
		unlock();		
	}
}
