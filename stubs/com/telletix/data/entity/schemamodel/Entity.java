/*
 * Stand-in for the maker's information-service schema model (no registry serves it): an entity
 * known by its name.
 */
package com.telletix.data.entity.schemamodel;

public class Entity implements IEntity {

    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
