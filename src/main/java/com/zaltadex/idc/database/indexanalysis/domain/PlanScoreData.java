package com.zaltadex.idc.database.indexanalysis.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scores the steps of one execution plan. The constructor sorts the steps by type and decides
 * whether object sizes are needed. calculateScores then shares the plan's wait time among its
 * steps.
 */
public class PlanScoreData {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanScoreData.class);

    private final long planHash;
    private final List<PlanStepDataScore> planStepDataScored;
    private final Set<ObjectName> objectNameSet;
    private final PlanStepCounter stepCounter;

    /*
     Reason why more information is or isn't needed for scoring
     More information needed = 0
     Plan w/only missing index steps = 1
     Plan w/only one unique table and no index steps = 2
     Plan w/only one unique covering index and no table or non-covering index steps = 3
     */
    private int infoNeeded = 0;
    private long totalSizeInKb = 0L;

    public PlanScoreData(long planHash, List<PlanStepData> planSteps) {
        this.planStepDataScored = new ArrayList<>();
        this.objectNameSet = new HashSet<>();
        this.stepCounter = new PlanStepCounter();
        this.planHash = planHash;
        processData(planSteps);
    }

    /**
     * Returns the live set. It is empty when the plan fits one of the shortcut shapes.
     */
    public Collection<ObjectName> getAdditionalObjectNames() {
        return this.objectNameSet;
    }

    public List<PlanStepDataScore> getPlanStepDataScored() {
        return this.planStepDataScored;
    }

    /**
     * Returns <code>true</code> if more information is needed to calculate scores otherwise <code>false</code>.
     *
     * @return <code>true</code> if more information is needed to calculate scores otherwise <code>false</code>.
     */
    protected boolean needsMoreInformation() {
        // infoNeeded is only set inside needsAdditionalInfo, which processData calls only when
        // planSteps is not null. A null list leaves 0 here, so the plan is reported as needing
        // more information.
        return this.infoNeeded == 0;
    }

    /**
     * Populates the PlanStepData instances for plan scoring.
     *
     * @param planSteps A List of PlanStepData instances for scoring.
     */
    private void processData(List<PlanStepData> planSteps) {
        if (planSteps == null) {
            return;
        }

        // Excluded steps are neither counted nor scored, so they never reach calculateScores or
        // printResults.
        for (PlanStepData planStepData : planSteps) {
            // Skip if this step is excluded from scoring
            if (planStepData.isExcluded()) {
                continue;
            }

            // Count the types of steps in this plan
            stepCounter.addStep(planStepData);

            // Keep ALL PlanStepData objects regardless of their usability for scoring
            PlanStepDataScore planStepDataScore = new PlanStepDataScore(planStepData);
            planStepDataScored.add(planStepDataScore);
        }

        // Make a copy of the ObjectNames for building object data objects.
        if (stepCounter.needsAdditionalInfo()) {
            Set<ObjectName> objectNames;
            // These key sets belong to the counter's maps. They are copied into objectNameSet and
            // not held directly.
            objectNames = stepCounter.tableStepsMap.keySet();
            this.objectNameSet.addAll(objectNames);

            objectNames = stepCounter.coveringIndexStepsMap.keySet();
            this.objectNameSet.addAll(objectNames);

            objectNames = stepCounter.nonCoveringIndexStepsMap.keySet();
            for (ObjectName nonCoveringIndexObjectName : objectNames) {
                this.objectNameSet.add(nonCoveringIndexObjectName); // non-covering index
                // Builds the name of the table behind a non-covering index, with no index part.
                // This key is needed so the table row count can be looked up for the bump in
                // scoreAdditional.
                ObjectName nonCoveringTableObjectName = new ObjectName(
                        nonCoveringIndexObjectName.getDatabaseName().orElse(null),
                        nonCoveringIndexObjectName.getSchemaName().orElse(null),
                        nonCoveringIndexObjectName.getTableName(),
                        null);
                if (!this.objectNameSet.contains(nonCoveringTableObjectName)) {
                    this.objectNameSet.add(nonCoveringTableObjectName);
                }
            }
        }
    }

    /**
     * Calculates scores for each step in this plan using the following:
     * <ul>
     * <li>Table Step: <code>((<i>table size</i> / <i>total size</i>) * <i>step waitTimeInSecs</i>) </code></li>
     * <li>Covering Index Step: <code>((<i>index size</i> / <i>total size</i>) * <i>step waitTimeInSecs</i>) </code></li>
     * <li>Non-Covering Index Step: <code>(((<i>index size</i> / <i>total size</i>) * <i>step waitTimeInSecs</i>) * <i>bump</i>) </code></li>
     * <li>Missing Index: <code><i>step waitTimeInSecs * miMultiplier</i></code></li>
     * </ul>
     * <br>
     * Where <i>total size</i> is calculated using all unique object sizes within the plan steps.<br>
     * Where <i>bump</i> is calculated using <code><i>(stepRows (<i>[non-covering index step]</i>) / tableRows <i>([table coverage] or [unique scan])</i>) + 1 </i></code>
     *
     * @param objectDataMap A Map of ObjectData instances used for score calculations.
     * @param defaultPercentage The multiplier applied to the wait time when no size based score can be calculated.
     */
    public void calculateScores(Map<ObjectName, ObjectData> objectDataMap, double defaultPercentage) {
        // Scoring by size runs only when processData found the plan needs object data (infoNeeded
        // == 0); the three shortcut plan shapes always use scoreSimple.
        if (needsMoreInformation()) {
            int foundObjectDataCnt = 0;
            int stepsRequiringObjectDataCnt = 0;
            // Reset so that a repeated call does not add sizes on top of an earlier total.
            this.totalSizeInKb = 0;
            // Iterate the plan steps to determine overall size
            for (PlanStepDataScore planStepDataScore : planStepDataScored) {
                PlanStepData planStepData = planStepDataScore.getPlanStepData();

                if (planStepData.isMissingIndex()) {
                    continue;
                }
                // Counts every non-missing-index step, so an object used by several steps adds its
                // size once per step to the total.
                stepsRequiringObjectDataCnt++;
                ObjectName objectName = planStepData.getObjectName();
                ObjectData objectData = objectDataMap.get(objectName);
                if (objectData != null) {
                    this.totalSizeInKb += objectData.getSize();
                    // This counter goes up when object data is found, so zero means no step had
                    // any data.
                    foundObjectDataCnt++;
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Missed this object {}\n{}", planStepData.getFullyQualifiedObjectName(),
                                planStepData);
                    }
                }
            }

            // Falls back to simple scoring only when steps needed object data and none was found.
            // A plan with no such steps goes to scoreAdditional, which then scores only missing
            // index steps or nothing.
            if (stepsRequiringObjectDataCnt > 0 && foundObjectDataCnt == 0) {
                LOGGER.trace("No object data found for any steps, using simple scoring method");
                scoreSimple(defaultPercentage);
            } else {
                scoreAdditional(objectDataMap, defaultPercentage);
            }
        } else {
            scoreSimple(defaultPercentage);
        }

        if (LOGGER.isTraceEnabled()) {
            // printResults builds a long string, so it runs only when trace logging is on.
            LOGGER.trace(printResults(objectDataMap, defaultPercentage));
        }
    }

    /**
     * Scores STEP with available INDEX and TABLE size info
     *
     * @param objectDataMap A Map of ObjectData instances used for score calculations.
     */
    private void scoreAdditional(Map<ObjectName, ObjectData> objectDataMap, double defaultPercentage) {
        // Iterate the plan steps and assign a score
        for (PlanStepDataScore planStepDataScore : planStepDataScored) {
            PlanStepData planStepData = planStepDataScore.getPlanStepData();
            long waitTimeInSecs = planStepData.getWaitTimeInSecs();
            if (planStepData.isMissingIndex()) {
                planStepDataScore.setScore(waitTimeInSecs * defaultPercentage);
            } else {
                double score;
                ObjectName objectName = planStepData.getObjectName();
                ObjectData objectData = objectDataMap.get(objectName);
                if (objectData != null) {
                    long objectSize = 0;
                    // totalSizeInKb comes from calculateScores, which must run its size pass
                    // before this method.
                    long totalSize = this.totalSizeInKb;
                    // Calculate the score based on object size, if available
                    if (totalSize > 0) {
                        objectSize = objectData.getSize();
                        // Example: an object size of 200 with a total of 1000 and 50 seconds of
                        // wait gives a score of 10.
                        score = ((double) objectSize / totalSize) * waitTimeInSecs;
                    } else {
                        score = waitTimeInSecs * defaultPercentage;
                    }
                    if (planStepData.isNonCoveringIndexStep()) {
                        double bump = 0;
                        ObjectName tableObjectName = planStepData.getTableObjectName();
                        ObjectData tableObjectData = objectDataMap.get(tableObjectName);
                        // Without table data the bump is skipped and the size based score stays as
                        // it is.
                        if (tableObjectData != null) {
                            long tableRowCount = tableObjectData.getRowCount();
                            if (tableRowCount > 0) {
                                long stepRowCount = planStepData.getRows();
                                // Example: 500 step rows over 2000 table rows gives a bump of
                                // 0.25, so a score of 10 becomes 12.5.
                                bump = (double) stepRowCount / (double) tableRowCount;
                                score = score * (1 + bump);
                            } else {
                                // Cannot calculate bump, use miMultiplier value
                                score = waitTimeInSecs * defaultPercentage;
                            }
                        }
                    }
                    planStepDataScore.setScore(score);
                } else {
                    planStepDataScore.setScore(waitTimeInSecs * defaultPercentage);
                }
            }
        }
    }

    /**
     * Scores steps using the available step info
     */
    private void scoreSimple(double defaultPercentage) {
        // Missing index steps are left out, so the divisor counts every other scored step.
        // Example: 3 such steps and 30 seconds of wait give each step a score of 10.
        long nonMissingStepCnt = planStepDataScored.stream()
                .filter(s -> !s.getPlanStepData().isMissingIndex())
                .count();
        for (PlanStepDataScore planStepDataScore : planStepDataScored) {
            PlanStepData planStepData = planStepDataScore.getPlanStepData();
            long waitTimeInSecs = planStepData.getWaitTimeInSecs();
            double score;
            if (planStepData.isMissingIndex()) {
                score = waitTimeInSecs * defaultPercentage;
            } else {
                // Every non-missing-index step gets the same share, whatever its size.
                score = (double) waitTimeInSecs / (double) nonMissingStepCnt;
            }
            planStepDataScore.setScore(score);
        }
    }

    /**
     * Returns a formatted String containing the results and information used for the scores.
     *
     * @param objectDataMap A Map of ObjectData instances used for score calculations.
     * @return A formatted String containing the results and information used for the scores.
     */
    private String printResults(Map<ObjectName, ObjectData> objectDataMap, double defaultPercentage) {
        String newLine = System.lineSeparator();
        DecimalFormat df = new DecimalFormat("######.###");
        // Set a starting capacity to avoid large resize events.
        StringBuilder sb = new StringBuilder(500);
        sb.append(newLine);
        sb.append("PlanSteps for planHash: ").append(planHash);
        if (!planStepDataScored.isEmpty()) {
            sb.append(", sqlHash: ").append(planStepDataScored.get(0).getPlanStepData().getSqlHash());
            sb.append(", waitTime: ").append(planStepDataScored.get(0).getPlanStepData().getWaitTimeInSecs());
        }
        sb.append(newLine);

        double tempScore = 0;
        HashMap<String, List<Integer>> stepNumMap = new HashMap<>();
        for (PlanStepDataScore planStepDataScore : planStepDataScored) {
            PlanStepData planStepData = planStepDataScore.getPlanStepData();
            String stepNum = planStepData.getStepNumber() + "";
            stepNum = StringUtils.leftPad(stepNum, 3);
            sb.append("  Step: ").append(stepNum).append(" - ").append(planStepData.getOperation());
            if (planStepData.isNonCoveringIndexStep()) {
                sb.append(" (Non-Covering)");
            } else if (planStepData.isCoveringIndexStep()) {
                sb.append(" (Covering)");
            }
            sb.append(newLine);
            sb.append("              ").append("");
            if (planStepData.isTableStep() || planStepData.isMissingIndex()) {
                sb.append("table: [");
            } else {
                sb.append("index: [");
            }
            sb.append(planStepData.getFullyQualifiedObjectName()).append("]");
            // When no more information was needed, scoreSimple was used, so the text shows its
            // formula and not the size based one.
            if (!this.needsMoreInformation()) {
                if (planStepData.isMissingIndex()) {
                    // Log the additional information about this calculation
                    sb.append(newLine);
                    sb.append("              score: ").append(df.format(planStepDataScore.getScore()))
                            .append(" = waitTime (")
                            .append(planStepData.getWaitTimeInSecs()).append(") * miMultiplier (")
                            .append(defaultPercentage)
                            .append(")");
                    sb.append(newLine);
                } else {
                    // Log the additional information about this calculation
                    sb.append(newLine);
                    sb.append("              score: ").append(df.format(planStepDataScore.getScore()))
                            .append(" = waitTime (")
                            .append(planStepData.getWaitTimeInSecs()).append(") / total steps (")
                            .append(stepCounter.getAllPlanSteps().size()).append(")");
                    sb.append(newLine);
                }
            } else if (planStepData.isMissingIndex()) {
                // Log the additional information about this calculation
                sb.append(newLine);
                sb.append("              score: ").append(df.format(planStepDataScore.getScore())).append(" = waitTime (")
                        .append(planStepData.getWaitTimeInSecs()).append(") * miMultiplier (")
                        .append(defaultPercentage)
                        .append(")");
                sb.append(newLine);
            } else {
                ObjectName objectName = planStepData.getObjectName();
                ObjectData objectData = objectDataMap.get(objectName);
                if (objectData != null) {
                    sb.append(", size: ").append(objectData.getSize());
                    if (planStepData.isTableStep()) {
                        sb.append(", rows: ").append(objectData.getRowCount());
                    }

                    double bump = 0;
                    if (planStepData.isNonCoveringIndexStep()) {
                        ObjectName tableObjectName = planStepData.getTableObjectName();
                        sb.append(newLine);
                        sb.append("              table: [").append(tableObjectName.getFullyQualifiedObjectName())
                                .append("]");
                        ObjectData tableObjectData = objectDataMap.get(tableObjectName);
                        if (tableObjectData != null) {
                            sb.append(", table size: ").append(tableObjectData.getSize())
                                    .append(", table rows: ").append(tableObjectData.getRowCount());
                            // A table row count of 0 makes this bump infinite or NaN. The check
                            // before the score text keeps that value out of the unbumped figure.
                            long totalRows = tableObjectData.getRowCount();
                            long stepRows = planStepData.getRows();
                            bump = (double) stepRows / totalRows;
                            bump += 1;

                            sb.append(newLine)
                                    .append("              bump: ")
                                    .append(" (stepRows (").append(stepRows).append(") / tableRows (").append(totalRows)
                                    .append(")) + 1 = ")
                                    .append(bump);
                        } else {
                            sb.append(", No table data found.");
                        }
                    }

                    String prefix = planStepData.isTableStep() ? "table" : "index";
                    // Log the additional information about this calculation
                    sb.append(newLine);
                    sb.append("              score: ").append(df.format(planStepDataScore.getScore())).append(" = ");
                    if (this.totalSizeInKb > 0) {
                        sb.append(prefix).append(" size (").append(objectData.getSize())
                                .append(") / totalSize (")
                                .append(this.totalSizeInKb).append(") * waitTime (")
                                .append(planStepData.getWaitTimeInSecs())
                                .append(")");
                    } else {
                        sb.append("waitTime (").append(planStepData.getWaitTimeInSecs())
                                .append(") * defaultPct (").append(defaultPercentage).append(")");
                    }
                    // bump stays 0 unless a non-covering index step has table data, so the
                    // unbumped score is shown only for those steps.
                    if (bump > 0 && !Double.isInfinite(bump)) {
                        double unbumpedScore = planStepDataScore.getScore() / bump;
                        sb.append(" = ").append(df.format(unbumpedScore));
                        sb.append(" * bump (").append(bump).append(")");
                    }

                    sb.append(newLine);
                } else {
                    sb.append(", No object data found.");
                    // Log the additional information about this calculation
                    sb.append(newLine);
                    // This text shows the simple formula, but scoreAdditional gives a step with no
                    // object data the wait time times defaultPercentage.
                    sb.append("              score: ").append(df.format(planStepDataScore.getScore()))
                            .append(" = waitTime (")
                            .append(planStepData.getWaitTimeInSecs()).append(") / total steps (")
                            .append(stepCounter.getAllPlanSteps().size()).append(")");
                    sb.append(newLine);
                }
            }

            // Groups step numbers by full object name so the log shows which steps share an
            // object.
            String key = planStepData.getFullyQualifiedObjectName();
            List<Integer> sn = stepNumMap.computeIfAbsent(key, k -> new ArrayList<>());
            sn.add(planStepData.getStepNumber());
            tempScore = tempScore + planStepDataScore.getScore();
        }
        // Includes missing index steps, unlike the total steps used as a divisor in scoreSimple.
        sb.append("  Total Steps: ").append(planStepDataScored.size()).append(newLine);
        if (this.totalSizeInKb > 0) {
            sb.append("  Total Size : ").append(this.totalSizeInKb).append(newLine);
        }
        sb.append("  Total Score: ").append(tempScore).append(newLine);

        for (Map.Entry<String, List<Integer>> stepNumEntry : stepNumMap.entrySet()) {
            String objectNameString = stepNumEntry.getKey();
            List<Integer> steps = stepNumEntry.getValue();
            sb.append("  Unique Name: [").append(objectNameString).append("], Steps: ").append(steps).append(newLine);
        }
        sb.append("  tableSteps : ").append(stepCounter.tableStepsMap.size())
                .append(", coveringIndexSteps: ").append(stepCounter.coveringIndexStepsMap.size())
                .append(", nonCoveringIndexSteps: ").append(stepCounter.nonCoveringIndexStepsMap.size())
                .append(", missingIndexSteps: ").append(stepCounter.missingIndexSteps.size())
                .append(newLine);

        // Values follow the infoNeeded codes set in needsAdditionalInfo.
        switch (this.infoNeeded) {
            case 0 -> sb.append("  More Info  : true").append(newLine);
            case 1 ->
                    sb.append("  More Info  : false, plan has only missing index steps").append(newLine);
            case 2 ->
                    sb.append("  More Info  : false, one or more table steps with only one unique table and no index steps")
                            .append(newLine);
            case 3 ->
                    sb.append(
                                    "  More Info  : false, one or more index steps for same covering index and no table steps")
                            .append(newLine);
            default -> sb.append("  Results: Unknown ").append(this.infoNeeded);
        }

        sb.append("================================================================================");
        return sb.toString();
    }

    /**
     * Maps the plan steps by operation type.
     */
    private class PlanStepCounter {

        // Use the ObjectName for keys so the data is a little more usable for troubleshooting.
        private final HashMap<ObjectName, List<PlanStepData>> tableStepsMap;
        private final HashMap<ObjectName, List<PlanStepData>> coveringIndexStepsMap;
        private final HashMap<ObjectName, List<PlanStepData>> nonCoveringIndexStepsMap;
        // Different operation but need this info for the "needsAdditionalInfo" logic to work.  Leaving as a list since unique name isn't meaningful.
        private final List<PlanStepData> missingIndexSteps;

        private PlanStepCounter() {
            tableStepsMap = new HashMap<>();
            coveringIndexStepsMap = new HashMap<>();
            nonCoveringIndexStepsMap = new HashMap<>();
            missingIndexSteps = new ArrayList<>();
        }

        /**
         * Missing index steps are left out, so this is the count of steps that touch a table or an
         * index. The order follows HashMap iteration and is not the plan order.
         */
        private List<PlanStepData> getAllPlanSteps() {
            return Stream.of(tableStepsMap.values(),
                            coveringIndexStepsMap.values(),
                            nonCoveringIndexStepsMap.values())
                    .flatMap(Collection::stream)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        /**
         * Checks run in this order, so a step flagged as a missing index is never counted as a
         * table or an index step. A step that matches no type is not counted here but is still
         * scored.
         */
        private void addStep(PlanStepData planStepData) {
            if (planStepData.isMissingIndex()) {
                missingIndexSteps.add(planStepData);
            } else if (planStepData.isTableStep()) {
                ObjectName objectName = planStepData.getObjectName();
                addToList(tableStepsMap, objectName, planStepData);
            } else if (planStepData.isCoveringIndexStep()) {
                // (using entire object name vs index name in cases where multiple tables share the same index name)
                ObjectName objectName = planStepData.getObjectName();
                addToList(coveringIndexStepsMap, objectName, planStepData);
            } else if (planStepData.isNonCoveringIndexStep()) {
                // (using entire object name vs index name in cases where multiple tables share the same index name)
                ObjectName objectName = planStepData.getObjectName();
                addToList(nonCoveringIndexStepsMap, objectName, planStepData);
            }
        }

        /**
         * Steps on the same object name share one list, so each map's size is the number of unique
         * objects.
         */
        private void addToList(HashMap<ObjectName, List<PlanStepData>> stepsMap,
                               ObjectName objectName,
                               PlanStepData planStepData) {
            stepsMap.computeIfAbsent(objectName, k -> new ArrayList<>()).add(planStepData);
        }

        /**
         * An empty plan matches none of the shortcuts and returns true with an empty name set.
         */
        private boolean needsAdditionalInfo() {
            if (!missingIndexSteps.isEmpty()
                    && tableStepsMap.isEmpty()
                    && coveringIndexStepsMap.isEmpty()
                    && nonCoveringIndexStepsMap.isEmpty()) {
                // Plan consists of all missing index steps
                PlanScoreData.this.infoNeeded = 1;
                return false;
            } else if (tableStepsMap.size() == 1
                    && coveringIndexStepsMap.isEmpty()
                    && nonCoveringIndexStepsMap.isEmpty()) {
                // Plan consists of a single unique table and no index steps
                PlanScoreData.this.infoNeeded = 2;
                return false;
            } else if (coveringIndexStepsMap.size() == 1
                    && nonCoveringIndexStepsMap.isEmpty()
                    && tableStepsMap.isEmpty()) {
                // Plan consists of a single unique covering index and no table steps
                PlanScoreData.this.infoNeeded = 3;
                return false;
            }

            PlanScoreData.this.infoNeeded = 0;
            return true;
        }
    }
}
