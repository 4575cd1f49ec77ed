/*
 * Stand-in for the maker's data library (no registry serves it): name and type of one tuple field.
 */
package com.telletix.data.query;

import com.telletix.data.util.TypeInformation;

public class FieldMetadata {

    private final String name;
    private final TypeInformation typeInformation;

    public FieldMetadata(String name, TypeInformation typeInformation) {
        this.name = name;
        this.typeInformation = typeInformation;
    }

    public String getName() {
        return name;
    }

    public TypeInformation getTypeInformation() {
        return typeInformation;
    }
}
