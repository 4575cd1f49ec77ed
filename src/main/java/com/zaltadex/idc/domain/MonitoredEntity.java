package com.zaltadex.idc.domain;

/**
 * Contains id, name and entity type related to
 * the monitoring of VMs and DB as in repository
 */
public class MonitoredEntity {

    private Long id;
    private String name;
    private MonitoredEntityType entityType;

    /**
     * Constructor for MonitoredEntity
     *
     * @param id VM or DB id
     * @param name The VM or DB name
     * @param entityType One of VSPHERE or DATABASE type
     */
    public MonitoredEntity(final Long id, final String name, final MonitoredEntityType entityType) {
        // All three fields are required, since hashCode and equals dereference the id and type.
        if (id == null || name == null || entityType == null) {
            throw new IllegalArgumentException("Constructor arguments cannot be null [id=" + id 
                    + ",name=" + name + ",entitType=" + entityType + "]");
        }

        this.id = id;
        this.name = name;
        this.entityType = entityType;
    }

    /**
     * Gets VM or DB id (foreign key to repo)
     *
     * @return The id
     */
    public Long getId() {
        return id;
    }

    /**
     * Gets the vsphere VM or DB instance name
     *
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets VSPHERE or DATABASE Type
     *
     * @return The MonitoredEntityType of the entity
     */
    public MonitoredEntityType getEntityType() {
        return entityType;
    }

    /**
     * Equality compares only hash codes, so two entities are equal exactly when their id and type
     * pair hash the same; the name is ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof MonitoredEntity) {
            return this.hashCode() == o.hashCode();
        }
        return false;
    }

    /*
     * The vm name is not unique, but it is unique by
     * source and source unique id (key in repository)
     */
    @Override
    public int hashCode() {
        // Only id and type enter the hash because the name is not unique. For id 42 of type
        // VSPHERE_VM the hashed string is "42|1".
        return (this.id + "|" + this.entityType.toInt()).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MonitoredEntity [");
        sb.append("id=" + this.id + ",");
        sb.append("name=" + this.name + ",");
        sb.append("type=" + this.entityType);
        sb.append("]");
        return sb.toString();
    }

}
