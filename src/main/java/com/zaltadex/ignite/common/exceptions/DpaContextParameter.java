/*
 * Pairs a name and a ParameterType with a value for an exception to carry as context; all fields
 * are final and set once in the constructor.
 */
package com.zaltadex.ignite.common.exceptions;

import java.io.Serializable;

/**
 * A named, typed value that an exception carries as context for the error response.
 */
public class DpaContextParameter implements Serializable {

    private static final long serialVersionUID = -4512230866392407150L;

    private final String name;
    private final ParameterType type;
    /**
     * Under Java serialization a value that is not Serializable makes writing this object fail.
     */
    private final Object value;

    public DpaContextParameter(final String name, final ParameterType type, final Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ParameterType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A name "dbId" with value 7 gives "dbId=7 (" plus the type and ")"; a null value prints
        // as "null".
        return name + "=" + value + " (" + type + ")";
    }
}
