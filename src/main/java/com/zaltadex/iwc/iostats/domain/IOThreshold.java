/*
 * Holds the read and write latency limits, each a warning and a critical value, for one threshold
 * scope, together with its ids, the scope it takes values from and an exclusion flag. getThreshold
 * turns one read or write pair into a LatencyThreshold band. Warning runs from the warning value
 * up to the critical value, and critical is open-ended above its value. copy gives an independent
 * object whose limits callers can fill in without touching the source. hasReadThresholds and
 * hasWriteThresholds count a pair only when both of its values are present.
 */
package com.zaltadex.iwc.iostats.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

public class IOThreshold {

    private Integer dbId;
    private Long id;
    private IOThresholdType thresholdType;

    private Integer readWarning;
    private Integer readCritical;
    private Integer writeWarning;
    private Integer writeCritical;
    
    /**
     * The scope this threshold defers to for its values; it is written only through
     * setInheritFrom, which copy also uses.
     */
    private IOThresholdType takeFrom;
    
    /**
     * Starts as FALSE and setExclude maps null to FALSE, so this field is never null and
     * getExclude can be unboxed directly.
     */
    private Boolean exclude = Boolean.FALSE;
    
    /**
     * Copies each field; the Integer, Long, Boolean and enum values are immutable, so later setter
     * calls on the copy leave this object unchanged.
     */
    public IOThreshold copy() {
        IOThreshold copy = new IOThreshold();
        copy.setDbId(this.dbId);
        copy.setExclude(this.exclude);
        copy.setId(this.id);
        copy.setReadWarning(this.readWarning);
        copy.setReadCritical(this.readCritical);
        copy.setWriteWarning(this.writeWarning);
        copy.setWriteCritical(this.writeCritical);
        copy.setThresholdType(this.thresholdType);
        copy.setInheritFrom(this.takeFrom);
        return copy;
    }
    
    public void setDbId(Integer dbId) {
        this.dbId = dbId;
    }
    
    public Integer getDbId() {
        return dbId;
    }

    /**
     * Only READ or WRITE with WARNING or CRITICAL is accepted; any other value, null included,
     * throws IllegalArgumentException before any limit is read.
     */
    public LatencyThreshold getThreshold(IOProcess ioProcess, AlarmLevel alarmLevel) {
        if (ioProcess != IOProcess.READ && ioProcess != IOProcess.WRITE) {
            throw new IllegalArgumentException("Unsupported IOProcess [" + ioProcess + "]");
        }
        if (alarmLevel != AlarmLevel.CRITICAL && alarmLevel != AlarmLevel.WARNING) {
            throw new IllegalArgumentException("Unsupported AlarmLevel [" + alarmLevel + "]");
        }

        Integer lowerValue = null;
        Integer upperValue = null;

        if (ioProcess == IOProcess.READ) {
            // A critical band has no upper bound, so upperValue stays null.
            if (alarmLevel == AlarmLevel.CRITICAL) {
                lowerValue = this.readCritical;
            }
            else if (alarmLevel == AlarmLevel.WARNING) {
                lowerValue = this.readWarning;
                upperValue = this.readCritical;
            }
        }
        else if (ioProcess == IOProcess.WRITE) {
            if (alarmLevel == AlarmLevel.CRITICAL) {
                lowerValue = this.writeCritical;
            }
            else if (alarmLevel == AlarmLevel.WARNING) {
                lowerValue = this.writeWarning;
                upperValue = this.writeCritical;
            }
        }

        // Returns null when the chosen lower limit is unset. A warning whose critical value is
        // unset still gets a band, with a null upper value.
        if (lowerValue != null) {
            return new LatencyThreshold(ioProcess, alarmLevel, lowerValue.longValue(), upperValue != null ? upperValue.longValue() : null);
        }

        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public Long getId() {
        return id;
    }

    public IOThresholdType getThresholdType() {
        return thresholdType;
    }

    public void setThresholdType(IOThresholdType thresholdType) {
        this.thresholdType = thresholdType;
    }

    public Integer getReadWarning() {
        return readWarning;
    }

    public void setReadWarning(Integer readWarning) {
        this.readWarning = readWarning;
    }

    public Integer getReadCritical() {
        return readCritical;
    }

    public void setReadCritical(Integer readCritical) {
        this.readCritical = readCritical;
    }

    public Integer getWriteWarning() {
        return writeWarning;
    }

    public void setWriteWarning(Integer writeWarning) {
        this.writeWarning = writeWarning;
    }

    public Integer getWriteCritical() {
        return writeCritical;
    }

    public void setWriteCritical(Integer writeCritical) {
        this.writeCritical = writeCritical;
    }
    
    public IOThresholdType getTakeFrom() {
        return takeFrom;
    }

    /**
     * This is the setter for takeFrom, despite the different name.
     */
    public void setInheritFrom(IOThresholdType takeFrom) {
        this.takeFrom = takeFrom;
    }
    
    public Boolean getExclude() {
        return exclude;
    }

    public void setExclude(Boolean exclude) {
        // Null is stored as FALSE so that the field never holds null.
        if (exclude == null) {
            this.exclude = Boolean.FALSE;
        } else {
            this.exclude = exclude;
        }
    }
    
    public boolean isGlobal() {
        return this.thresholdType == IOThresholdType.GLOBAL;
    }
    
    public boolean isInstance() {
        return this.thresholdType == IOThresholdType.INSTANCE;
    }
    
    public boolean isDrive() {
        return this.thresholdType == IOThresholdType.DRIVE;
    }
    
    public boolean isFile() {
        return this.thresholdType == IOThresholdType.FILE;
    }
    
    public boolean hasReadThresholds() {
        // A pair with only one value set counts as absent, the same test that isReadOverridden
        // applies in the node class.
        return this.readWarning != null && this.readCritical != null;
    }
    
    public boolean hasWriteThresholds() {
        return this.writeWarning != null && this.writeCritical != null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
          .append(" [dbId=")
          .append(this.dbId)
          .append(", id=")
          .append(this.id)
          .append(", thresholdType=")
          .append(this.thresholdType)
          .append(", readWarning=")
          .append(this.readWarning)
          .append(", readCritical=")
          .append(this.readCritical)
          .append(", writeWarning=")
          .append(this.writeWarning)
          .append(", writeCritical=")
          .append(this.writeCritical)
          .append(", takeFrom=")
          .append(this.takeFrom)
          .append(", exclude=")
          .append(this.exclude)
          .append("]");
        return sb.toString();
    }
}
