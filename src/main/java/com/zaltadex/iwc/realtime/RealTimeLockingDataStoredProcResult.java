/*
 * Gathers result rows, each a list of name-value pairs, in the order they are added. It also
 * carries a flag telling callers whether unknown object names were met.
 */
package com.zaltadex.iwc.realtime;

import java.util.ArrayList;
import java.util.List;

public final class RealTimeLockingDataStoredProcResult {
    private boolean unknownObjectNames = false;
    private final List<List<RealTimeNameValuePair>> results = new ArrayList<>();
    
    public RealTimeLockingDataStoredProcResult() {
        unknownObjectNames = false;
    }
    
    /**
     * Returns what ArrayList.add returns for the appended row list.
     */
    public boolean add(List<RealTimeNameValuePair> nameValuePairs) {
        return results.add(nameValuePairs);
    }

    /**
     * The list itself is returned, so callers see later additions and can change its contents.
     */
    public List<List<RealTimeNameValuePair>> getResults() {
        return results;
    }

    /**
     * Set the flag indicating whether unknown object names were encountered.
     */
    public void setUnknownObjectNames(boolean unknownObjectNames) {
        this.unknownObjectNames = unknownObjectNames;
    }
    
    public boolean hasUnknownObjectNames() {
        return unknownObjectNames;
    }
}
