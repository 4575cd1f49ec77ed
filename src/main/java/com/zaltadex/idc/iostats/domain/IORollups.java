/*
 * Holds one database's minute rollups as a list guarded by a read/write lock. Producers can add
 * while readers call get and size, and dedupe can sort and remove duplicates as one locked step.
 * Only the overridden methods take the lock; inherited operations such as iteration or set do not.
 */
package com.zaltadex.idc.iostats.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A synchronized class that contains rolled-up IO Stats at the minute level.
 *
 */
public class IORollups extends ArrayList<IORollupMinute> {
	private static final long serialVersionUID = -1044680782700668927L;
	/**
	 * Shared, stateless comparator used by dedupe.
	 */
	private static final IORollupMinuteComp compare = new IORollupMinuteComp();
	
	private Integer dbId;
	/**
	 * Reentrant, so dedupe can call get, size and remove while holding the write lock, because a
	 * thread holding the write lock may also take the read lock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	public IORollups(Integer dbId) {
		this.dbId = dbId;
	}
	
	public Integer getDbId() {
		return dbId;
	}
	
	@Override
	public IORollupMinute get(int index) {
		lock.readLock().lock();
		try {
			return super.get(index);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public int size() {
		lock.readLock().lock();
		try {
			return super.size();
		}
		finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public boolean isEmpty() {
		lock.readLock().lock();
		try {
			return super.isEmpty();
		}
		finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public boolean add(IORollupMinute e) {
		lock.writeLock().lock();
		try {
			return super.add(e);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean addAll(Collection<? extends IORollupMinute> c) {
		lock.writeLock().lock();
		try {
			return super.addAll(c);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void clear() {
		lock.writeLock().lock();
		try {
			super.clear();
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	@Override
	public IORollupMinute remove(int index) {
		lock.writeLock().lock();
		try {
			return super.remove(index);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	public void dedupe() {
		lock.writeLock().lock();
		try {
			// Sort the rollups
			Collections.sort(this, compare);
			
			// Remove any duplicates
			long prevFileId = 0;
			long prevTime = 0;
			// Walking from the end means removing index i never shifts the entries still to visit.
			// Example: after sorting [A@t1, A@t1, A@t2], index 2 is kept, index 1 differs from
			// A@t2 and is kept, and index 0 matches index 1 and is removed.
			for (int i = size() - 1; i >= 0; i--) {
				IORollupMinute ioRollupMinute = get(i);
				long fileId = ioRollupMinute.getFileId();
				long time = ioRollupMinute.getCollectionTime().getTime();
				
				if (prevTime == time && prevFileId == fileId) {
					// Duplicate
					remove(i);
				}
				
				// Holds the entry just after i for the next comparison; after a removal it still
				// equals the kept copy.
				prevFileId = fileId;
				prevTime = time;
			}
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	// Comparator that sorts rollup minutes by increasing fileid followed by increasing collection time
	static class IORollupMinuteComp implements Comparator<IORollupMinute> {
		@Override
		public int compare(IORollupMinute ioRollupMinute1, IORollupMinute ioRollupMinute2) {
			long fileId1 = ioRollupMinute1.getFileId();
			long fileId2 = ioRollupMinute2.getFileId();
			// Uses explicit comparison rather than subtraction, which could overflow for far-apart
			// long ids.
			int result = (fileId1 < fileId2 ? -1 : (fileId1 == fileId2 ? 0 : 1));
			if (result != 0) {
				return result;
			}
			// Ties on file id fall back to ascending collection time.
			return ioRollupMinute1.getCollectionTime().compareTo(ioRollupMinute2.getCollectionTime());
		}
	}
	
}
