/*
 * Stand-in for the maker's query-language model (no registry serves it): the plain property
 * reference.
 */
package com.telletix.data.swql;

import com.telletix.data.entity.schemamodel.IProperty;

public class PropertyReference implements IPropertyReference {

    private final String identity;
    private final IProperty property;

    public PropertyReference(String identity, IProperty property) {
        this.identity = identity;
        this.property = property;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public IProperty getProperty() {
        return property;
    }

    @Override
    public String toString() {
        return identity;
    }
}
