package com.zaltadex.iwc.core.utils;

/**
 * One pending transform: its scope, its direction, the bean properties it is limited to and the
 * value to transform.
 */
class CacheEntry {

    private final CodecType scope;
    private final Toggle mode;
    private final String[] properties;
    private final Object value;

    /**
     * The properties array is kept as passed, not copied, and may be null.
     */
    CacheEntry(CodecType scope, Toggle mode, String[] properties, Object value) {
        this.scope = scope;
        this.mode = mode;
        this.properties = properties;
        this.value = value;
    }

    CodecType getScope() {
        return scope;
    }

    Toggle getMode() {
        return mode;
    }

    String[] getProperties() {
        return properties;
    }

    Object getValue() {
        return value;
    }
}
