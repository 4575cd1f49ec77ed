/*
 * Holds a metric's disabled state as a numeric flag with a reason text, plus a separate isNull
 * marker; equality and hashing use all three fields.
 */
package com.zaltadex.iwc.metrics.domain;

import java.io.Serializable;
import java.util.Objects;

public class MetricDisabled implements Serializable {
	private static final long serialVersionUID = 6167197669872899644L;

	private short flag;
	
	private String reason;
    private boolean isNull;
	
	/**
	 * Leaves flag at 0 and reason null, so isDisabledByUser reports true for such an object.
	 */
	public MetricDisabled(boolean isNull){
        this.isNull = isNull;
    }
	
	public MetricDisabled(short flag, String reason) {
		this.flag = flag;
		this.reason = reason;
	}

	public short getFlag() {
		return flag;
	}

	public void setFlag(short flag) {
		this.flag = flag;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	
	/**
	 * Only a flag of exactly 0 counts as disabled by the user.
	 */
	public boolean isDisabledByUser() {
		return (flag == 0) ? true : false;
	}
	
	public boolean isNull(){
	    return this.isNull;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricDisabled that = (MetricDisabled) o;
        return flag == that.flag &&
                isNull == that.isNull &&
                Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(flag, reason, isNull);
    }
}
