/*
 * Mutable metadata for wait-time data: a wait type name, an id, a rank and a weight. Each setter
 * returns this so calls can be chained, and unset fields stay null, 0.0 or 0. There is no equals
 * override, so instances compare by identity.
 */
package com.zaltadex.iwc.data.services.metadata;

public class WaitTimeMetadata implements Metadata {

    private static final long serialVersionUID = 8093071290893896106L;

    private String waitTypeName;
    private String id;
    /**
     * Stored as a double, unlike weight, which is a long.
     */
    private double rank;
    private long weight;

    public String getWaitTypeName() {
        return waitTypeName;
    }

    public WaitTimeMetadata setWaitTypeName(final String waitTypeName) {
        this.waitTypeName = waitTypeName;
        return this;
    }

    public String getId() {
        return id;
    }

    public WaitTimeMetadata setId(final String id) {
        this.id = id;
        return this;
    }

    public double getRank() {
        return rank;
    }

    public WaitTimeMetadata setRank(final double rank) {
        this.rank = rank;
        return this;
    }

    public long getWeight() {
        return weight;
    }

    public WaitTimeMetadata setWeight(final long weight) {
        this.weight = weight;
        return this;
    }
}
