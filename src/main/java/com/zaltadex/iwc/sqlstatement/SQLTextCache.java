/*
 * Keeps SQLText objects in memory under a key built from hash and database id, and drops entries
 * that have not been read for a while. Every operation except setMaximumCacheSize is synchronized
 * on the cache instance, so a read that refreshes an entry's access time cannot interleave with a
 * purge. Adding an entry to an oversized map first runs a quick purge; a full purge happens only
 * when a caller invokes purgeCache(false).
 */
package com.zaltadex.iwc.sqlstatement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLTextCache {

	private final static Logger LOGGER = LoggerFactory.getLogger(SQLTextCache.class);

	private static final String DELIM_CHAR = "~";
	private static final long DEFAULT_HOUR_IN_MILLS = 60*60*1000;
	private static long PURGE_CUTOFF = 12 * DEFAULT_HOUR_IN_MILLS;
	private static long QUICK_PURGE_CUTOFF = 2 * DEFAULT_HOUR_IN_MILLS;
	private static int DEFAULT_MAX_CACHE_SIZE = 500;
	
	private Map<String,CachedSQLText> textCacheMap = new ConcurrentHashMap<String,CachedSQLText>();
	private int maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
	
	
	/**
	 * Values below 100 are not kept but reset to 500.
	 */
	public void setMaximumCacheSize(int maxCacheSize){
		if (maxCacheSize >= 100){
			this.maxCacheSize = maxCacheSize;
		} else {
			LOGGER.warn("Invalid Maximum Cache Size [{}]. Size must be at least 100. Setting to default of [{}].", 
					maxCacheSize, DEFAULT_MAX_CACHE_SIZE);
			this.maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
		}
	}
	
	synchronized void addSQLText(SQLText text){
		// The check runs before the insert, so with the default of 500 the quick purge first runs
		// when the 502nd entry is added; if no entry is older than two hours nothing is removed
		// and the entry is still added.
		if (textCacheMap.size() > maxCacheSize) {
            purgeCache(true);
		}
		String key = calculateKey(text.getDatabaseId(), text.getHash());
		textCacheMap.put(key, new CachedSQLText(text) );
	}

	public synchronized SQLText getSQLText(Integer databaseId, String hash){
		String key = calculateKey(databaseId, hash);
		CachedSQLText text = textCacheMap.get(key);
		// Reading through CachedSQLText.getSQLText refreshes the entry's access time, which keeps
		// it from being purged.
		return (text != null ? text.getSQLText() : null);
	}
	
	public synchronized void invalidateRecord(Integer databaseId, String hash){
		String key = calculateKey(databaseId, hash);
		textCacheMap.remove(key);
	}
	
	public synchronized void clearCache(){
		textCacheMap.clear();
	}
	
	public synchronized void purgeCache(boolean quick){
		long cutoff = PURGE_CUTOFF;
		try {
        	int removed = 0;
        	int removalLimit = 0;
			if (quick){
				cutoff = QUICK_PURGE_CUTOFF;
				// The loop stops once removed exceeds 25, so a quick purge drops at most 26
				// entries per call.
				removalLimit = 100 / 4;
			}
			long expiryTime = System.currentTimeMillis() - cutoff;
            for(Iterator<CachedSQLText> iter = textCacheMap.values().iterator(); iter.hasNext();) {
            	CachedSQLText val = iter.next();
                if(val.getLastAccessedTime() < expiryTime) {
                    iter.remove();
                    removed++;
                }
                if (removalLimit > 0 && removed > removalLimit){
                	break;
                }
            }			
		}catch(Exception e){
			// Failures are logged and swallowed, so a purge triggered from addSQLText does not
			// stop the add.
			LOGGER.warn("Error purging SQL text cache", e);
		}
	}

	private String calculateKey(Integer databaseId, String hash){
		// For example, hash "abc" and id 7 give "abc~7"; a null id gives "abc~null".
		return hash + DELIM_CHAR + databaseId;
	}
	
	/**
	 * Pairs a cached SQLText with the time it was stored or last read; getLastAccessedTime does
	 * not move that time.
	 */
	private class CachedSQLText {
		private SQLText sqlText;
		private long lastAccessTime;

		CachedSQLText(SQLText sqlText){
			this.sqlText = sqlText;
			lastAccessTime = System.currentTimeMillis();
		}
		
		long getLastAccessedTime(){
			return lastAccessTime;
		}
		
		SQLText getSQLText(){
			lastAccessTime = System.currentTimeMillis();
			return sqlText;
		}
	}
}
