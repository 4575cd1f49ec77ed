package com.zaltadex.iwc.rest.internal.sqlstats.domain;

/**
 * A kind of SQL statistic: its display name and its id.
 */
public class StatisticDTO {
    private final String name;
    private final int id;

    /**
     * Immutable once built; neither value is checked.
     */
    public StatisticDTO(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
