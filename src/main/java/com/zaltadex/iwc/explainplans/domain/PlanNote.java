package com.zaltadex.iwc.explainplans.domain;

/**
 * A note of an execution plan (e.g. dynamic sampling or degree of parallelism), as a name and
 * its value.
 */
public class PlanNote {

    private final String name;
    private final String value;

    /**
     * Name and value are kept as given, including null; nothing is parsed or checked.
     */
    public PlanNote(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PlanNote [name=" + name + ", value=" + value + "]";
    }
}
