/*
 * A single search hit carrying an id, a display name and a wait time. Equality and hashing use
 * only id and name and ignore the wait time. The natural ordering puts higher wait times first.
 * Among equal wait times, entries whose name differs from their id come before entries whose name
 * equals their id.
 */
package com.zaltadex.iwc.search;

public class SearchResult implements Comparable {

    private String id;
    private String name;
    /**
     * The -1.0 initializer is always replaced, because the only constructor assigns waitTime.
     */
    private double waitTime = -1.0D;

    public SearchResult(String id, String name, double waitTime) {
        this.id = id;
        this.name = name;
        this.waitTime = waitTime;
    }

    public String getId() {
        return this.id;
    }
    
    public String getName() {
        return this.name;
    }

    public double getWaitTime() {
        return this.waitTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof SearchResult) {
            SearchResult sr = (SearchResult) o;
            // Both id and name must be non-null, or this equals call throws NullPointerException.
            return (this.id.equals(sr.id) && this.name.equals(sr.name));
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation of id and name, so objects that are equal under equals always
        // produce equal hashes.
        return (this.id + this.name).hashCode();
    }

    @Override
    public int compareTo(final Object others) {
        // Any argument that is not a SearchResult causes a ClassCastException here.
        SearchResult sr = (SearchResult) others;
        if (this.getWaitTime() == sr.getWaitTime()) {
            // A result counts as named when its name differs from its id. An unnamed result shows
            // only its id.
            boolean isName = !this.name.equals(this.id);
            boolean isSrName = !sr.name.equals(sr.id);
            if ((isName) && (isSrName)) {
                return this.name.compareToIgnoreCase(sr.name);
            }
            else if (isName) {
                return -1;
            }
            else if (isSrName) {
                return 1;
            }
            else {
                // Both results are unnamed, so they fall back to case-sensitive id order.
                return this.id.compareTo(sr.id);
            }
        }
        else {
            // The arguments are reversed to sort in descending order: with wait times 5.0 and 2.0,
            // compare(2.0, 5.0) is negative, so the 5.0 entry comes first.
            return Double.compare(sr.waitTime, this.waitTime);
        }
    }

}
