package com.zaltadex.iwc.core.utils;

/**
 * The direction of a transform: 0 encodes (values on their way into a store), 1 decodes.
 */
enum Toggle {
    /**
     * Callers pass getId() to applyTransform, which takes ids. Any id other than 0 or 1 throws in
     * fromId.
     */
    ENCODE(0),
    DECODE(1);

    private final int id;

    Toggle(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    static Toggle fromId(int id) {
        for (Toggle toggle : values()) {
            if (toggle.id == id) {
                return toggle;
            }
        }
        throw new IllegalArgumentException("Unknown codec toggle [" + id + "]");
    }
}
