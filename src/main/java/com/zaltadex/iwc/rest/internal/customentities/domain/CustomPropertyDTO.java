/*
 * Mutable bean for one database custom property in an import or export. Only name, description and
 * values are ordinary fields; id and the five flags carry the transient modifier, so Java
 * serialization skips them and each new instance starts them at their declared defaults.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

import java.util.List;

/**
 * Import/export form of a database custom property: name, description and value texts, plus
 * transient flags that record how the entry fared during an import.
 */
public class CustomPropertyDTO {

    /**
     * Id of the existing property of the same name; transient like the flags below.
     */
    private transient String id;
    private String name;
    private String description;
    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show
     * through getValues.
     */
    private List<String> values;
    /**
     * The only flag that starts true; duplicate, customPropertyExist and allowOverride start false
     * as Java booleans do, so an entry nobody has examined counts as insertable and nothing else.
     */
    private transient boolean allowInsert = true;
    private transient boolean duplicate;
    private transient boolean customPropertyExist;
    private transient boolean allowOverride;
    /**
     * The explicit false adds nothing over the boolean default; the flag stays false until
     * setImportStatus(true) is called.
     */
    private transient boolean importStatus = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public boolean isAllowInsert() {
        return allowInsert;
    }

    public void setAllowInsert(boolean allowInsert) {
        this.allowInsert = allowInsert;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isCustomPropertyExist() {
        return customPropertyExist;
    }

    public void setCustomPropertyExist(boolean customPropertyExist) {
        this.customPropertyExist = customPropertyExist;
    }

    public boolean isAllowOverride() {
        return allowOverride;
    }

    public void setAllowOverride(boolean allowOverride) {
        this.allowOverride = allowOverride;
    }

    public boolean isImportStatus() {
        return importStatus;
    }

    public void setImportStatus(boolean importStatus) {
        this.importStatus = importStatus;
    }
}
