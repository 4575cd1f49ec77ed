/*
 * Carries what one resolve needs: the codec scope, whether to encode or decode, the kind of value
 * being resolved, and optionally the bean property names to transform.
 */
package com.zaltadex.iwc.core.utils;

/**
 * ResolveRequest encapsulates the necessary information to resolve an object's value.
 */
public class ResolveRequest {

    private CodecType scope;
    private Toggle mode;
    private ValueKind kind;
    private String[] properties;

    ResolveRequest(CodecType scope, Toggle mode, ValueKind kind, String[] properties) {
        this.scope = scope;
        this.mode = mode;
        this.kind = kind;
        this.properties = properties;
    }

    CodecType getScope() {
        return scope;
    }

    Toggle getMode() {
        return mode;
    }

    ValueKind getKind() {
        return kind;
    }

    String[] getProperties() {
        return properties;
    }
}
