package com.telletix.dpa.swip.impl;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Class holding SWIP counter info before writing them to database.
 * <p>
 * There can be up to six categories for each counter; missing categories are padded by {@code null} values.
 *
 */
public class SwipCounterInfo {

    /**
     * A databaseId of 0 marks a general counter that is not tied to any database.
     */
    private final int databaseId;
    private final String[] categories;
    private final double value;

    /**
     * Creates a counter info with provided categories. The categories can be up to 6 names.
     * <p>
     * Using this constructor sets the database ID to zero, marking the counter as general (not related to any database).
     * If you have valid {@code databaseId}, please use {@link #SwipCounterInfo(int, double, String...)} constructor.
     *
     * @param value         Value of the counter to be uploaded to SWIP
     * @param categoryNames Names of the categories to be uploaded to SWIP; more than 6 names are rejected.
     */
    public SwipCounterInfo(double value, @NotNull String... categoryNames) {
        this(0, value, categoryNames);
    }

    /**
     * Creates a counter info with provided categories. The categories can be up to 6 names.
     * <p>
     * There can be up to six categories for each counter; missing categories are padded by {@code null} values.
     *
     * @param databaseId    Unique ID of the database; zero value can be used for counters with no specific related database.
     * @param value         Value of the counter to be uploaded to SWIP
     * @param categoryNames Names of the categories to be uploaded to SWIP; more than 6 names are rejected.
     * @throws IllegalArgumentException If more than 6 category names are given.
     */
    public SwipCounterInfo(int databaseId, double value, @NotNull String... categoryNames) {
        this.databaseId = databaseId;
        this.value = value;
        // A null varargs array is accepted despite @NotNull and gives six null categories.
        if (categoryNames == null) {
            categories = new String[6];
        } else if (categoryNames.length > 6) {
            throw new IllegalArgumentException("SWIP counters support up to 6 categories.");
        } else {
            // Pads with nulls to exactly 6 entries and copies the array, so later changes by the
            // caller do not affect it; the getters rely on this length of 6.
            categories = Arrays.copyOf(categoryNames, 6);
        }
    }

    /**
     * Returns the unique identifier of the database (in SWIP context) to which the counter belongs to.
     *
     * @return Database unique identifier.
     */
    public int getDatabaseId() {
        return databaseId;
    }

    /**
     * Gets the first category name.
     *
     * @return Name of the first category or {@code null} if not defined.
     */
    public String getCategory1() {
        return categories[0];
    }

    /**
     * Gets the second category name.
     *
     * @return Name of the second category or {@code null} if not defined.
     */
    public String getCategory2() {
        return categories[1];
    }

    /**
     * Gets the third category name.
     *
     * @return Name of the third category or {@code null} if not defined.
     */
    public String getCategory3() {
        return categories[2];
    }

    /**
     * Gets the fourth category name.
     *
     * @return Name of the fourth category or {@code null} if not defined.
     */
    public String getCategory4() {
        return categories[3];
    }

    /**
     * Gets the fifth category name.
     *
     * @return Name of the fifth category or {@code null} if not defined.
     */
    public String getCategory5() {
        return categories[4];
    }

    /**
     * Gets the sixth category name.
     *
     * @return Name of the sixth category or {@code null} if not defined.
     */
    public String getCategory6() {
        return categories[5];
    }

    /**
     * Gets the counter's value.
     *
     * @return Counter value.
     */
    public double getValue() {
        return value;
    }

}
