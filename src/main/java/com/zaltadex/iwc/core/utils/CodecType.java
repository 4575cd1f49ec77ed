package com.zaltadex.iwc.core.utils;

/**
 * The codec scopes that callers name by id: the two password scopes, and the two scopes that
 * turn the code's own hidden values into text.
 */
enum CodecType {
    /**
     * These ids are what interceptors register with setType and pass to applyTransform; 1 is their
     * default.
     */
    PASSWORD(1),
    CONNECTION_PASSWORD(2),
    HIDDEN_TEXT(10),
    HIDDEN_KEY(11);

    private final int id;

    CodecType(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    boolean isPasswordScope() {
        return this == PASSWORD || this == CONNECTION_PASSWORD;
    }

    static CodecType fromId(int id) {
        for (CodecType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        // An unregistered id throws rather than falling back to a scope.
        throw new IllegalArgumentException("Unknown codec scope [" + id + "]");
    }
}
