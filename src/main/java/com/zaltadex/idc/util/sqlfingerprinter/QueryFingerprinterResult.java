/*
 * Carries the outcome of fingerprinting one statement: the normalized query text and the list of
 * errors collected, both set through setters after construction.
 */
package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;

/**
 * Result class for QueryFingerprinter
 */
public class QueryFingerprinterResult {
    private String normalizedQuery;
    private List<QueryFingerprinterError> errorList;

    public String getNormalizedQuery() {
        return normalizedQuery;
    }

    public void setNormalizedQuery(String normalizedQuery) {
        this.normalizedQuery = normalizedQuery;
    }

    public void setErrorList(List<QueryFingerprinterError> errorList) {
        this.errorList = errorList;
    }

    public List<QueryFingerprinterError> getErrorList() {
        return errorList;
    }

    /**
     * Requires setErrorList to have been called first, since errorList starts out null; an empty
     * list counts as no errors.
     */
    public boolean hasErrors(){
        return !errorList.isEmpty();
    }
}
