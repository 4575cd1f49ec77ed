/*
 * Holds the identity and naming parts of one database object and turns them into a display name.
 * getName joins whichever parts have text, and toString wraps the two ids around that name.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;

import org.springframework.util.StringUtils;

/**
 * Generic object in a database, e.g. table, procedure, view, etc.
 * 
 */
public class DatabaseObject implements Serializable {

    /**
     * Version id for Java serialization of this class. Changing it stops previously serialized
     * instances from being read back.
     */
    private static final long serialVersionUID = 7776278913738954967L;

    /** Persistence stuff */
    private Long objectID;
    
    /** Database stuff */
    private Long nativeObjectID;
    private String owner;
    private String objectName;
    private String subObjectName; // e.g. column name, trigger on event table
    private String objectType;

    /**
     * The only constructor takes the native id. The persistence id and every name part start null
     * until a setter fills them.
     */
    public DatabaseObject(Long nativeObjectID) {
        this.setNativeObjectID(nativeObjectID);
    }

    public Long getObjectID() {
        return objectID;
    }

    public void setObjectID(Long objectID) {
        this.objectID = objectID;
    }

    public Long getNativeObjectID() {
        return nativeObjectID;
    }

    public void setNativeObjectID(Long nativeObjectID) {
        this.nativeObjectID = nativeObjectID;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getSubObjectName() {
        return subObjectName;
    }

    public void setSubObjectName(String subObjectName) {
        this.subObjectName = subObjectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Skips the owner, the sub-name and the type, together with their separators, when Spring's
     * hasText rejects them as null or blank. The object name is always appended, so it prints
     * "null" when unset. Example: owner HR, name EMP, sub-name ID and type TABLE give "HR.EMP.ID
     * (table)". The type is lower-cased with the default locale.
     */
    public String getName() {
        StringBuffer buffer = new StringBuffer();

        if (StringUtils.hasText(owner)) {
            buffer.append(owner).append('.');
        }

        buffer.append(objectName);

        if (StringUtils.hasText(subObjectName)) {
            buffer.append('.').append(subObjectName);
        }

        if (StringUtils.hasText(objectType)) {
            buffer.append(" (").append(objectType.toLowerCase()).append(')');
        }

        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("DatabaseObject[");
        buffer.append("objectID=").append(objectID);
        buffer.append("nativeObjectID=").append(nativeObjectID);
        buffer.append("name=").append(this.getName());
        buffer.append(']');

        return buffer.toString();
    }
}
