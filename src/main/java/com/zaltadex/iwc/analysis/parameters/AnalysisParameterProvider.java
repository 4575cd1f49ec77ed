/*
 * Supplies analysis tuning values: score multipliers for wait events and named analysis
 * properties, with user-defined values taking precedence over defaults. The default setters should
 * run first, since getAnalysisProperty reads actualAnalysisProperties, which
 * setDefaultAnalysisProperties creates. User-defined values can be swapped at runtime under a
 * shared lock while readers use them.
 */
package com.zaltadex.iwc.analysis.parameters;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisParameterProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisParameterProvider.class);

    /**
     * Guards the user-defined wait map and list and actualAnalysisProperties, which setters
     * replace while readers may be running; the default fields are read outside it.
     */
    private Lock lock;
    
    private Map<String,WaitEventParameters> defaultWaitParameterMap;
    private Map<String,WaitEventParameters> userDefinedWaitParameterMap;

    private List<WaitEventParameters> defaultWildcardWaitParameterList;
    private List<WaitEventParameters> userDefinedWildcardWaitParameterList;
    private Properties defaultAnalysisProperties;
    /**
     * Its defaults chain to defaultAnalysisProperties, so getProperty falls back to a default
     * value when a key has no override.
     */
    private Properties actualAnalysisProperties;

    public AnalysisParameterProvider() {
        lock  = new ReentrantLock();
    }


    public void setDefaultAnalysisProperties(Properties properties) {
        this.defaultAnalysisProperties = properties;
        // Wrapping rather than copying means lookups fall through to the defaults object; until
        // overrides are set this holds no entries of its own.
        this.actualAnalysisProperties = new Properties(properties);
    }

    public void setUserDefinedAnalysisProperites(Properties properties) {
        lock.lock();
        try {
            // Rebuilt from the defaults on each call, so a new set of overrides replaces all
            // earlier ones rather than merging with them.
            actualAnalysisProperties= new Properties(defaultAnalysisProperties);
            actualAnalysisProperties.putAll(properties);
            LOGGER.info("Analysis property overrides: {}", properties);
        } finally {
            lock.unlock();
        }
    }

    public void setDefaultWaitParameters(Map<String, WaitEventParameters> defaultWaitParameterMap,
                                         List<WaitEventParameters> defaultWildcardWaitParameterList) {
        this.defaultWaitParameterMap = defaultWaitParameterMap;
        this.defaultWildcardWaitParameterList = defaultWildcardWaitParameterList;
    }

    public void setUserDefinedWaitParameters(Map<String, WaitEventParameters> userDefinedWaitParameterMap,
                                             List<WaitEventParameters> userDefinedWildcardWaitParamterList) {
        lock.lock();
        try {
            // Empty collections are stored as null, so the finder methods return null immediately
            // and the lookup moves on to the next source.
            if (userDefinedWaitParameterMap!=null && !userDefinedWaitParameterMap.isEmpty()) {
                this.userDefinedWaitParameterMap = userDefinedWaitParameterMap;
            } else {
                this.userDefinedWaitParameterMap = null;
            }
            if (userDefinedWildcardWaitParamterList!=null && !userDefinedWildcardWaitParamterList.isEmpty()) {
                this.userDefinedWildcardWaitParameterList = userDefinedWildcardWaitParamterList;
            } else {
                this.userDefinedWildcardWaitParameterList = null;
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Lookup order is user explicit, user wildcard, default explicit, default wildcard, and the
     * first hit wins. The factor is a percentage, so 150 yields 1.5. An empty name or no match
     * yields the neutral 1.
     */
    public float getWaitEventMultiplier(String waitEvent) {
        if (StringUtils.isEmpty(waitEvent)) {
            return 1f;
        }
        // Upper-cased so the wildcard prefix test compares against the upper-cased names
        // WaitEventParameters stores.
        waitEvent = waitEvent.toUpperCase();
        

        WaitEventParameters  waitEventParameters = null;
        lock.lock();
        try {
            //user defined override the default
            waitEventParameters = findParametersExplicit(waitEvent, userDefinedWaitParameterMap);
            if (waitEventParameters== null) {
                waitEventParameters = findParameterFromWildcard(waitEvent, userDefinedWildcardWaitParameterList);
            }
        } finally {
            lock.unlock();
        }

        // The defaults are read without the lock because only the user-defined fields are replaced
        // under it.
        if (waitEventParameters==null){
            waitEventParameters = findParametersExplicit(waitEvent, defaultWaitParameterMap);
            if (waitEventParameters== null) {
                waitEventParameters = findParameterFromWildcard(waitEvent, defaultWildcardWaitParameterList);
            }
        }
        if (waitEventParameters!=null) {
            return waitEventParameters.getFactor() / 100f;
        }
        return 1f;
    }

    private WaitEventParameters findParametersExplicit(String waitEvent, Map<String, WaitEventParameters> waitEventParametersMap){
        if (waitEventParametersMap==null) {
            return null;
        }
        return waitEventParametersMap.get(waitEvent);
    }
    
    private WaitEventParameters findParameterFromWildcard(String waitEvent,  List<WaitEventParameters> wildCardList) {
        if (wildCardList==null) {
            return null;
        }
        for (int i=0; i<wildCardList.size(); i++) {
            WaitEventParameters waitEventParameters = wildCardList.get(i);
            // Wildcard entries match by prefix, and list order decides ties: if "DB FILE" comes
            // before "DB FILE SEQ", it wins for "DB FILE SEQUENTIAL READ".
            if (waitEvent.startsWith(waitEventParameters.getName())) {
                return waitEventParameters;
            }
        }
        return null;
    }
    
    /**
     * Throws IllegalArgumentException when the key is missing (via getAnalysisProperty) or when
     * StringUtils.isNumber rejects the value.
     */
    public double getNumericAnalysisProperty(String key) {
        String value = getAnalysisProperty(key);
        if (!StringUtils.isNumber(value)) {
            throw new IllegalArgumentException("Analysis Property ["+key+"] is not numeric [value="+value+"]");
        }
        return Double.parseDouble(value);
    }

    /**
     * Gets an Analysis property keyed by the given <code>key</code>. User defined properties, if
     * provided, supercede default analysis properties.
     * 
     * @param key The key to use
     * @return The String representation of the property value.
     */
    public String getAnalysisProperty(String key) {
        String raw = null;
        lock.lock();
        try {
            raw = actualAnalysisProperties.getProperty(key);
            // A missing key throws instead of returning null, so callers need no null check; the
            // finally block still releases the lock.
            if (raw == null) {
                throw new IllegalArgumentException("Analysis Property [" + key + "] does not exist");
            }
        
        } finally {
            lock.unlock();
        }
        return raw;
    }

}
