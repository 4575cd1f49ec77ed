/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): the type
 * of a tuple field.
 */
package com.telletix.data.util;

public class TypeInformation {

    /** The type of a field whose type is not known in advance. */
    public static final TypeInformation ANY = new TypeInformation(Object.class);

    private final Class<?> javaType;

    public TypeInformation(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return javaType.getSimpleName();
    }
}
