/*
 * A fixed-capacity cache that evicts the least recently accessed entry and can also drop entries
 * older than a time to live. Each value is wrapped in a Holder that records when it was last
 * written, and getHolder is the read path that removes an entry once that time plus the age limit
 * has passed. Every access to the underlying map and every Holder update happens while holding one
 * ReentrantLock. getHolder may call remove while already holding that lock, which a reentrant lock
 * permits. Reads move an entry to the most recent position but do not refresh its timestamp; only
 * put does.
 */
package com.zaltadex.ignite.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LRUCache<K, V>
{
   private final LinkedHashMap<K, Holder<V>> map;
   private final int maxCapacity;
   private final ReentrantLock lock = new ReentrantLock();
   private final long age;
   
   public LRUCache(int maxCapacity) 
   {
      this(maxCapacity, 0);
   }

   public LRUCache(int maxCapacity, int secondsToLive) 
   {
      this.maxCapacity = maxCapacity;
      // The third argument, true, orders entries by access, so map.get in getHolder moves a key to
      // the end and the eldest entry is the least recently used one.
      this.map = new LinkedHashMap<K, Holder<V>>(this.maxCapacity, 0.75f, true) 
      {
         private static final long serialVersionUID = 1L;

         @Override
         protected boolean removeEldestEntry(Map.Entry<K, Holder<V>> eldest) 
         {
            // Checked after each insertion: with maxCapacity 2, putting a third key makes size 3,
            // so the eldest entry is dropped.
            return size() > LRUCache.this.maxCapacity;
         }         
      };
      // Zero or a negative value disables expiry; age then becomes Long.MAX_VALUE, which getHolder
      // checks so it can skip the time comparison.
      if (secondsToLive > 0)
      {
         // The 1000L literal makes the multiplication long, so for example 30 seconds becomes
         // 30000 ms with no int overflow.
         this.age = secondsToLive * 1000L;
      }
      else
      {
         this.age = Long.MAX_VALUE;
      }
   }
   
   public V get(K key)
   {
      if (key != null)
      {
         Holder<V> holder = this.getHolder(key);
         if (holder != null)
         {
            return holder.val();
         }
      }
      return null;
   }
   
   public Map<K, V> getAll()
   {
      Map<K, V> all = new LinkedHashMap<K, V>();
      this.lock.lock();
      try
      {                  
         // Keys are copied first because getHolder may remove expired keys and, in access order,
         // reorders the map; iterating keySet directly while that happens would throw
         // ConcurrentModificationException.
         List<K> keys = new ArrayList<K>();
         Set<K> keySet = this.map.keySet();
         if (keySet != null && !keySet.isEmpty())
         {
            keys.addAll(this.map.keySet());
            // drops expired entries before copying
            for (K key : keys)
            {
               this.getHolder(key);
            }
            Set<Entry<K, Holder<V>>> entries = this.map.entrySet();
            if (entries != null && !entries.isEmpty())
            {
               // Iterating entrySet does not count as an access, so the copy keeps least to most
               // recently used order.
               for (Entry<K, Holder<V>> entry : entries)
               {
                  if (entry.getValue() != null)
                  {
                     all.put(entry.getKey(), entry.getValue().val());
                  }
               }
            }
         }
      }
      finally
      {
         this.lock.unlock();
      }      
      return all;
   }
   
   public void put(K key, V value)
   {
      if (key != null)
      {
         // An expired entry comes back as null here and has already been removed, so a new Holder
         // is created with a fresh timestamp.
         Holder<V> holder = this.getHolder(key);
         if (holder == null)
         {
            this.putHolder(key, new Holder<>(System.currentTimeMillis(), value));      
         }
         else
         {
            // A live entry keeps its Holder, and resetting the timestamp restarts its time to
            // live.
            this.updateHolder(holder, value);
         }
      }
   }
   
   public V remove(K key)
   {
      if (key != null)
      {
         this.lock.lock();
         try
         {
            Holder<V> holder = this.map.remove(key);
            if (holder != null)
            {
               return holder.val();
            }
         }
         finally
         {
            this.lock.unlock();
         }
      }
      return null;
   }
   
   public void clear()
   {
      this.lock.lock();
      try
      {
         this.map.clear();
      }
      finally
      {
         this.lock.unlock();
      }            
   }
   
   public int usedEntries()
   {
      this.lock.lock();
      try
      {
         return this.map.size();
      }
      finally 
      {
         this.lock.unlock();
      }      
   }
   
   private Holder<V> getHolder(K key)
   {
      this.lock.lock();
      try
      {
         Holder<V> holder = this.map.get(key);
         if (holder != null && this.age != Long.MAX_VALUE)
         {
            // Example: with age 30000 and timestamp 1000, the entry survives until the clock
            // passes 31000.
            if (holder.timestamp() + this.age < System.currentTimeMillis())
            {
               this.remove(key);
               holder = null;
            }
         }
         return holder;
      }
      finally 
      {
         this.lock.unlock();
      }         
   }
   
   private Holder<V> putHolder(K key, Holder<V> holder)
   {
      this.lock.lock();
      try
      {
         return this.map.put(key, holder);
      }
      finally 
      {
         this.lock.unlock();
      }         
   }
   
   private void updateHolder(Holder<V> holder, V value)
   {
      this.lock.lock();
      try
      {
         holder.setTimestamp(System.currentTimeMillis());
         holder.setVal(value);
      }
      finally 
      {
         this.lock.unlock();
      }      
   }
   
   static class Holder<V>
   {
      private long timestamp;
      
      private V val;

      Holder(long timestamp, V val)
      {
         this.timestamp = timestamp;
         this.val = val;
      }
      
      long timestamp()
      {
         return this.timestamp;
      }
      
      void setTimestamp(long timestamp)
      {
         this.timestamp = timestamp;
      }
      
      V val()
      {
         return this.val;
      }
      
      void setVal(V val)
      {
         this.val = val;
      }
   }
}
