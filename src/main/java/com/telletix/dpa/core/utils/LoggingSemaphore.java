/*
 * Wraps a Semaphore and, when logging is enabled, records a caller-supplied label for each thread
 * that acquired a permit, so getPermitHoldersString can show who holds permits. Entries are keyed
 * by thread id, so release must be called from the thread that acquired, or the label stays in the
 * map.
 */
package com.telletix.dpa.core.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Semaphore, that additionally holds identities of the threads that hold permits.
 * This allows to see not only the number of permits held, but also the identities of the threads.
 *
 */
public class LoggingSemaphore {

	private final Semaphore semaphore;

	/**
	 * Thread id to holder label; a thread holding two permits keeps a single entry, carrying the
	 * label of its latest acquire.
	 */
	private final ConcurrentMap<Long, String> permitHolders;

	private final boolean loggingEnabled;

	public LoggingSemaphore(int permits, boolean fair, boolean loggingEnabled) {
		this.semaphore = new Semaphore(permits, fair);
		this.loggingEnabled = loggingEnabled;
		// The map is sized at twice the permit count, with a load factor of 1 and a concurrency
		// level equal to the permits.
		this.permitHolders = new ConcurrentHashMap<>(permits * 2, 1f, permits);
	}

	public boolean tryAcquire(long timeout, TimeUnit unit, String holder) throws InterruptedException {
		if (this.loggingEnabled) {
			boolean successful = this.semaphore.tryAcquire(timeout, unit);
			if (successful) {
				permitHolders.put(Thread.currentThread().getId(), holder);
			}
			return successful;
		} else {
			return this.semaphore.tryAcquire(timeout, unit);
		}
	}
	
	public void release() {
		if (this.loggingEnabled) {
			permitHolders.remove(Thread.currentThread().getId());
		}
		this.semaphore.release();
	}

	public Set<String> getListOfPermitHolders() {
		// Returns a snapshot copy; equal labels from different threads collapse into one entry,
		// and the set stays empty while logging is disabled.
		return Set.copyOf(permitHolders.values());
	}

	public String getPermitHoldersString() {
		if (this.loggingEnabled) {
			return getListOfPermitHolders().stream()
				.collect(Collectors.joining("],[", "[", "]"));
		} else {
			return "Logging of permit holders is not enabled.";
		}
	}
	
	public Semaphore getSemaphore() {
		return this.semaphore;
	}

}
