/*
 * Extends a name/value pair with the id and name of the entity it applies to; both are set once in
 * the constructor and only read afterwards.
 */
package com.zaltadex.ignite.common.parameters.domain;

public class EntitySpecificParameterNameValuePair extends ParameterNameValuePair {
    private String entityId;
    private String entityName;

    public EntitySpecificParameterNameValuePair(String entityId, String entityName, String name, String value) {
        super(name, value);
        this.entityId = entityId;
        this.entityName = entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }
}
