/*
 * Serializable value pair of confId and driveId, both nullable Longs, with equals and hashCode
 * defined null-safely over both fields.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;

public class FileInfo implements Serializable{
	private static final long serialVersionUID = -5861902459373664230L;
	private Long confId;
    private Long driveId;

	public FileInfo() {
	}

    public Long getConfId() {
        return confId;
    }

    public void setConfId( Long confId) {
        this.confId = confId;
    }

    public Long getDriveId() {
        return driveId;
    }

    public void setDriveId( Long driveId) {
        this.driveId = driveId;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0; for confId 2 and driveId 3 the result is 31*1+2 = 33, then
		// 31*33+3 = 1026.
		result = prime * result + ((confId == null) ? 0 : confId.hashCode());
        result = prime * result + ((driveId == null) ? 0 : driveId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileInfo other = (FileInfo) obj;
		// Two null confIds count as equal, while a null on only one side makes the objects
		// unequal; driveId is checked the same way.
		if (confId == null) {
			if (other.confId != null)
				return false;
		} else if (!confId.equals(other.confId))
			return false;

        if (driveId == null) {
            if (other.driveId != null)
                return false;
        } else if (!driveId.equals(other.driveId))
            return false;

		return true;
	}
	
	@Override
	public String toString() {
		return "FileInfo [confId=" + confId + ", driveId=" + driveId + "]";
	}

}
