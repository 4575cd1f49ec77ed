/*
 * Holds one data file's ids, name and type as a mutable serializable bean. Its equality and hash
 * code both read all four fields, so instances with the same values, nulls included, compare equal
 * and hash alike. Changing a field after the bean is put in a hash-based set or map changes its
 * hash and can make it unreachable there.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A data file of a monitored database: the repository's internal id, the database's own file id,
 * and the file's name and type.
 */
public class DataFile implements Serializable {

    /**
     * Fixed so that serialized instances keep matching this class across rebuilds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3185412931474466405L;

    private Long id;

    private Long fileId;

    private String fileName;

    private String fileType;

    public Long getID() {
        return this.id;
    }

    public void setID(Long id) {
        this.id = id;
    }

    public Long getFileID() {
        return this.fileId;
    }

    public void setFileID(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return this.fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getSimpleName()).append(" [").append("id=").append(id)
                .append(", fileID=").append(fileId).append(", fileName=").append(fileName).append(", fileType=")
                .append(fileType).append(']').toString();
    }

    @Override
    public int hashCode() {
        // Objects.hash counts a null field as 0, so a bean with nothing set still hashes without
        // failing.
        return Objects.hash(id, fileId, fileName, fileType);
    }

    /**
     * Returns false for null and for objects of another class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes, not using instanceof, keeps equals symmetric: an instance of a
        // subclass never equals a DataFile.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DataFile other = (DataFile) obj;
        return Objects.equals(id, other.id) && Objects.equals(fileId, other.fileId)
                && Objects.equals(fileName, other.fileName) && Objects.equals(fileType, other.fileType);
    }
}
