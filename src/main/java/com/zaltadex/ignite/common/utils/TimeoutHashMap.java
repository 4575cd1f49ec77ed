package com.zaltadex.ignite.common.utils;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries expire entryTimeout ms after their last put or expiration-resetting get. A shared
 * monitor timer removes them while this map holds entries. Null keys are rejected on put and
 * treated as absent elsewhere.
 */
public class TimeoutHashMap<K, V> implements Map<K, V> {
	private static final TimeoutMapMonitor MONITOR = new TimeoutMapMonitor();

	/** Holds config value for whether or not to allow values() and entrySet() */
	private static final boolean debugMode = Boolean.parseBoolean(System.getProperty("com.zaltadex.timeoutHashMap.debug", "false"));

	/** Used to determine how often to check for expired entries and how long to wait after the last map update before deleting transient data */
	private long entryTimeout = 0;
	/**
	 * Period in ms of the monitor task. For example, a timeout of 1000 with the one-argument
	 * constructor gives 1100.
	 */
	private long expirationCheckFrequency;
	
	protected Map<K, TimeoutMapEntry<V>> map;

	/**
	 * Default constructor.
	 * @param timeout The number of milliseconds to wait since the last update to the mapping or an update to this map to determine when to expire an element in the map. 
	 * When an entry is expired, the {@link #entryRemoved(Object, Object)} method will be called.
	 */
	public TimeoutHashMap(long timeout) {
		// run the check frequency 10% longer than the timeout
		this(timeout, (long) (timeout * 1.1));
	}
	
	/**
	 * Expiration check frequency constructor.
	 * @param timeout The number of milliseconds to wait since the last update to the mapping or an update to this map to determine when to expire an element in the map. 
	 * @param expirationCheckFrequency How often to perform expiration checks. This is specified in milliseconds and indicates how often to remove expired entries.
	 */
	public TimeoutHashMap(long timeout, long expirationCheckFrequency) {
		this(timeout, expirationCheckFrequency, true);
	}
	
	/**
	 * Protected constructor.
	 * 
	 * See {@link #TimeoutHashMap(long, long)} for info on the customizable properties.
	 * 
	 * @param timeout the number of milliseconds to wait since the last update to the mapping or an update to this map to determine when to expire an element in the map. 
	 * @param expirationCheckFrequency how often to perform expiration checks. This is specified in milliseconds and is used to remove expired entries.
	 * @param useDefaultMap whether or not to use a {@link ConcurrentHashMap} as the "actual" map upon construction. If this is <code>false</code>, then you must call {@link #setInternalMap(Map)}.
	 */
	protected TimeoutHashMap(long timeout, long expirationCheckFrequency, boolean useDefaultMap) {
		this.entryTimeout = timeout;
		this.expirationCheckFrequency = expirationCheckFrequency;
		if (useDefaultMap) {
			// The remove override sends explicit removals through handleRemove, so entryRemoved
			// fires and the map unregisters once empty.
			this.map = new ConcurrentHashMap<K, TimeoutMapEntry<V>>() {
				private static final long serialVersionUID = -1316734361108093259L;
				
				/**
				 * Overriding the remove method so that we can call the handleRemove method when a user calls remove explicitly and not go through our string of remove methods internally.
				 * @see java.util.concurrent.ConcurrentHashMap#remove(java.lang.Object)
				 */
				@Override
				public TimeoutMapEntry<V> remove(Object key) {
					// ConcurrentHashMap rejects null keys, so returning null here makes
					// remove(null) a no-op instead of an exception.
					if (key == null) {
						return null;
					}
					TimeoutMapEntry<V> tme = super.remove(key);
					handleRemove(key, tme);
					return tme;
				}
			};
		}
	}

	/**
	 * @param internalMap A {@link Map} implementation with key type {@link K} and value {@link TimeoutMapEntry}.
	 */
	protected void setInternalMap(Map<K, TimeoutMapEntry<V>> internalMap) {
		this.map = internalMap;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return this.map.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return this.map.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		if (key != null) {
			return this.map.containsKey(key);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		for (TimeoutMapEntry<V> timeoutEntry : this.map.values()) {
			if (value == null) {
				if (timeoutEntry.getValue() == null) {
					return true;
				}
			} else if (value.equals(timeoutEntry.getValue())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		// snapshot the entries so entryRemoved can be called after clearing
		Map<K, V> preClearMap = new HashMap<K, V>();
		// Values are copied out first because after clear() the wrapped entries are gone.
		for (Map.Entry<K, TimeoutMapEntry<V>> entry : this.map.entrySet()) {
			preClearMap.put(entry.getKey(), entry.getValue().getValue());
		}
		
		this.map.clear();
		// Unregisters before the callbacks so no expiration check runs on the now-empty map.
		MONITOR.unregister(this);
		
		// call entryRemoved for each entry that was removed
		for (Map.Entry<K, V> entry : preClearMap.entrySet()) {
			// Callbacks run after the map is empty, so they see it already cleared.
			entryRemoved(entry.getKey(), entry.getValue());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public V remove(Object key) {
		// With the default map, this remove also calls handleRemove through the override above.
		TimeoutMapEntry<V> entry = this.map.remove(key);
		
		return entry != null ? entry.getValue() : null;
	}

	/**
	 * Unregisters before notifying, so entryRemoved sees the monitor state already updated.
	 */
	protected final void handleRemove(Object key, TimeoutMapEntry<V> removedValue) {
		if(this.map.isEmpty()){
			MONITOR.unregister(this);
		}
		
		entryRemoved(key, removedValue != null ? removedValue.getValue() : null);
	}
	
	/**
	 * Called when an entry is removed either due to a timeout or a {@link #remove(Object)} call.
	 * @param key the object that is being removed from the map.
	 * @param value the value associated with the key that is being removed.
	 */
	protected void entryRemoved(Object key, V value) {
		// do nothing by default
	}
	
	/**
	 * Hook for subclasses; not called by this class.
	 * @param clearedElementValues the values of the cleared map.
	 */
	protected void mapCleared(Collection<V> clearedElementValues) {
		// do nothing by default
	}
	

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V put(K key, V value) {
		// Registers on every put. register returns early if the map is already scheduled.
		Object oldValue = putImpl(key, value);
		
		MONITOR.register(this);
		
		return (V) oldValue;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			putImpl(entry.getKey(), entry.getValue());
		}
		
		// An empty argument map leaves an empty map unregistered.
		if (!this.map.isEmpty()) {
			MONITOR.register(this);
		}
	}
	
	private V putImpl(K key, V value) {
		if (key == null) {
			throw new IllegalArgumentException("Null keys are not allowed in TimeoutHashMap");
		}
		
		// Replacing an existing key stores a fresh entry, which restarts its expiration.
		TimeoutMapEntry<V> oldValue = this.map.put(key, new TimeoutMapEntry<V>(value));
		
		return oldValue != null ? oldValue.getValue() : null;
	}


	/*
	 * (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public V get(Object key) {
		return get(key, true);
	}
	
	/**
	 * Gets a value from the map but allows you to specify whether or not to reset the time until expiration for the element. This may useful in cases when you need frequent accesses that should not reset the mapping expiration.
	 * 
	 * @param key the key to get an entry for.
	 * @param resetExpiration indicates whether or not the act of getting the element should reset its expiration interval.
	 * @return the element's value
	 */
	public V get(Object key, boolean resetExpiration) {
		if (key == null) {
			return null;
		}
		
		TimeoutMapEntry<V> entry = this.map.get(key);
		
		// A plain get counts as an update and pushes expiration out by entryTimeout.
		if (entry != null && resetExpiration) {
			entry.resetExpiration();
		}

		return entry != null ? entry.getValue() : null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<K> keySet() {
		// Live view over the keys. Removals through it notify entryRemoved, and clear goes through
		// this map's clear.
		return new AbstractSet<K>() {
			@Override
			public void clear() {
				TimeoutHashMap.this.clear();
			}

			@Override
			public boolean contains(Object key) {
				return TimeoutHashMap.this.containsKey(key);
			}

			@Override
			public Iterator<K> iterator() {
				return new TimeoutHashMapKeyIterator();
			}

			@Override
			public boolean remove(Object key) {
				return TimeoutHashMap.this.remove(key) != null;
			}

			@Override
			public int size() {
				return TimeoutHashMap.this.size();
			}
		};
	}
	
	abstract class TimeoutHashMapIterator {
		private final Iterator<Map.Entry<K, TimeoutMapEntry<V>>> iterator;
		private Map.Entry<K, TimeoutMapEntry<V>> next;
		
		public TimeoutHashMapIterator() {
			iterator = TimeoutHashMap.this.map.entrySet().iterator();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Map.Entry<K, TimeoutMapEntry<V>> getNext() {
			return next = iterator.next();
		}

		public void remove() {
			// Removes the entry last returned by getNext, then notifies for it.
			iterator.remove();
			handleRemove(next.getKey(), next.getValue());
		}
	}
	final class TimeoutHashMapKeyIterator extends TimeoutHashMapIterator implements Iterator<K> {
		public K next() {
			return getNext().getKey();
		}
	}

	/**
	 * This method returns a collection of the current unmodifiable view of this map, so no entry has its "hit count" updated when calling this method.
	 * 
	 * This method should not be relied upon since the values may be invalid.
	 * 
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<V> values() {
		// Disabled unless the system property com.zaltadex.timeoutHashMap.debug is "true".
		if (!debugMode) {
			throw new UnsupportedOperationException();
		}
		
		// no expiration check here, so expired entries may still be included
		
		Map<K, V> internalMap = new HashMap<K, V>();
		
		for (Map.Entry<K, TimeoutMapEntry<V>> entry : this.map.entrySet()) {
			internalMap.put(entry.getKey(), entry.getValue().getValue());
		}
		
		return internalMap.values();
	}


	/*
	 * (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		if (!debugMode) {
			throw new UnsupportedOperationException();
		}
		
		// Expired entries are dropped before the copy, so the returned set holds only live
		// mappings at that moment.
		runExpirationCheck();
		
		// rebuild this set as a copy of the unwrapped values
		Map<K, V> internalMap = new HashMap<K, V>();
		
		for (Map.Entry<K, TimeoutMapEntry<V>> entry : this.map.entrySet()) {
			internalMap.put(entry.getKey(), entry.getValue().getValue());
		}
		
		// The set belongs to a copy, so changes to it do not affect this map.
		return internalMap.entrySet();
	}

	/**
	 * @return whether this map is registered with the expiration monitor.
	 */
	public boolean isMapBeingMonitored(){
		return MONITOR.isMapRegistered(this);
	}
	
	/**
	 * Removes expired entries; called by the monitor's timer.
	 */
	protected void runExpirationCheck(){
		// One timestamp is used for the whole pass, so every entry is judged against the same
		// instant.
		long now = System.currentTimeMillis();
		if (size() > 0) {
			
			// do the check
			for (Iterator<Map.Entry<K, TimeoutMapEntry<V>>> iterator = this.map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<K, TimeoutMapEntry<V>> entry = iterator.next();
				TimeoutMapEntry<V> item = entry.getValue();
				
				// An entry stays while its expiration equals now and is removed only once now has
				// passed it.
				if (item != null && item.getExpiration() < now) {
					iterator.remove();
					// Removal goes through the entry-set iterator, so the remove override is
					// bypassed and handleRemove is called directly.
					handleRemove(entry.getKey(), entry.getValue());
				}
			}
		}
		// Covers the case where nothing was removed but the map was already empty.
		if(isEmpty()){
			MONITOR.unregister(this);
		}
	}
	
	protected class TimeoutMapEntry<E> {
		private E value;
		private long expiration;
		
		/**
		 * @param entry the value
		 */
		TimeoutMapEntry(E entry ) {
			// The deadline comes from the enclosing map's entryTimeout, measured from
			// construction.
			this.resetExpiration();
			this.value = entry;
		}
		
		long getExpiration() {
			return this.expiration;
		}
		
		/**
		 * Expires in {@link TimeoutHashMap#entryTimeout} ms from now.
		 */
		void resetExpiration() {
			this.expiration = System.currentTimeMillis() + entryTimeout;
		}

		E getValue() {
			return value;
		}
	}
	
	/**
	 * Schedules periodic expiration checks for registered maps on a shared daemon timer.
	 */
	private static class TimeoutMapMonitor {
		/**
		 * TimeoutHashMap does not override equals or hashCode, so maps are tracked by identity.
		 */
		private Map<TimeoutHashMap, TimerTask> timerTaskMap = new HashMap<>();
		/**
		 * A daemon thread, so pending checks do not keep the JVM alive. All maps share this one
		 * thread.
		 */
		private Timer mapTaskTimer = new Timer("TimeoutHashMapTimer", true);
		
		private synchronized void unregister(TimeoutHashMap timeoutMap){
			TimerTask cancel = timerTaskMap.remove(timeoutMap);
			if(cancel != null){
				cancel.cancel();
			}
		}
		private synchronized void register(TimeoutHashMap timeoutMap){
			if (timerTaskMap.containsKey(timeoutMap)) {
				return;
			}
			
			TimerTask task = new TimerTask(){
				public void run(){
					// An uncaught exception would end the shared Timer thread and stop checks for
					// every map, so exceptions are swallowed.
					try {
						timeoutMap.runExpirationCheck();
					} catch(Exception e){
						
					}
				}
			}; 
			// The first check runs one period after registration, then repeats at that period.
			mapTaskTimer.scheduleAtFixedRate(task, timeoutMap.expirationCheckFrequency, timeoutMap.expirationCheckFrequency);
			timerTaskMap.put(timeoutMap, task);				
		}
		
		private synchronized boolean isMapRegistered(TimeoutHashMap map) {
			return timerTaskMap.containsKey(map);
		}
	}
	
	public String toString() {
        Iterator<Entry<K,TimeoutMapEntry<V>>> i = map.entrySet().iterator();
        
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        
        while (i.hasNext()) {
            Entry<K,TimeoutMapEntry<V>> e = i.next();
            K key = e.getKey();
            TimeoutMapEntry<V> value = e.getValue();
            
            // Self-references print as a placeholder to avoid infinite recursion.
            sb.append(key   == this ? "(this Map)" : key);
            sb.append('=');
            sb.append(value.getValue() == this ? "(this Map)" : value.getValue());
            
            if (!i.hasNext())
                return sb.append('}').toString();
            
            sb.append(", ");
        }
        return sb.append('}').toString();
    }
}
