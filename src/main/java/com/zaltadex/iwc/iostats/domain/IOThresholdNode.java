/*
 * Builds a tree of instance, drive and file nodes, each optionally holding its own IOThreshold.
 * addChildThreshold links a child to its parent. The four limit getters then walk up the parent
 * chain to the nearest node that sets that value. childHasOverride tells an ancestor that some
 * descendant sets its own read or write pair, is excluded, or holds a threshold. An excluded drive
 * marks its children through exclusionInherited. setThresholdType must come before setThreshold
 * and addChildThreshold, because both test whether the node is a DRIVE.
 */
package com.zaltadex.iwc.iostats.domain;

import com.zaltadex.idc.iostats.IOStatsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a File Benchmark threshold for an instance, drive, or file.
 * <p>
 * A hierarchy of nodes is formed by adding each child to its parent
 */
public class IOThresholdNode {

    private Long           id;
    private String         name;
    private String         path;
    private IOThresholdType thresholdType;
    private IOThresholdNode parent;
    private IOThreshold    threshold;
    private List<IOThresholdNode>  children = new ArrayList<IOThresholdNode>();
    
    /**
     * Once true, this flag is never set back to false, because every caller passes true or only
     * assigns true.
     */
    private boolean        childHasOverride = false;
    /**
     * This is set only by an excluded drive parent; the node itself never reads it.
     */
    private boolean        exclusionInherited = false;
    
    public Long getId() {
        return this.id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    /**
     * A non-null threshold marks every ancestor up to the root as having an overriding child, even
     * when the threshold sets no limits. Children added earlier get exclusionInherited here if the
     * drive is excluded; later children get it in addChildThreshold.
     */
    public void setThreshold(IOThreshold threshold) {
        this.threshold = threshold;
        if (this.threshold != null) {
            setParentsChildHasOveride(true);

            if (IOThresholdType.DRIVE == this.thresholdType && isExcluded()) {
                // An excluded drive passes its exclusion down to all its children.
                for (IOThresholdNode child : this.children) {
                    child.exclusionInherited = true;
                }
            }
        }
    }
    
    public IOThreshold getThreshold() {
        return this.threshold;
    }
    
    public boolean isExclusionInherited() {
        return this.exclusionInherited;
    }
    
    public void addChildThreshold(IOThresholdNode child) {
        this.children.add(child);
        // The parent link is set before the checks below because isExcluded on a FILE child asks
        // its parent.
        child.setParent(this);
        
        // The checks run only while the flag is still false. So once a child has set it, later
        // children of an excluded drive are not marked with exclusionInherited here.
        if (!this.childHasOverride) {
            if (child.doesChildHaveOveride()) {
                this.childHasOverride = true;
            } else if (child.getThreshold() != null && (child.isReadOverridden() || child.isWriteOverridden())) {
                this.childHasOverride = true;
            } else if (child.isExcluded()) {
                this.childHasOverride = true;
            }
            
            if (IOThresholdType.DRIVE == this.thresholdType) {
                if (isExcluded()) {
                    child.exclusionInherited = true;
                }
            }
        }
    }
    
    private void setParent(IOThresholdNode parent) {
        this.parent = parent;
    }
    
    public IOThresholdNode getParent() {
        return this.parent;
    }
    
    public List<IOThresholdNode> getChildren() {
        return this.children;
    }
    
    public String getName() {
        // For FILE nodes with no name set, the name is derived from the path and cached. Other
        // types keep a null name unless setName was called.
        if (this.name == null) {
            if (this.path != null) {
                if (this.thresholdType == IOThresholdType.FILE) {
                    this.name = IOStatsUtils.getFileName(this.path);
                }
            }
        }
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getPath() {
        return this.path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public IOThresholdType getThresholdType() {
        return thresholdType;
    }

    public void setThresholdType(IOThresholdType thresholdType) {
        this.thresholdType = thresholdType;
    }
    
    /**
     * Walks up to the root, setting the flag on each ancestor. It stops at a node with no parent.
     */
    private void setParentsChildHasOveride(boolean childHasOverride) {
        if (this.parent != null) {
            this.parent.setChildHasOveride(childHasOverride);
            this.parent.setParentsChildHasOveride(childHasOverride);
        }
    }
    
    private void setChildHasOveride(boolean childHasOverride) {
        this.childHasOverride = childHasOverride;
    }
    
    public boolean doesChildHaveOveride() {
        return this.childHasOverride;
    }
    
    /**
     * Each limit is resolved on its own. A file with readWarning unset under a drive with
     * readWarning 30 returns 30, even if the file sets readCritical itself. The result is null
     * when no node up to the root sets the value.
     */
    public Integer getReadWarning() {
        if (this.threshold != null && this.threshold.getReadWarning() != null) {
            return this.threshold.getReadWarning();
        } else if (this.parent != null) {
            return this.parent.getReadWarning();
        }
        return null;
    }
    
    public Integer getReadCritical() {
        if (this.threshold != null && this.threshold.getReadCritical() != null) {
            return this.threshold.getReadCritical();
        } else if (this.parent != null) {
            return this.parent.getReadCritical();
        }
        return null;
    }
    
    public Integer getWriteWarning() {
        if (this.threshold != null && this.threshold.getWriteWarning() != null) {
            return this.threshold.getWriteWarning();
        } else if (this.parent != null) {
            return this.parent.getWriteWarning();
        }
        return null;
    }
    
    public Integer getWriteCritical() {
        if (this.threshold != null && this.threshold.getWriteCritical() != null) {
            return this.threshold.getWriteCritical();
        } else if (this.parent != null) {
            return this.parent.getWriteCritical();
        }
        return null;
    }
    
    /**
     * A node is excluded by its own threshold. A FILE node is also excluded when its parent is,
     * which recurses further for nested FILE nodes. A FILE node not excluded by its own threshold
     * must have a parent.
     */
    public boolean isExcluded() {
        boolean excluded = false;
        
        if (this.threshold != null) {
            excluded = this.threshold.getExclude();
        }
        
        if (!excluded && IOThresholdType.FILE == this.thresholdType) {
            excluded = getParent().isExcluded();
        }
        
        return excluded;
    }
    
    /**
     * Both the warning and the critical value must be set on this node's own threshold; inherited
     * values don't count.
     */
    public boolean isReadOverridden() {
        if (this.threshold != null) {
            return (this.threshold.getReadWarning() != null && this.threshold.getReadCritical() != null);
        }
        return false;
    }
    
    public boolean isWriteOverridden() {
        if (this.threshold != null) {
            return (this.threshold.getWriteWarning() != null && this.threshold.getWriteCritical() != null);
        }
        return false;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows the parent only as its id and name, and the children only as a count, so the
        // output describes just this node.
        sb.append(getClass().getSimpleName())
          .append(" [id=")
          .append(getId())
          .append(", thresholdType=")
          .append(getThresholdType())
          .append(", name=")
          .append(getName())
          .append(", path=")
          .append(getPath())
          .append(", parent=")
          .append(this.parent == null ? "null" : this.parent.getId() + " " + this.parent.getName())
          .append(", children=")
          .append(getChildren().size())
          .append(", childHasOverride=")
          .append(doesChildHaveOveride())
          .append(", exclusionInherited=")
          .append(isExclusionInherited())
          .append(", threshold=")
          .append(getThreshold())
          .append("]");
        return sb.toString();
    }
}
