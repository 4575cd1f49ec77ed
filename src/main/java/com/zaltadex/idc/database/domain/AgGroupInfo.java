/*
 * Holds an availability group's numeric id, group id and name, with no setters, and builds
 * equality, hashing and text form from all three fields. Two instances are equal only when every
 * field matches, nulls included, so they can serve as hash keys.
 */
package com.zaltadex.idc.database.domain;

/**
 * POJO class of AvailabilityGroup information
 *
 */

public class AgGroupInfo {

    private Long id;
    
    
    // Column = group_id
    private String groupId;
    
    // Column = name
    private String agName;

    /**
     * Constructor.
     */
    public AgGroupInfo(final Long id, final String groupId, final String agName) {
        super();
        this.id = id;
        this.groupId = groupId;
        this.agName = agName;
    }

    /**
     * Gets the id of this AgGroupInfo.
     *
     * @return
     *          id
     */
    public Long getId() {
        return id;
    }

    /**
     * Gets the groupId of this AgGroupInfo.
     *
     * @return
     *          groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Gets the agName of this AgGroupInfo.
     *
     * @return
     *          agName
     */
    public String getAgName() {
        return agName;
    }
           
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Standard 31-multiplier combination in which a null field adds 0, so an instance with all
        // three fields null hashes to 29791 (1, then 31, then 961, then 29791).
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agName == null) ? 0 : agName.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance is never
        // equal to a plain AgGroupInfo, even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AgGroupInfo other = (AgGroupInfo) obj;
        // Each field is compared null-safely: two nulls count as equal, but one null against a
        // value does not.
        if (agName == null) {
            if (other.agName != null) {
                return false;
            }
        } else if (!agName.equals(other.agName)) {
            return false;
        }
        if (groupId == null) {
            if (other.groupId != null) {
                return false;
            }
        } else if (!groupId.equals(other.groupId)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AgGroupInfo [id=" + id + ", groupId=" + groupId + ", agName=" + agName + "]";
    }
    
}
