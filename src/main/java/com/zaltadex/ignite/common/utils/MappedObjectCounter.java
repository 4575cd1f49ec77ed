package com.zaltadex.ignite.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Use this class if you need to count anything mapped to a key value
 * Example:
 * 	Age = 20 occurred 5
 * 	Age = 21 occurred 3
 * 	Age = 22 occurred 6
 * 
 */
public class MappedObjectCounter<K> implements Serializable
{
	private static final long serialVersionUID = 15958486142876069L;

	public enum SortOrder  {  
      ASCENDING, DESCENDING
  }  
  
  /**
   * One counter is kept per key; the values are mutable ObjectCount holders.
   */
  private Map<K, ObjectCount<K>> keyValueMap = new ConcurrentHashMap<>();
  private boolean removeOnZero = false; // if true, then the object will be removed from the set when zero
  
  public MappedObjectCounter() 
  { 
  }      
  
  /**
   * When the flag is true, keys whose count falls below 1 are dropped from the map.
   */
  public MappedObjectCounter(boolean removeNoneOnZero) 
  { 
  	this.removeOnZero = removeNoneOnZero;
  }   
    
  /**
   * Adds count to the given object, increments the existing count by the provided count
   * uses a thread-safe atomic long, so this method can safely be used across threads
   * if removeOnZero is set, the object is removed once its count drops below 1
   * @param object
   * @param count count to be added to the existing count
   * @return the new total object count
   */
  public long add(K object, long count)
  {
  	// The get, increment and put/remove run as one atomic step per key inside compute.
  	final long[] result = new long[1];
  	keyValueMap.compute(object, (key, existing) -> {
  		ObjectCount<K> objectCount = existing;
  		if (objectCount == null)
  		{
  			// count has to be larger than 0
  			if (removeOnZero && count < 1)
  			{
  				return null;
  			}
  			objectCount = new ObjectCount<>(key);
  		}
  		result[0] = objectCount.incrementCount(count);
  		if (removeOnZero && result[0] < 1)
  		{
  			return null;
  		}
  		return objectCount;
  	});
  	// A removed entry still reports its final count, which may be zero or negative.
  	return result[0];
  }

  public long increment(K object)
  {
  	return this.add(object, 1);
  }
  
  public long decrement(K object)
  {
  	return this.add(object, -1);
  }

  public void clear()
  {
  	this.keyValueMap.clear();
  }

  public boolean isEmpty()
  {
     return keyValueMap.isEmpty();
  }
  
  public long getObjectCount(K object)
  {
  	ObjectCount<K> objectCount = null;
  	if (object != null)
  	{
     	objectCount = keyValueMap.get(object);
  	}
     return objectCount == null ? 0 : objectCount.getCount();
  }
  
  public int keySize()
  {
     return keyValueMap.size();
  }
  
  /**
   * Counts are read while sorting, so concurrent updates can leave the order inconsistent. Any
   * sort order that is not handled returns the keys in map order.
   */
  public List<K> getObjectList(SortOrder sortOrder)
  {
     List<ObjectCount<K>> objectCountList = new ArrayList<>(keyValueMap.values());
     switch (sortOrder)
     {
        case ASCENDING:
           Collections.sort(objectCountList);
           break;
        case DESCENDING:
           Collections.sort(objectCountList, Collections.reverseOrder());
           break;
        default:
           break;
     }
     List<K> objectList = new ArrayList<>();
     for (ObjectCount<K> objectCount : objectCountList)
     {
        objectList.add(objectCount.getObject());
     }
     return objectList;
  }

  /**
   * Pairs a key with an atomic counter; it compares by count only, so equal counts compare as 0
   * regardless of the key.
   */
  class ObjectCount<KK> implements Serializable, Comparable<ObjectCount<KK>>
  {
     private static final long serialVersionUID = -7085832867590866649L;
     
     private KK object;
     private AtomicLong counter;
     
     ObjectCount(KK object) 
     {
        this.object = object;
        this.counter = new AtomicLong();
     }
     
     // thread safe increment
     long incrementCount(long count)
     {
        this.counter.addAndGet(count);
        return counter.longValue();
     }
     
     long getCount()
     {
        return counter.longValue();
     }
     
     KK getObject()
     {
        return this.object;
     }
     
     @Override
     public int compareTo(ObjectCount<KK> objectCount) 
     {
        return getCount() < objectCount.getCount() ? -1 : (getCount() == objectCount.getCount() ? 0 : 1);
       
     }

     @Override
     public String toString()
     {
        return "object="+object+", count="+getCount();
     }
  }
}
