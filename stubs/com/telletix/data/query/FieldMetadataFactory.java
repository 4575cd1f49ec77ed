/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): builds the
 * field layout of a tuple from entity properties.
 */
package com.telletix.data.query;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.List;

public final class FieldMetadataFactory {

    private FieldMetadataFactory() {
    }

    /**
     * One field per property, in iteration order.
     */
    public static List<FieldMetadata> createFromProperties(Iterable<IProperty> properties) {
        List<FieldMetadata> fields = new ArrayList<>();
        for (IProperty property : properties) {
            fields.add(new FieldMetadata(property.getName(), TypeInformation.ANY));
        }
        return fields;
    }
}
