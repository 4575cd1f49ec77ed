/*
 * Extends the data file record with a database id, a database name and a conoDbId, and adds all
 * three to equality and hashing on top of whatever the parent compares. The two-argument
 * constructor goes through the setters, so the file id is stored by the parent's setFileID.
 */
package com.zaltadex.idc.database.domain;

public class SqlServerDataFile extends DataFile {

    private static final long serialVersionUID = -5704266523813579383L;

    private Long dbId;

    private String databaseName;

    private Long conoDbId;

    public SqlServerDataFile() {
    }

    /**
     * Leaves databaseName and conoDbId null until set; while null they match only other nulls in
     * equals.
     */
    public SqlServerDataFile(Long dbId, Long fileId) {
        setDbID(dbId);
        setFileID(fileId);
    }

    public Long getDbID() {
        return this.dbId;
    }

    public void setDbID(Long dbId) {
        this.dbId = dbId;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public void setDatabaseName(String dbname) {
        this.databaseName = dbname;
    }

    /**
     * 
     * @param dbId
     */
    public void setConoDbId(Long dbId) {
        this.conoDbId = dbId;
    }

    public Long getConoDbId() {
        return this.conoDbId;
    }

    @Override
    public String toString() {
        // Shows id, fileID, fileName and fileType from the parent alongside dbId and conoDbId;
        // databaseName is left out even though equals compares it.
        return new StringBuilder(this.getClass().getSimpleName()).append(" [").append("id=").append(getID())
                .append(", dbID=").append(dbId).append(", conoDbId=").append(conoDbId).append(", fileID=")
                .append(getFileID()).append(", fileName=").append(getFileName()).append(", fileType=")
                .append(getFileType()).append(']').toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeds from the parent's hash so that objects equal under the parent's rules and this
        // class's three fields get the same code.
        int result = super.hashCode();
        result = prime * result + ((dbId == null) ? 0 : dbId.hashCode());
        result = prime * result + ((databaseName == null) ? 0 : databaseName.hashCode());
        result = prime * result + ((conoDbId == null) ? 0 : conoDbId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The parent check runs before the class check, so its rules decide first; objects of a
        // different runtime class are still rejected after it.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SqlServerDataFile other = (SqlServerDataFile) obj;
        if (dbId == null) {
            if (other.dbId != null) {
                return false;
            }
        } else if (!dbId.equals(other.dbId)) {
            return false;
        }
        if (conoDbId == null) {
            if (other.conoDbId != null) {
                return false;
            }
        } else if (!conoDbId.equals(other.conoDbId)) {
            return false;
        }
        if (databaseName == null) {
            if (other.databaseName != null) {
                return false;
            }
        } else if (!databaseName.equals(other.databaseName)) {
            return false;
        }
        return true;
    }

}
