/*
 * Holds one step of a SQL statement's query plan, created only through the nested
 * PlanStepDataBuilder. The builder collects the plan and statement hashes, names, flags and typed
 * predicates, and build() derives the predicate warning flag. The private constructor then strips
 * square brackets from the names and replaces a null predicate list with an empty one. Accessors
 * wrap nullable names in Optional and classify the step by step number, index name and lookup
 * flag. They also lazily create and cache ObjectName values for the step's object and for its
 * table.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Class that holds query plan data of a SQL statement
 *
 */
public class PlanStepData {

    /**
     * Hash of the plan this step belongs to; together with sqlHash it is fixed by the builder
     * constructor and no setter can change it.
     */
    private final long planHash;

    private final long sqlHash;

    /**
     * Set through excluded(); defaults to false in the builder.
     */
    private final boolean exclude;

    private final long waitTimeInSecs;

    /**
     * A negative value marks a missing-index entry instead of a real plan step; every
     * classification method below checks this first.
     */
    private final int stepNumber;

    /**
     * This and the next three names hold the builder's values with every square bracket removed,
     * and may be null.
     */
    private final String databaseName;

    private final String schemaName;

    private final String tableName;

    private final String indexName;

    private final String operation;

    private final String option;

    private final long rows;

    private final boolean estimatedRowsRead;

    /**
     * Has no builder setter; build() computes it from the predicate values.
     */
    private final boolean predicateWarningsExist;

    private final boolean lookupExist;

    private final boolean spoolExist;

    private final boolean parallelExists;

    private final Timestamp timestamp; 


    /**
     * Never null: the constructor substitutes an empty list.
     */
    private final List<Predicate> predicates;

    /**
     * Null until the first getObjectName() call, then cached; the fields it is built from never
     * change, so the cached value stays consistent with them.
     */
    private ObjectName objectName = null;

    /**
     * Same lazy cache for getTableObjectName().
     */
    private ObjectName tableObjectName = null;

    /**
     * Reads every field from the builder; warningsExist there must already be computed, which
     * build() does right before calling this.
     */
    private PlanStepData(PlanStepDataBuilder builder) {
        this.planHash = builder.planHash;
        this.sqlHash = builder.sqlHash;
        this.exclude = builder.exclude;
        this.waitTimeInSecs = builder.waitTimeInSecs;
        this.stepNumber = builder.stepNumber;
        // Stripping here means the getters, toString and both ObjectName values all see names like
        // dbo instead of [dbo].
        this.databaseName = removeBrackets(builder.databaseName);
        this.schemaName = removeBrackets(builder.schemaName);
        this.tableName = removeBrackets(builder.tableName);
        this.indexName = removeBrackets(builder.indexName);
        this.operation = builder.operation;
        this.option = builder.option;
        this.rows = builder.rows;
        this.estimatedRowsRead = builder.estimatedRowsRead;
        this.predicateWarningsExist = builder.warningsExist;
        this.lookupExist = builder.lookupExist;
        this.spoolExist = builder.spoolExist;
        this.parallelExists = builder.parallelExists;
        this.timestamp = builder.timestamp;
        this.predicates = Optional.ofNullable(builder.predicates).orElse(new ArrayList<>());
    }

    public long getPlanHash() {
        return planHash;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public boolean isExcluded() {
        return exclude;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public Optional<String> getDatabaseName() {
        return Optional.ofNullable(databaseName);
    }

    public Optional<String> getSchemaName() {
        return Optional.ofNullable(schemaName);
    }

    public Optional<String> getTableName() {
        return Optional.ofNullable(tableName);
    }

    public Optional<String> getIndexName() {
        return Optional.ofNullable(indexName);
    }

    public String getOperation() {
        return operation;
    }

    public Optional<String> getOption() {
        return Optional.ofNullable(option);
    }

    /**
     * Upper-cases and trims operation and option and joins them with one space only when the
     * option passes StringUtils.hasText. For example, operation " Index Seek " with option
     * "ordered" gives "INDEX SEEK ORDERED", and with no option gives "INDEX SEEK". The operation
     * must not be null.
     */
    public String getStepDescription() {
        final String optionStr = this.getOption().orElse("").toUpperCase().trim();
        return this.operation.toUpperCase().trim() + (StringUtils.hasText(optionStr) ? " " : "") + optionStr;
    }

    public long getRows() {
        return rows;
    }

    public boolean getEstimatedRowsRead() {
        return estimatedRowsRead;
    }

    public long getWaitTimeInSecs() {
        return waitTimeInSecs;
    }

    public boolean isPredicateWarningsExist() {
        return predicateWarningsExist;
    }

    public boolean isLookupExist() {
        return lookupExist;
    }

    public boolean isSpoolExist() {
        return spoolExist;
    }

    public boolean isParallelExists() {
        return parallelExists;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public List<Predicate> getPredicates() {
        return predicates;
    }

    /**
     * Negative step numbers are reserved for missing-index entries, so such a step is never a
     * table or index step.
     */
    public boolean isMissingIndex() {
        return this.stepNumber < 0;
    }

    /**
     * For a non-negative step number exactly one of isTableStep and isIndexStep holds, decided by
     * whether an index name is present. Index steps are further split by lookupExist: step 3 on
     * index IX_a with a lookup is a non-covering index step.
     */
    public boolean isTableStep() {
        return this.stepNumber >= 0 && !this.getIndexName().isPresent();
    }

    public boolean isIndexStep() {
        return this.stepNumber >= 0 && this.getIndexName().isPresent();
    }

    public boolean isCoveringIndexStep() {
        return this.stepNumber >= 0 && this.getIndexName().isPresent() && !this.lookupExist;
    }

    public boolean isNonCoveringIndexStep() {
        return this.stepNumber >= 0 && this.getIndexName().isPresent() && this.lookupExist;
    }

    /**
     * Passes absent name parts to the helper as null rather than as empty strings.
     */
    public String getFullyQualifiedObjectName() {
        return IndexAnalysisUtils.getFullyQualifiedObjectName(this.getDatabaseName().orElse(null), this.getSchemaName().orElse(null), this.getTableName().orElse(null), this.getIndexName().orElse(null));
    }

    /**
     * Built from all four name parts, with any absent part passed as null; for a table step the
     * index part is therefore null.
     */
    public ObjectName getObjectName() {
        if (this.objectName == null) {
            this.objectName = new ObjectName(this.getDatabaseName().orElse(null), this.getSchemaName().orElse(null), this.getTableName().orElse(null), this.getIndexName().orElse(null));
        }
        return this.objectName;
    }

    /**
     * Always leaves the index part null, so every step on the same database, schema and table
     * yields an ObjectName with the same four parts whichever index it used.
     */
    public ObjectName getTableObjectName() {
        if (this.tableObjectName == null) {
            this.tableObjectName = new ObjectName(this.getDatabaseName().orElse(null), this.getSchemaName().orElse(null), this.getTableName().orElse(null), null);
        }
        return this.tableObjectName;
    }

    /**
     * Removes every [ and ] anywhere in the string, not only at the ends: "[dbo]" becomes "dbo"
     * and "[a].[b]" becomes "a.b"; null stays null.
     */
    private static String removeBrackets(final String str) {
        if (str != null) {
            return str.replace("[", "").replace("]", "");
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Absent names and option print as empty text, and each predicate prints as [TYPE, value],
        // joined with commas.
        builder.append(getClass().getSimpleName()).append(" [planHash=").append(planHash)
                .append(", sqlHash=").append(sqlHash)
                .append(", exclude=").append(exclude)
                .append(", waitTimeInSecs=").append(waitTimeInSecs)
                .append(", stepNumber=").append(stepNumber)
                .append(", rows=").append(rows)
                .append(", estimatedRowsRead=").append(estimatedRowsRead)
                .append(", databaseName=").append(this.getDatabaseName().orElse(""))
                .append(", schemaName=").append(this.getSchemaName().orElse(""))
                .append(", tableName=").append(this.getTableName().orElse(""))
                .append(", indexName=").append(this.getIndexName().orElse(""))
                .append(", operation=").append(operation)
                .append(", option=").append(this.getOption().orElse(""))
                .append(", predicateWarningsExist=").append(predicateWarningsExist)
                .append(", lookupExist=").append(lookupExist)
                .append(", spoolExist=").append(spoolExist)
                .append(", parallelExists=").append(parallelExists)
                .append(", timestamp=").append(timestamp)
                .append(", predicates=").append(predicates.stream().map(p -> "[" + p.getType() + ", " + p.getValue() + "]").collect(Collectors.joining(", ")))
                .append("]");
        return builder.toString();
    }

    /**
     * Mutable collector for one step; every setter returns this so calls can be chained, and
     * values not set keep Java defaults (0, false, null).
     */
    public static class PlanStepDataBuilder {

        private final long planHash;

        private final long sqlHash;

        private boolean exclude = false;

        private long waitTimeInSecs;

        private int stepNumber;

        private String databaseName;

        private String schemaName;

        private String tableName;

        private String indexName;

        private String operation;

        private String option;

        private long rows;

        private boolean estimatedRowsRead;

        private boolean warningsExist;

        private boolean lookupExist;

        private boolean spoolExist;

        private boolean parallelExists;

        private Timestamp timestamp;

        /**
         * Appended to by predicates, predicatesStr, seekPredicates and informationalReferences in
         * the order they are called; it is never replaced after construction.
         */
        private final List<Predicate> predicates;

        /**
         * Starts a builder for a new step; the two hashes cannot be changed later.
         */
        public PlanStepDataBuilder(final long planHash, final long sqlHash) {
            this.sqlHash = sqlHash;
            this.planHash = planHash;
            this.predicates = new ArrayList<>();
        }

        /**
         * Takes over a built step's values so a variant can be made. Exclude is not taken over and
         * stays false unless excluded() is called. The predicate list is the step's own list
         * instance, not a copy, so predicates added through this builder also appear in the source
         * step's list. Names arrive already stripped of brackets.
         */
        public PlanStepDataBuilder(PlanStepData planStep) {
            this.planHash = planStep.planHash;
            this.sqlHash = planStep.sqlHash;
            this.waitTimeInSecs = planStep.waitTimeInSecs;
            this.stepNumber = planStep.stepNumber;
            this.databaseName = planStep.databaseName;
            this.schemaName = planStep.schemaName;
            this.tableName = planStep.tableName;
            this.indexName = planStep.indexName;
            this.operation = planStep.operation;
            this.option = planStep.option;
            this.rows = planStep.rows;
            this.estimatedRowsRead = planStep.estimatedRowsRead;
            this.warningsExist = planStep.predicateWarningsExist;
            this.lookupExist = planStep.lookupExist;
            this.spoolExist = planStep.spoolExist;
            this.parallelExists = planStep.parallelExists;
            this.timestamp = planStep.timestamp;
            this.predicates = planStep.predicates;
        }

        public PlanStepDataBuilder excluded(final boolean exclude) {
            this.exclude = exclude;
            return this;
        }

        public PlanStepDataBuilder waitTimeInSecs(final long waitTimeInSecs) {
            this.waitTimeInSecs = waitTimeInSecs;
            return this;
        }

        public PlanStepDataBuilder stepNumber(final int stepNumber) {
            this.stepNumber = stepNumber;
            return this;
        }

        public PlanStepDataBuilder databaseName(final String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public PlanStepDataBuilder schemaName(final String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        public PlanStepDataBuilder tableName(final String tableName) {
            this.tableName = tableName;
            return this;
        }

        public PlanStepDataBuilder indexName(final String indexName) {
            this.indexName = indexName;
            return this;
        }

        public PlanStepDataBuilder operation(final String operation) {
            this.operation = operation;
            return this;
        }

        public PlanStepDataBuilder option(final String option) {
            this.option = option;
            return this;
        }

        public PlanStepDataBuilder rows(final long rows) {
            this.rows = rows;
            return this;
        }

        public PlanStepDataBuilder estimatedRowsRead(final boolean estimatedRowsRead) {
            this.estimatedRowsRead = estimatedRowsRead;
            return this;
        }

        public PlanStepDataBuilder lookupExist(final boolean lookupExist) {
            this.lookupExist = lookupExist;
            return this;
        }

        public PlanStepDataBuilder spoolExist(final boolean spoolExist) {
            this.spoolExist = spoolExist;
            return this;
        }

        public PlanStepDataBuilder parallelExists(final boolean parallelExists) {
            this.parallelExists = parallelExists;
            return this;
        }

        public PlanStepDataBuilder timestamp(final Timestamp timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Appends all given predicates with their types unchanged.
         */
        public PlanStepDataBuilder predicates(final List<Predicate> predicates) {
            this.predicates.addAll(predicates);
            return this;
        }

        /**
         * Wraps each string as an OTHER predicate; a null or empty list adds nothing.
         */
        public PlanStepDataBuilder predicatesStr(final List<String> predicateStrs) {
            if (predicateStrs != null && !predicateStrs.isEmpty()) {
                predicateStrs.forEach(s -> this.predicates.add(new Predicate(PredicateType.OTHER, s)));
            }
            return this;
        }

        /**
         * Same as predicatesStr but tags each string as SEEK.
         */
        public PlanStepDataBuilder seekPredicates(List<String> seekPredicateStrs) {
            if (seekPredicateStrs != null && !seekPredicateStrs.isEmpty()) {
                seekPredicateStrs.forEach(s -> this.predicates.add(new Predicate(PredicateType.SEEK, s)));
            }
            return this;
        }

        /**
         * Same again with the INFO type.
         */
        public PlanStepDataBuilder informationalReferences(List<String> informationalReferences) {
            if (informationalReferences != null && !informationalReferences.isEmpty()) {
                informationalReferences.forEach(s -> this.predicates.add(new Predicate(PredicateType.INFO, s)));
            }
            return this;
        }

        public PlanStepData build() {
            // predicate warnings are derived from implicit conversions found in the predicates
            this.warningsExist = false;
            if (this.predicates != null && !this.predicates.isEmpty()) {
                // The match is a case-sensitive substring test on each predicate value. A value
                // containing CONVERT_IMPLICIT(int,[c1],0) sets the flag while convert_implicit
                // does not, and an empty list leaves it false.
                this.warningsExist = predicates.stream().anyMatch(predicate -> predicate.getValue().contains("CONVERT_IMPLICIT"));
            }
            return new PlanStepData(this);
        }
    }

}
