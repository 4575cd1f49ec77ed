/*
 * Identifies a metric by name and branch, with the branch defaulting to IGNITE. The combined text
 * name|branch is built on first use and cached. Its cached 64-bit hash decides equality, while
 * ordering compares names only.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.Serializable;

public class MetricName implements Serializable, Comparable<MetricName> {

    private static final long serialVersionUID = 7348612438604506866L;

    private static final String DEFAULT_BRANCH_NAME = "IGNITE";

    private String name;
    /**
     * setBranch ignores null, so the branch is never null.
     */
    private String branch = DEFAULT_BRANCH_NAME;
    private String fullName;
    private Long hash;

    public MetricName(String name) {
        this.name = name;
    }

    public MetricName(String name, String branch) {
        this(name);
        setBranch(branch);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        if (branch != null) {
            this.branch = branch;
        }
    }

    /**
     * Hash of the full name; for example, name cpu with the default branch hashes "cpu|IGNITE". It
     * is computed once and reused afterwards.
     */
    public Long getHash() {
        if (hash == null) {
            hash = StringUtils.hashCode64(getFullName());
        }
        return hash;
    }

    private String getFullName() {
        if (fullName == null) {
            fullName = new StringBuilder().append(name).append('|').append(branch).toString();
        }
        return fullName;
    }

    @Override
    public String toString() {
        return getFullName();
    }

    @Override
    public int compareTo(MetricName otherName) {
        // Null names sort as the empty string. The branch is ignored, so the same name on two
        // branches compares as 0.
        String name1 = getName() == null ? "" : getName();
        String name2 = otherName.getName() == null ? "" : otherName.getName();
        return name1.compareTo(name2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MetricName)) {
            return false;
        }
        // Two names are equal when the 64-bit hashes of their full names are equal.
        return ((MetricName) obj).getHash().equals(this.getHash());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getFullName() == null) ? 0 : getFullName().hashCode());
        return result;
    }

}
