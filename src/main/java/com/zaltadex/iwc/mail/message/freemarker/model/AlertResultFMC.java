/*
 * Carries one evaluated result as seven plain strings that are fixed once constructed. Instances
 * come either from the public seven-argument constructor or from builder() followed by setters and
 * build(). Both paths fill the same fields, and the Builder leaves anything unset as null. Unlike
 * the sibling model classes, no field is annotated and the class is not final.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

public class AlertResultFMC {

    private final String parameterName;
    private final String value;
    private final String description;
    private final String status;
    private final String label;
    private final String units;
    private final String category;

    /**
     * All seven parameters are Strings, so swapping two arguments still compiles. The order is
     * parameterName, value, description, status, label, units, category; the Builder avoids
     * relying on position.
     */
    public AlertResultFMC(String parameterName,
                          String value,
                          String description,
                          String status,
                          String label,
                          String units,
                          String category) {
        this.parameterName = parameterName;
        this.value = value;
        this.description = description;
        this.status = status;
        this.label = label;
        this.units = units;
        this.category = category;
    }

    /**
     * Reads the builder's fields at the moment build() runs, so one Builder can produce several
     * instances, each reflecting the setters called so far.
     */
    private AlertResultFMC(Builder builder) {
        parameterName = builder.parameterName;
        value = builder.value;
        description = builder.description;
        status = builder.status;
        label = builder.label;
        units = builder.units;
        category = builder.category;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public String getUnits() {
        return units;
    }

    public String getCategory() {
        return category;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String parameterName;
        private String value;
        private String description;
        private String status;
        private String label;
        private String units;
        private String category;

        private Builder() {
        }

        public Builder setParameterName(final String parameterName) {
            this.parameterName = parameterName;
            return this;
        }

        /**
         * The value is kept as text, so a numeric result has to be formatted by the caller, with
         * units supplied separately through setUnits.
         */
        public Builder setValue(final String value) {
            this.value = value;
            return this;
        }

        public Builder setCategory(final String category) {
            this.category = category;
            return this;
        }

        public Builder setDescription(final String description) {
            this.description = description;
            return this;
        }

        public Builder setStatus(final String status) {
            this.status = status;
            return this;
        }

        public Builder setLabel(final String label) {
            this.label = label;
            return this;
        }

        public Builder setUnits(final String units) {
            this.units = units;
            return this;
        }

        public AlertResultFMC build() {
            return new AlertResultFMC(this);
        }
    }


    @Override
    public String toString() {
        // Every field is printed inside single quotes, so a null field appears as 'null' and
        // cannot be told apart from the literal text null.
        return "AlertResultFMC{" +
                "parameterName='" + parameterName + '\'' +
                ", value='" + value + '\'' +
                ", description='" + description + '\'' +
                ", status='" + status + '\'' +
                ", label='" + label + '\'' +
                ", units='" + units + '\'' +
                ", category='" + category + '\'' +
                '}';
    }
}
