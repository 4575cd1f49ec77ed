package com.zaltadex.idc.database.metrics.domain;

/**
 * This class is used to hold meta data about the row based metrics value, e.g.; new commits, requests per second, etc.
 */
public class RowBasedMetricsVariableName {

    /**
     * Name of the variable, e.g.: commits, tps (transactions per second)
     */
    private String variableName;

    /**
     * The {@link RowBasedMetricsCalculationType} enum value for the variable name.
     */
    private RowBasedMetricsCalculationType calculationType;

    /**
     * Raw String value for the calculation type, the {@link RowBasedMetricsCalculationType} enum and this raw String
     * field must match (case insensitive)
     */
    private String rawCalculationType;

    /**
     * Returns the Name of this metric
     *
     * @return the Name of this metric
     */
    public String getName() {
        return variableName;
    }

    /**
     * Sets the value for getName()
     *
     * @param variableName the name of the variable
     */
    public void setName(String variableName) {
        this.variableName = variableName;
    }

    /**
     * Returns the raw Calculation type for this metric
     *
     * @return the raw Calculation type for this metric
     */
    public String getCalculationType() {
        return rawCalculationType;
    }

    /**
     * Sets the value for the calculationType field, case agnostic.
     *
     * @param calculationType the Calculation type
     * @throws IllegalArgumentException if the calculationType String parameter is null or does not match one of the
     *         {@link RowBasedMetricsCalculationType} enum names
     */
    public void setCalculationType(String calculationType) {
        // The raw text is stored before validation, so an unknown name still leaves it set while
        // the enum field keeps its previous value.
        this.rawCalculationType = calculationType;
        if (calculationType != null) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, for
            // example "rate" when no RATE exists.
            this.calculationType = RowBasedMetricsCalculationType.valueOf(calculationType.toUpperCase());
        } else {
            throw new IllegalArgumentException("Row based calculation type can't be null");
        }
    }

    public RowBasedMetricsCalculationType getRowBasedMetricsCalculationType() {
        return this.calculationType;
    }

}
