package com.zaltadex.iwc.iostats.domain;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents the alarm thresholds for context-sensitive file benchmark values for an instance, 
 * drive, or file
 */
public class IOThresholds {

    /**
     * At most one instance threshold is kept; adding another replaces it.
     */
    private IOThreshold instanceThreshold = null;
    
    /**
     * Keyed by threshold id; the TreeMap gives id order for values() and toString(), and a
     * duplicate id replaces the earlier entry.
     */
    private Map<Long, IOThreshold> driveThresholds = new TreeMap<Long, IOThreshold>();
    
    private Map<Long, IOThreshold> fileThresholds = new TreeMap<Long, IOThreshold>();
    
    /**
     * Gets the threshold values for this instance or null if not defined
     */
    public IOThreshold getInstanceThreshold() {
        return this.instanceThreshold;
    }
    
    /**
     * Gets a collection of the drive thresholds, or an empty collection if none are defined
     */
    public Collection<IOThreshold> getDriveThresholds() {
        // A live view of the map's values, not a copy.
        return this.driveThresholds.values();
    }
    
    /**
     * Gets the threshold values for the specified drive or null if not defined
     * 
     * @param driveId the id of the drive to get 
     */
    public IOThreshold getDriveThreshold(Long driveId) {
        return this.driveThresholds.get(driveId);
    }
    
    /**
     * Gets a collection of the file thresholds, or an empty collection if none are defined
     */    
    public Collection<IOThreshold> getFileThresholds() {
        return this.fileThresholds.values();
    }
    
    /**
     * Gets the threshold values for the specified file or null if not defined
     * 
     * @param fileId the id of the file to get 
     */
    public IOThreshold getFileThreshold(Long fileId) {
        return this.fileThresholds.get(fileId);
    }
    
    /**
     * Adds the specified threshold to the appropriate threshold list
     */
    public void addThreshold(IOThreshold ioThreshold) {
        if (ioThreshold.isInstance()) {
            this.instanceThreshold = ioThreshold;
        } else if (ioThreshold.isDrive()) {
            this.driveThresholds.put(ioThreshold.getId(), ioThreshold);
        } else if (ioThreshold.isFile()) {
            this.fileThresholds.put(ioThreshold.getId(), ioThreshold);
        }
    }
    
    /**
     * Gets the effective threshold value for the specified file
     * <p>
     * The result is always a new threshold object, copied from the most specific threshold
     * found for the file. There are 4 levels to consider, from most to least specific: file, 
     * drive, instance, global. Read and write values that are missing at a level are filled 
     * in from the following levels, and an exclusion set at any consulted level is carried over.
     * 
     * @param driveId id of the drive enclosing the file
     * @param fileId id of the file
     * @param globalFileBenchmarkThreshold global threshold
     * @return the effective threshold
     */
    public IOThreshold getEffectiveThreshold(Long driveId, Long fileId, IOThreshold globalFileBenchmarkThreshold) {
        // The starting threshold is the file's own threshold, or the level it takes from. It is
        // copied, so the gaps filled in below never change the stored thresholds. Callers must
        // pass a non-null global, because this lookup can end there.
        IOThreshold effectiveThreshold = getParent(driveId, fileId, IOThresholdType.FILE, globalFileBenchmarkThreshold).copy();
        
        // A copy that already has both read and write values and is excluded needs nothing further
        // from the other levels.
        if (!effectiveThreshold.hasReadThresholds() 
            || !effectiveThreshold.hasWriteThresholds() 
            || !effectiveThreshold.getExclude()) {
            
            // The drive level is consulted even when both value pairs are set, so a drive
            // exclusion can still carry over. The instance and global levels are consulted only to
            // fill missing values.
            updateThreshold(getParent(driveId, fileId, IOThresholdType.DRIVE, globalFileBenchmarkThreshold), effectiveThreshold);
        
            if (!effectiveThreshold.hasReadThresholds() || !effectiveThreshold.hasWriteThresholds()) {
                updateThreshold(getParent(driveId, fileId, IOThresholdType.INSTANCE, globalFileBenchmarkThreshold), effectiveThreshold);
                
                if (!effectiveThreshold.hasReadThresholds() || !effectiveThreshold.hasWriteThresholds()) {
                    updateThreshold(globalFileBenchmarkThreshold, effectiveThreshold);
                }
            }
        }
        
        return effectiveThreshold;
    }
    
    /**
     * Values are copied as whole warning/critical pairs and only into a pair that is incomplete.
     * Exclusion can only be switched on here, never cleared.
     */
    private void updateThreshold(IOThreshold fromThreshold, IOThreshold toThreshold) {
        if (!toThreshold.hasReadThresholds() && fromThreshold.hasReadThresholds()) {
            toThreshold.setReadWarning(fromThreshold.getReadWarning());
            toThreshold.setReadCritical(fromThreshold.getReadCritical());
        }
        if (!toThreshold.hasWriteThresholds() && fromThreshold.hasWriteThresholds()) {
            toThreshold.setWriteWarning(fromThreshold.getWriteWarning());
            toThreshold.setWriteCritical(fromThreshold.getWriteCritical());
        }
        
        if (fromThreshold.getExclude()) {
            toThreshold.setExclude(fromThreshold.getExclude());
        }
    }
    
    /**
     * Resolves the threshold for a level. A missing entry falls to the next broader level (file,
     * drive, instance, global). A takeFrom pointing to another level redirects the lookup there. A
     * takeFrom that names the same level, or is null, keeps that level's threshold.
     */
    private IOThreshold getParent(Long driveId, Long fileId, IOThresholdType fromType, IOThreshold global) {
        switch (fromType) {
            case GLOBAL: {
                return global;
            }
            case INSTANCE: {
                if (this.instanceThreshold == null) {
                    return getParent(driveId, fileId, IOThresholdType.GLOBAL, global);
                } else {
                    IOThresholdType nextLevel = this.instanceThreshold.getTakeFrom();
                    // Stored thresholds whose takeFrom values point back at each other would
                    // recurse without end.
                    if (nextLevel != null && nextLevel != IOThresholdType.INSTANCE) {
                        return getParent(driveId, fileId, nextLevel, global);
                    } else {
                        return this.instanceThreshold;
                    }
                }
            }
            case DRIVE: {
                IOThreshold driveThreshold = this.driveThresholds.get(driveId);
                if (driveThreshold == null) {
                    return getParent(driveId, fileId, IOThresholdType.INSTANCE, global);
                } else {
                    IOThresholdType nextLevel = driveThreshold.getTakeFrom();
                    if (nextLevel != null && nextLevel != IOThresholdType.DRIVE) {
                        return getParent(driveId, fileId, nextLevel, global);
                    } else {
                        return driveThreshold;
                    }
                }
            }
            case FILE: {
                IOThreshold fileThreshold = this.fileThresholds.get(fileId);
                if (fileThreshold == null) {
                    return getParent(driveId, fileId, IOThresholdType.DRIVE, global);
                } else {
                    IOThresholdType nextLevel = fileThreshold.getTakeFrom();
                    if (nextLevel != null && nextLevel != IOThresholdType.FILE) {
                        return getParent(driveId, fileId, nextLevel, global);
                    } else {
                        return fileThreshold;
                    }
                }                
            }
        }
        
        return null;
    }

    public boolean hasThresholds() {
        return this.instanceThreshold != null || !this.driveThresholds.isEmpty() || !this.fileThresholds.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" [");
        sb.append("instanceThresholds: ").append(this.instanceThreshold);
        sb.append(", driveThresholds: ").append(this.driveThresholds);
        sb.append(", fileThresholds: ").append(this.fileThresholds);
        sb.append("]");
        return sb.toString();
    }
}
