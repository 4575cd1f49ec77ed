package com.zaltadex.idc.database.domain;

import java.io.Serializable;

/**
 * A drive (mount point) that data files are mapped to for I/O statistics: its id, display name,
 * path, the number of directory levels in the path, and whether a user defined it.
 */
public class DataFileDrive implements Serializable {

    private static final long serialVersionUID = -1766412084934786217L;

    /**
     * There is no equals or hashCode, so two drives with identical fields are still distinct in
     * sets and maps.
     */
    private Long driveId;

    private String driveName;

    private String drivePath;

    /**
     * Boxed, so the value is null until set; unboxing an unset value throws.
     */
    private Integer levels;

    /**
     * Null when unset, which is distinct from false.
     */
    private Boolean custom;

    public Long getDriveId() {
        return driveId;
    }

    public void setDriveId(Long driveId) {
        this.driveId = driveId;
    }

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public String getDrivePath() {
        return drivePath;
    }

    public void setDrivePath(String drivePath) {
        this.drivePath = drivePath;
    }

    public Integer getLevels() {
        return levels;
    }

    public void setLevels(Integer levels) {
        this.levels = levels;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getSimpleName()).append(" [").append("driveId=").append(driveId)
                .append(", driveName=").append(driveName).append(", drivePath=").append(drivePath)
                .append(", levels=").append(levels).append(", custom=").append(custom).append(']').toString();
    }
}
