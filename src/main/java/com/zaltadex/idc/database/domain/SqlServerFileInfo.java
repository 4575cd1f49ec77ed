/*
 * Pairs a configuration id with a drive string and gives value equality and hashing over both
 * fields.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;

public class SqlServerFileInfo implements Serializable {

    private static final long serialVersionUID = 473697305287937637L;
    /**
     * Package-private rather than private, so classes in this package can change them without the
     * setters, which alters hashCode and equals just the same.
     */
    Long confId;
    String drive;

    /**
     * @return the confId
     */
    public Long getConfId() {
        return confId;
    }

    /**
     * @param confId the confId to set
     */
    public void setConfId(Long confId) {
        this.confId = confId;
    }

    /**
     * @return the drive
     */
    public String getDrive() {
        return drive;
    }

    /**
     * @param drive the drive to set
     */
    public void setDrive(String drive) {
        this.drive = drive;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field hashes as 0, and confId goes in before drive, so the two values are not
        // interchangeable in the result.
        result = prime * result + ((confId == null) ? 0 : confId.hashCode());
        result = prime * result + ((drive == null) ? 0 : drive.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SqlServerFileInfo other = (SqlServerFileInfo) obj;
        // Two null values count as equal; drive is compared case-sensitively with String.equals,
        // so "C:" and "c:" differ.
        if (confId == null) {
            if (other.confId != null) {
                return false;
            }
        } else if (!confId.equals(other.confId)) {
            return false;
        }
        if (drive == null) {
            if (other.drive != null) {
                return false;
            }
        } else if (!drive.equals(other.drive)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SqlServerFileInfo [confId=" + confId + ", drive=" + drive + "]";
    }

}
