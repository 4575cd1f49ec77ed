package com.zaltadex.idc.database.domain;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.beanutils.BeanUtils;

/**
 * One thread's wait details within an SQLWaitEvent, held in that event's thread list.
 */
public class SQLWaitEventThread implements Serializable, Cloneable {
    
    private static final long serialVersionUID = -6120248715389961867L;

    private String sessionID;
    private String waitEvent;
    private Long waitEventID;
    /**
     * Short wrapper, so null means no value and can be told apart from 0.
     */
    private Short contextID;
    private Short blocked;
    private Long waitTime;
    private String waitResource;
    private Timestamp timestamp;
    
    /**
     * @return the sessionID
     */
    public String getSessionID() {
        return sessionID;
    }
    
    /**
     * @param sessionID the sessionID to set
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
    
    /**
     * @return the waitEvent
     */
    public String getWaitEvent() {
        return waitEvent;
    }
    
    /**
     * @param waitEvent the waitEvent to set
     */
    public void setWaitEvent(String waitEvent) {
        this.waitEvent = waitEvent;
    }
    
    /**
     * @return the waitEvent ID
     */
    public Long getWaitEventID() {
        return waitEventID;
    }
    
    /**
     * @param waitEventID the waitEvent ID to set
     */
    public void setWaitEventID(Long waitEventID) {
        this.waitEventID = waitEventID;
    }
    
    
    /**
     * @return the waitTime
     */
    public Long getWaitTime() {
        return waitTime;
    }
    
    /**
     * @param waitTime the waitTime to set
     */
    public void setWaitTime(Long waitTime) {
        this.waitTime = waitTime;
    }
    
    /**
     * @return the waitResource
     */
    public String getWaitResource() {
        return waitResource;
    }
    
    /**
     * @param waitResource the waitResource to set
     */
    public void setWaitResource(String waitResource) {
        this.waitResource = waitResource;
    }
    
    /**
     * @return the blocked flag
     */
    public Short getBlocked() {
        return blocked;
    }
    
    /**
     * @param blocked the blocked flag to set
     */
    public void setBlocked(Short blocked) {
        this.blocked = blocked;
    }
    
    public Short getContextID() {
        return contextID;
    }
    
    public void setContextID(Short contextID) {
        this.contextID = contextID;
    }

    /**
     * @return the timestamp
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }
    
    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer rawData = new StringBuffer("SQLWaitEventThread").append('=');
        
        try {
            // Built from the public getters through BeanUtils.describe. Unlike SQLWaitEvent,
            // control characters are not replaced here. Any failure is rethrown as a
            // RuntimeException.
            rawData.append(BeanUtils.describe(this));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return rawData.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; the Timestamp object is shared with the original, so changing it through
        // one copy changes both.
        return super.clone();
    }

}
