package com.zaltadex.ignite.common.parameters.domain;

/**
 * A parameter name and its stored string value, as read from the repository.
 */
public class ParameterNameValuePair {
    /**
     * Both fields are final, so a pair read from the repository never changes afterwards.
     */
    private final String name;
    private final String value;

    public ParameterNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
