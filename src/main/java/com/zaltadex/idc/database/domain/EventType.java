/*
 * Mutable description of an event: a name plus optional primary, secondary, tertiary and v
 * strings, a group, a wait class, a blockee flag and a file type. Everything except the name and,
 * in the second constructor, the group is filled in through setters after construction.
 */
package com.zaltadex.idc.database.domain;

public class EventType {
    /**
     * Predefined values for the group field; setGroup accepts any string, not only these.
     */
    public static final String RAC_GROUP = "RAC";
    public static final String FILE_GROUP = "FILE";
    public static final String DERIVED_GROUP = "DERIVED";

    private String name;
    private String primary;
    private String secondary;
    private String tertiary;
    private String v;

    private String group;
    private String waitClass;
    /**
     * Defaults: not a blockee, and a file type of FileeType.Not_File until setFile changes it.
     */
    private boolean blockee = false;
    private FileeType file = FileeType.Not_File;

    /**
     * Leaves group and waitClass null; use the two-argument form or setGroup to assign a group.
     */
    public EventType( final String name) {
        setName( name);
    }

    public EventType( final String name, String group) {
        setName( name);
        setGroup( group);
    }

    public String getName() {
        return name;
    }

    public void setName( String name) {
        this.name = name;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary( String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary( String secondary) {
        this.secondary = secondary;
    }

    public String getTertiary() {
        return tertiary;
    }

    public void setTertiary( String tertiary) {
        this.tertiary = tertiary;
    }

    public String getV() {
        return v;
    }

    public void setV( String v) {
        this.v = v;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup( String group) {
        this.group = group;
    }

    public String getWaitClass() {
        return waitClass;
    }

    public void setWaitClass( String waitClass) {
        this.waitClass = waitClass;
    }

    public boolean isBlockee() {
        return blockee;
    }

    public void setBlockee( boolean blockee) {
        this.blockee = blockee;
    }

    public FileeType getFile() {
        return file;
    }

    public void setFile( FileeType file) {
        this.file = file;
    }
}
