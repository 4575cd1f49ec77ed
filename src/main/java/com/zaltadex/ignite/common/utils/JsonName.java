package com.zaltadex.ignite.common.utils;

/**
 * An optional interface for an enum class to provide a one-to-one mapping
 * enum name/value and a json.
 */
public interface JsonName {
    /**
     * The key that JSONUtils.getValueByName matches against each pair's name.
     */
    String getJsonName();
}
