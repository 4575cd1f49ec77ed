/*
 * A TimeoutHashMap whose internal storage is an LRUCacheMap limited to maximumCapacity, with
 * time-based expiry. Every overridden operation is wrapped in one ReentrantReadWriteLock.
 * containsKey, containsValue, get and size take the read lock. put, putAll, remove, clear, getKeys
 * and the expiration check take the write lock. Any remove on the internal map reports the key and
 * removed entry to handleRemove. keySet is unsupported; getKeys hands out a snapshot copy instead.
 */
package com.zaltadex.ignite.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BoundedTimeoutHashMap<K, V> extends TimeoutHashMap<K, V> {

    /**
     * Only reported by getMaximumCapacity; the actual bound is the value passed to LRUCacheMap.
     */
    private int maxCapacity = 0;
    private ReadWriteLock linkedMapLock;

    /**
     * Constructor
     *
     * @param expirationTimeoutMillis Time, in ms, that each entry is valid
     * @param maximumCapacity         Total number of entries this map can contain which causes eviction of
     *                                old entries.
     */
    public BoundedTimeoutHashMap(final long expirationTimeoutMillis, final int maximumCapacity) {
        // Example: a 1000 ms timeout gives (long) (1000 * 1.1) = 1100 ms between checks; the
        // double result is truncated, not rounded.
        this(expirationTimeoutMillis,
                (long) (expirationTimeoutMillis * 1.1), // check interval is 10% longer than the timeout
                maximumCapacity);
    }

    public BoundedTimeoutHashMap(final long expirationTimeoutMillis,
                                 final long checkTimeoutInterval,
                                 final int maximumCapacity) {
        super(expirationTimeoutMillis, checkTimeoutInterval, false);
        // uses the LRU cache map to provide the 'evict-oldest-entry'
        // on insert when full logic. The cache map is also used here
        // to provide gets (access) alter the access order so the LRU
        // behaves correctly.
        linkedMapLock = new ReentrantReadWriteLock();
        // The anonymous subclass routes every remove on the internal map through handleRemove. The
        // removed entry is passed even when it is null because the key was absent.
        setInternalMap(new LRUCacheMap<K, TimeoutMapEntry<V>>(maximumCapacity) {

            private static final long serialVersionUID = -9066872909919621804L;

            @Override
            public TimeoutMapEntry<V> remove(final Object key) {
                final TimeoutMapEntry<V> remove = super.remove(key);
                handleRemove((K) key, remove);
                return remove;
            }
        });

        // Kept only for getMaximumCapacity.
        this.maxCapacity = maximumCapacity;
    }

    public int getMaximumCapacity() {
        return maxCapacity;
    }

    @Override
    public boolean containsKey(final Object key) {
        // The read lock lets readers run concurrently but blocks them while any thread holds the
        // write lock.
        linkedMapLock.readLock().lock();
        try {
            return super.containsKey(key);
        } finally {
            linkedMapLock.readLock().unlock();
        }
    }

    @Override
    public boolean containsValue(final Object value) {
        linkedMapLock.readLock().lock();
        try {
            return super.containsValue(value);
        } finally {
            linkedMapLock.readLock().unlock();
        }
    }

    @Override
    public void clear() {
        // The lock is reentrant, so the nested getKeys and remove calls reacquire the write lock
        // on this thread without deadlocking.
        linkedMapLock.writeLock().lock();
        try {
            // copy the keys, removing entries alters the underlying key set
            final List<K> keys = new ArrayList<>(getKeys());
            for (final K key : keys) {
                remove(key);
            }
        } finally {
            linkedMapLock.writeLock().unlock();
        }
    }

    @Override
    public V remove(final Object key) {
        linkedMapLock.writeLock().lock();
        try {
            return super.remove(key);
        } finally {
            linkedMapLock.writeLock().unlock();
        }
    }

    @Override
    public V put(final K key, final V value) {
        linkedMapLock.writeLock().lock();
        try {
            return super.put(key, value);
        } finally {
            linkedMapLock.writeLock().unlock();
        }
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> map) {
        linkedMapLock.writeLock().lock();
        try {
            super.putAll(map);
        } finally {
            linkedMapLock.writeLock().unlock();
        }
    }

    @Override
    public V get(final Object key, final boolean updateAccess) {
        linkedMapLock.readLock().lock();
        try {
            return super.get(key, updateAccess);
        } finally {
            linkedMapLock.readLock().unlock();
        }
    }

    @Override
    public int size() {
        linkedMapLock.readLock().lock();
        try {
            return super.size();
        } finally {
            linkedMapLock.readLock().unlock();
        }
    }

    public Collection<K> getKeys() {
        linkedMapLock.writeLock().lock();
        try {
            // Copying under the lock gives callers a stable list that later puts, removes or
            // expirations do not change.
            return Collections.unmodifiableCollection(new ArrayList<>(super.keySet()));
        } finally {
            linkedMapLock.writeLock().unlock();
        }
    }

    @Override
    public Set<K> keySet() {
        // Calling super.keySet from getKeys bypasses this override, so key access must go through
        // getKeys.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void runExpirationCheck() {
        // The write lock keeps expiration from running while any reader or writer is active.
        linkedMapLock.writeLock().lock();
        try {
            super.runExpirationCheck();
        } finally {
            linkedMapLock.writeLock().unlock();
        }
    }
}
