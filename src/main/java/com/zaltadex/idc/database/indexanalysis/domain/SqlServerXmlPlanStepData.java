/*
 * Holds one step of a SQL Server XML query plan, assembled field by field through the nested
 * builder. The builder parses numeric text leniently and creates each string list only when its
 * first entry is added. Through needsMoreInfo() it reports whether any predicate or seek predicate
 * has been seen yet. The built step keeps those lists as they are, with getters turning an absent
 * list into an empty one, and compares by value across all fields.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SqlServerXmlPlanStepData {
    
    /**
     * 0 when the builder's input could not be parsed as an int.
     */
    private final int stepNumber;
    /**
     * Kept as a double because the parsed text may hold a fraction; 0.0 when unparseable.
     */
    private final double estimatedRows;
    private final boolean estimatedRowsRead;
    /**
     * Object set through setSqlObject; may be null, which toString prints as empty text.
     */
    private final ObjectName dbObject;
    private final String stepOperation;
    private final boolean lookupExist;
    private boolean spoolExists;
    private boolean parallelExists;

    /**
     * Each of the three lists is null when the builder received no entry of that kind, never
     * empty.
     */
    private final List<String> predicates;

    private final List<String> seekPredicates;

    private final List<String> additionalInfo;

    private SqlServerXmlPlanStepData(SqlServerXmlPlanStepDataBuilder builder) {
        this.stepNumber = builder.stepNumber;
        this.estimatedRows = builder.estimatedRows;
        this.estimatedRowsRead = builder.estimatedRowsRead;
        this.dbObject = builder.sqlObject;
        this.stepOperation = builder.stepOperation;
        this.lookupExist = builder.lookupExist;
        this.spoolExists = builder.spoolExists;
        this.parallelExists = builder.parallelExists;
        this.predicates = builder.predicates;
        this.seekPredicates = builder.seekPredicates;
        this.additionalInfo = builder.additionalInfo;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public double getEstimatedRows() {
        return estimatedRows;
    }

    public boolean getEstimatedRowsRead() {
        return estimatedRowsRead;
    }

    public ObjectName getStepObject() {
        return dbObject;
    }

    public String getStepOperation() {
        return stepOperation;
    }

    public boolean getLookupExist() {
        return lookupExist;
    }

    public boolean getSpoolExists() {
        return spoolExists;
    }

    public boolean getParallelExists() {
        return parallelExists;
    }

    /**
     * Returns the stored list itself, not a copy, when present.
     */
    public List<String> getPredicates() {
        if (this.predicates == null) {
            return Collections.emptyList();
        }
        return this.predicates;
    }

    public List<String> getSeekPredicates() {
        if (this.seekPredicates == null) {
            return Collections.emptyList();
        }
        return this.seekPredicates;
    }

    public List<String> getInformationalReferences() {
        if (this.additionalInfo == null) {
            return Collections.emptyList();
        }
        return this.additionalInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SqlServerXmlPlanStepData that = (SqlServerXmlPlanStepData) o;
        // Compares the raw list fields, so two steps are equal only if both lack a list or both
        // hold equal lists. estimatedRows is compared with Double.compare, which treats NaN as
        // equal to itself.
        return stepNumber == that.stepNumber &&
                Double.compare(that.estimatedRows, estimatedRows) == 0 &&
                estimatedRowsRead == that.estimatedRowsRead && 
                lookupExist == that.lookupExist &&
                spoolExists == that.spoolExists && 
                parallelExists == that.parallelExists &&
                Objects.equals(dbObject, that.dbObject) &&
                Objects.equals(stepOperation, that.stepOperation) &&
                Objects.equals(predicates, that.predicates) &&
                Objects.equals(seekPredicates, that.seekPredicates) &&
                Objects.equals(additionalInfo, that.additionalInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepNumber, estimatedRows, estimatedRowsRead, dbObject, stepOperation, lookupExist,
                spoolExists, parallelExists, predicates, seekPredicates, additionalInfo);
    }

    @Override
    public String toString() {
        // Leaves out estimatedRowsRead and the informational references; a null list prints as
        // null.
        return getClass().getSimpleName() + " [stepNumber=" + stepNumber + ", dbObject='" + Optional.ofNullable(dbObject).map(ObjectName::getFullyQualifiedObjectName).orElse("") + "', stepOperation='"
                + stepOperation + "', estimatedRows=" + estimatedRows + ", lookupExist=" + lookupExist
                + ", spoolExists=" + spoolExists + ", parallelExists=" + parallelExists + ", predicates=" + predicates + ", seekPredicates=" + seekPredicates + "]";
    }

    /**
     * Fields keep Java defaults until set; setters return this for chaining except setSqlObject,
     * which returns nothing.
     */
    public static class SqlServerXmlPlanStepDataBuilder {

        private int stepNumber;
        private double estimatedRows;
        private boolean estimatedRowsRead;
        private ObjectName sqlObject;
        private String stepOperation;
        private boolean lookupExist;
        private boolean spoolExists;
        private boolean parallelExists;

        private List<String> predicates;
        private List<String> seekPredicates;
        private List<String> additionalInfo;

        /**
         * Any parse failure, including null, blank or "1.5", is swallowed and leaves the previous
         * value, 0 on a fresh builder; "7" sets 7.
         */
        public SqlServerXmlPlanStepDataBuilder setStepNumber(final String stepNumber) {
            try {
                this.stepNumber = Integer.parseInt(stepNumber);
            } catch (Exception e) {
                // do nothing
            }
            return this;
        }

        /**
         * Same lenient parsing as a double: "12.5" gives 12.5, while "abc" or null leaves the
         * previous value.
         */
        public SqlServerXmlPlanStepDataBuilder setEstimatedRows(final String estimatedRows) {
            try {
                this.estimatedRows = Double.parseDouble(estimatedRows);
            } catch (Exception e) {
                // do nothing
            }
            return this;
        }

        public SqlServerXmlPlanStepDataBuilder setEstimatedRowsRead(final boolean estimatedRowsRead) {
            this.estimatedRowsRead = estimatedRowsRead;
            return this;
        }

        /**
         * Returns void, so it must be called as its own statement rather than inside a chain.
         */
        public void setSqlObject(final ObjectName sqlObject) {
            this.sqlObject = sqlObject;
        }

        public SqlServerXmlPlanStepDataBuilder setStepOperation(final String stepOperation) {
            this.stepOperation = stepOperation;
            return this;
        }

        public SqlServerXmlPlanStepDataBuilder setLookupExist(final boolean lookupExist) {
            this.lookupExist = lookupExist;
            return this;
        }

        public SqlServerXmlPlanStepDataBuilder setSpoolExists(final boolean spoolExists) {
            this.spoolExists = spoolExists;
            return this;
        }

        public SqlServerXmlPlanStepDataBuilder setParallelExists(final boolean parallelExists) {
            this.parallelExists = parallelExists;
            return this;
        }

        /**
         * Creates the list on first use, which is what moves needsMoreInfo() from true to false; a
         * null argument is still stored.
         */
        public SqlServerXmlPlanStepDataBuilder addPredicate(final String predicate) {
            if (this.predicates == null) {
                this.predicates = new ArrayList<>();
            }
            this.predicates.add(predicate);
            return this;
        }

        /**
         * Same lazy creation for seek predicates; this also clears needsMoreInfo().
         */
        public SqlServerXmlPlanStepDataBuilder addSeekPredicate(final String seekPredicate) {
            if (this.seekPredicates == null) {
                this.seekPredicates = new ArrayList<>();
            }
            this.seekPredicates.add(seekPredicate);
            return this;
        }

        /**
         * Informational references are created lazily too but have no effect on needsMoreInfo().
         */
        public SqlServerXmlPlanStepDataBuilder addInformationalReference(final String additionalInfo) {
            if (this.additionalInfo == null) {
                this.additionalInfo = new ArrayList<>();
            }
            this.additionalInfo.add(additionalInfo);
            return this;
        }

        /**
         * Hands the builder's list instances to the step without copying them.
         */
        public SqlServerXmlPlanStepData build() {
            return new SqlServerXmlPlanStepData(this);
        }

        /**
         * True while neither a predicate nor a seek predicate has been added, whatever
         * informational references exist.
         */
        public boolean needsMoreInfo() {
            return this.predicates == null && this.seekPredicates == null;
        }

        /**
         * Returns the object set so far, or null before setSqlObject.
         */
        public ObjectName getObject() {
            return this.sqlObject;
        }

    }


}
