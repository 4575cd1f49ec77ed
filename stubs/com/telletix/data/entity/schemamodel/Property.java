/*
 * Stand-in for the maker's information-service schema model (no registry serves it): a property
 * known by its name.
 */
package com.telletix.data.entity.schemamodel;

public class Property implements IProperty {

    private final String name;

    public Property(String name) {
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
