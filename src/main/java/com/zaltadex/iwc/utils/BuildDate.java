package com.zaltadex.iwc.utils;

import com.zaltadex.iwc.core.utils.ValueTransformer;

/**
 * Utility to get the build date.
 */
public class BuildDate {
    /**
     * Returns 0 whenever the resolved value is missing or cannot be parsed as a long, so callers
     * cannot tell a failure from a real zero.
     */
    public long getDefaultBuildDate() {
        try {// resolve the build date value and parse it as long
            return Long.parseLong(ValueTransformer.resolveValue(this).toString());
        } catch (Exception e) {
            return 0; // return 0 if can't parse
        }
    }
}
