package com.zaltadex.ignite.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

// LinkedHashMap is a HashTable and LinkedList implementation of the Map interface, with predictable iteration order
public class LRUCacheMap<K,V> extends LinkedHashMap<K, V> 
{
	private static final long serialVersionUID = -2113304196913631949L;
	private int maxCapacity;

	public LRUCacheMap(int maxCapacity) {
		super(16, 0.75f, true);
		// A capacity below 1 would evict every entry on insert, so it is rejected.
		if (maxCapacity < 1)
		{
			throw new IllegalArgumentException("maxCapacity parameter must be greater than 0.");
		}
		this.maxCapacity = maxCapacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
	{
		return size() > maxCapacity;
	}
}
