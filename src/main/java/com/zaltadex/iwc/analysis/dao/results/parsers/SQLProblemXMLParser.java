/*
 * Rebuilds one SQL-statement problem from a list of XML result elements. parseProblemNodes reads
 * three fixed leading elements (alarm level, statement hash, total wait figures) and resolves a
 * display name and SQL text through the statement service. It then walks the sibling elements that
 * follow and hands each one, by element name, to a private parse method. Each of those methods
 * reads its section's rank and adjusted priority, builds one analysis data object and attaches it
 * to the shared ProblemSQLStatement, usually only when the section has child entries. The total
 * SQL wait time is stored before any section is parsed, because the wait, increased-wait, hour and
 * dimension sections divide by it.
 */
package com.zaltadex.iwc.analysis.dao.results.parsers;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.analysis.problem.data.sql.ProblemTableScan;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingWaitTime;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLCreatedTmpDiskTablesData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionErrorsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionsForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLFullJoinsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLFullJoinsForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLMissingJoinClause;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLNoIndexUsedData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanAdviceCollection;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanStabilityData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLRowsExaminedRatioData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLRowsExaminedRatioForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLSortMergePassesData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTempTablesCreatedData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTempTablesCreatedForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTimePeriod;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLWaitEvent;
import com.zaltadex.iwc.analysis.problem.data.sql.TableScanPlan;
import com.zaltadex.iwc.analysis.problem.data.sql.TableScanPlans;
import com.zaltadex.iwc.analysis.problem.data.sql.TopHours;
import com.zaltadex.iwc.analysis.problem.data.sql.TopWaitEvents;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.IncreasedSQLWaitEvent;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.IncreasedWaitEventContributions;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.SQLAverageExecutionTimeData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PlanRow;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no parse state between calls, only the two injected services, so each call to
 * parseProblemNodes builds and returns a fresh problem object.
 */
public class SQLProblemXMLParser implements ProblemXMLParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLProblemXMLParser.class);

    /**
     * parseProblemNodes calls this service at its start to look up the name and text for the
     * statement hash, so it must be injected before any parsing; a null service throws a
     * NullPointerException at that first lookup.
     */
    private SqlStatementService sqlStatementService;
    /**
     * Only the table-scan and plan-advice sections use this service, to load plans and advice by
     * plan hash; the other sections parse without it.
     */
    private ExplainPlanService planService;

    public void setExplainPlanService(ExplainPlanService planService) {
        this.planService = planService;
    }

    public void setSqlStatementService(SqlStatementService sqlStatementService) {
        this.sqlStatementService = sqlStatementService;
    }

    @Override
    public ProblemCategory getProblemCategory() {
        return ProblemCategory.SQL;
    }

    @Override
    public Problem parseProblemNodes(MonitoredDatabase db, String id, NodeList nl) {
        Element alNode = (Element) nl.item(0); // alarmLevel
        Element snNode = (Element) nl.item(1); // sqlName
        Element totalWaitAnalysisNode = (Element) nl.item(2); // totalWaitAnalysis

        // The hash is the key for the statement lookup and is also the last-resort display name.
        String sqlHash = snNode.getAttribute("hash");

        SQLProperties sqlProperties = sqlStatementService.getSQLProperties(db, sqlHash);
        String sqlName = sqlProperties.getName();
        // The display name is chosen in this order: the stored name, then the Oracle SQL id when
        // the database is set to display SQL ids, then the raw hash. For example, with no stored
        // name and the flag off, the hash itself becomes the name.
        if (sqlName == null && db.getDisplaySqlId()) {
            sqlName = sqlProperties.getOracleSqlId();
        }
        if (sqlName == null) {
            sqlName = sqlHash;
        }

        SQLText sqlText = sqlProperties.getSQLText();
        ProblemSQLStatement problem = new ProblemSQLStatement(db, id, sqlHash, sqlName, sqlText);
        problem.setAlarmLevel(AlarmLevel.fromString(alNode.getAttribute("alarmLevel")));
        // The actual, weighted and database attributes are required: getAttribute returns an empty
        // string for a missing attribute, Double.parseDouble then throws, and the whole problem
        // fails. They must be set before the section loop, because several sections compute
        // percentages from the total SQL wait time.
        problem.setTotalSqlWaitTime(Double.parseDouble(
                totalWaitAnalysisNode.getAttribute("actual")));
        problem.setWeightedSqlWaitTime(Double.parseDouble(
                totalWaitAnalysisNode.getAttribute("weighted")));
        problem.setTotalDatabaseWaitTime(Double.parseDouble(
                totalWaitAnalysisNode.getAttribute("database")));

        // Unlike the rank on section elements, this rank is optional; an empty value leaves the
        // SQL rank unset on the problem.
        String rank = totalWaitAnalysisNode.getAttribute("rank");
        if (StringUtils.hasText(rank)) {
            problem.setSQLRank(Integer.parseInt(rank));
        }

        // Sections are visited in document order, starting with the sibling right after the
        // total-wait element. An element whose name matches none of the checks below is passed
        // over without effect.
        Element analysisNode = (Element)totalWaitAnalysisNode.getNextSibling();
        while (analysisNode != null) {
            String nodeName = analysisNode.getNodeName();
            // The try is per section, so a malformed section is logged with its name, the problem
            // id and the database name, and the remaining siblings still parse.
            try {
                if (nodeName.equals("averageWaitTimeAnalysis")) {
                    parseAverageWaitTimeAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("waitAnalysis")) {
                    parseWaitAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("hourAnalysis")) {
                    parseHourAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("executionAnalysis")) {
                    parseExecutionAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("joinAnalysis")) {
                    parseJoinAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("blockingAnalysis")) {
                    parseBlockingAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("tableScanAnalysis")) {
                    parseTableScanAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("increasedWaitContributionAnalysis")) {
                    parseIncreasedWaitEvents(problem, analysisNode);
                }
                if (nodeName.equals("planStabilityAnalysis")) {
                    parsePlanStabilityAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("planAdviceAnalysis")) {
                    parsePlanAdviceAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("rowsExaminedRatioAnalysis")) {
                    parseRowsExaminedRatioAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("tempTablesCreatedAnalysis")) {
                    parseTempTablesCreatedAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("sqlFullJoinAnalysis")) {
                    parseSqlFullJoinAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("sqlExecutionErrorsAnalysis")) {
                    parseSqlExecutionErrorsAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("sqlSortMergePassesAnalysis")) {
                    parseSqlSortMergePassesAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("sqlCreatedTmpDiskTables")) {
                    parseSqlCreatedTmpDiskTablesAnalysis(problem, analysisNode);
                }
                if (nodeName.equals("sqlNoIndexUsed")) {
                    parseSqlNoIndexUsedAnalysis(problem, analysisNode);
                }
                // Unlike the other branches, the stats and dimensions elements are not read for
                // rank or adjusted priority; they feed the problem's statistics and top dimension
                // items directly.
                if (nodeName.equals("stats")) {
                    parseStats(problem, analysisNode);
                }
                if (nodeName.equals("dimensions")) {
                    parseDimensions(problem, analysisNode);
                }
            } catch (Exception ex) {
                LOGGER.error("Error parsing [{}] for problem [{}] in database [{}]", nodeName, id, db.getName(), ex);
            }
            analysisNode = (Element)analysisNode.getNextSibling();
        }

        return problem;
    }

    /**
     * Reads the rank and adjusted-priority attributes that each analysis section carries and
     * returns them as {rank, adj}. For example, rank="3" and adj="0.75" give {3.0, 0.75}, and
     * callers cast the first entry back to int. Both attributes are required: a missing one throws
     * NumberFormatException, which the caller's loop catches, dropping that section.
     */
    private double[] getAnalysisAttributeValues(Element node) {
        int rank = Integer.parseInt(node.getAttribute("rank"));
        double adjustedPriority = Double.parseDouble(node.getAttribute("adj"));
        return new double[]{rank, adjustedPriority};
    }

    private void parseIncreasedWaitEvents(ProblemSQLStatement problem, Element analysisNode) {
        // The first child must be the increasedWaits element; any other first child means the
        // section carries nothing to parse, and it is ignored.
        Element icNode = (Element) analysisNode.getFirstChild();
        if (!icNode.getNodeName().equals("increasedWaits")) return;
        NodeList nl = icNode.getChildNodes();
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            // The historical start time comes from the increasedWaits element, not from the
            // section element that holds rank and adj.
            long historicalStartTime = Long.parseLong(icNode.getAttribute("historicalStartTime"));

            IncreasedWaitEventContributions iwc= new IncreasedWaitEventContributions(
                    problem, (int)attributeValues[0], attributeValues[1], historicalStartTime);

            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                String eventId = n.getAttribute("id");
                String eventName = n.getAttribute("name");
                double waitTime = Double.parseDouble(n.getAttribute("waitTime"));
                // The share of the total SQL wait time, as a percentage: for example, a waitTime
                // of 50 against a total of 200 gives 25.0. A zero total yields Infinity or NaN
                // rather than an exception, because this is double division.
                double actual = waitTime / problem.getTotalSqlWaitTime() * 100d;

                String multiplier = n.getAttribute("multiplier");
                // The multiplier defaults to 1.0 when absent, so the weighted wait equals the
                // actual wait. A multiplier of "1.5" on a waitTime of 50 gives a weighted time of
                // 75.
                float multiplierValue = 1.0f;
                if (StringUtils.hasText(multiplier)) {
                    multiplierValue = Float.parseFloat(multiplier);
                }

                boolean newWaitEvent = false;
                String newWaitEventAttr = n.getAttribute("new");
                if (StringUtils.hasText(newWaitEventAttr)) {
                    // Only the exact text "1" marks the event as new. Any other non-empty value,
                    // or an absent attribute, leaves it false.
                    newWaitEvent = "1".equals(newWaitEventAttr) ? true : false;
                }

                IncreasedSQLWaitEvent event = new IncreasedSQLWaitEvent(eventId, eventName);
                event.setActualWaitTime(waitTime);
                event.setPercentOfTotalWaitTime(actual);
                event.setWaitTimeMultiplier(multiplierValue);
                event.setWeightedWaitTime(waitTime * multiplierValue);
                event.setNewWaitEvent(newWaitEvent);

                iwc.addIncreasedWaitEvent(event);
            }

            problem.setIncreasedWaitEventContributions(iwc);
        }
    }

    /**
     * Builds a single SQLMissingJoinClause for the whole section, not one per child element.
     */
    private void parseJoinAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);

            SQLMissingJoinClause missingJoinData = new SQLMissingJoinClause(
                    problem, (int)attributeValues[0], attributeValues[1]);

            // Each child overwrites the same two fields on the one clause object. When several
            // children exist, the last child's statistic type and reads-per-exec are the values
            // that are kept.
            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                missingJoinData.setReadStat(
                        SQLStatisticType.fromInt(Integer.parseInt(n.getAttribute("statTypeId"))));
                missingJoinData.setReadsPerExec(Double.parseDouble(n.getAttribute("readsPerExec")));
            }

            problem.addMissingJoinIssue(missingJoinData);
        }
    }

    /**
     * Each child names a plan hash and says whether it is an XML true plan; its own children list
     * scans by node index, statistic description and value. Only scans whose operation text can be
     * resolved from the loaded plan are kept.
     */
    private void parseTableScanAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() == 0) return; // no plans found here

        MonitoredDatabase db = problem.getDatabase();
        ExplainPlan plan;
        double[] attributeValues = getAnalysisAttributeValues(analysisNode);

        TableScanPlans plans = new TableScanPlans(
                problem, (int) attributeValues[0], attributeValues[1]);
        for (int i = 0; i < nl.getLength(); i++) {
            Element planNode = (Element) nl.item(i);
            String planHashId = planNode.getAttribute("hash");
            // Only the exact text "true" selects true-plan handling; every other value reads the
            // historical plan rows.
            boolean trueXmlPlan = "true".equals(planNode.getAttribute("xmlPlan"));

            TableScanPlan scanPlan = new TableScanPlan(planHashId, trueXmlPlan);

            // The plan and document are reset for each plan child, so a failed load cannot fall
            // back on the previous iteration's plan.
            plan = null;
            Document xmlDoc = null;
            try {
                if (trueXmlPlan) {
                    plan = planService.getTruePlan(db, planHashId);
                    if (plan != null) {
                        // The true-plan path casts the service result to SQLServerTruePlan and
                        // parses its XML into a document once per plan, which every scan lookup
                        // below reuses. A failing cast or parse is handled like a failed load: the
                        // catch below nulls the plan.
                        SQLServerTruePlan sqlsPlan = (SQLServerTruePlan) plan;
                        xmlDoc = PlanUtils.getTruePlanDocument(sqlsPlan);
                    }
                } else {
                    plan = planService.getHistoricalPlan(db, planHashId);
                }
            } catch (Exception ex) {
                // Load failures are logged only at debug level, and plan is forced to null, so
                // this plan contributes no scans.
                LOGGER.debug("Error loading problem table scan for plan hash [{}] in database [{}]", planHashId, db.getName(), ex);
                plan = null;
            }

            if (plan != null) {
                NodeList scanNodeList = planNode.getChildNodes();
                for (int j = 0; j < scanNodeList.getLength(); j++) {
                    Element scanNode = (Element) scanNodeList.item(j);
                    // For a true plan, the index locates the scan node in the plan XML through
                    // PlanUtils; for a historical plan, it is a position in the plan rows array.
                    int index = Integer.parseInt(scanNode.getAttribute("index"));
                    String statDesc = scanNode.getAttribute("statDesc");
                    double statValue = Double.parseDouble(scanNode.getAttribute("statValue"));
                    String operation = null;

                    if (trueXmlPlan) {
                        try {
                            operation = PlanUtils.getTruePlanScanText(xmlDoc, index);
                        } catch (Exception ex) {
                            LOGGER.debug("Error parsing table scan with node id [{}] for plan [{}] in database [{}]",
                                    index, planHashId, db.getName(), ex);
                        }
                    } else {
                        PlanRow[] planRows = plan.getPlanRows();
                        // An index past the end of the rows leaves operation null, so the scan is
                        // dropped; for example, with 4 rows an index of 4 is skipped.
                        if (planRows.length > index) {
                            operation = planRows[index].getRowText();
                        }
                    }

                    // Scans without operation text are dropped. A plan left with no scans is not
                    // added, and the collection is attached to the problem only if at least one
                    // plan survives.
                    if (operation != null) {
                        scanPlan.addTableScan(new ProblemTableScan(index, operation, statDesc, statValue));
                    }
                }

                if (scanPlan.getNumberOfTableScans() > 0) {
                    plans.addTableScanPlan(scanPlan);
                }
            }
        }

        if (plans.getPlanCount() > 0) {
            problem.setTableScanPlans(plans);
        }
    }

    private void parseBlockingAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        // The first child holds the overall total and blocked wait times, and its own children are
        // the per-hour entries.
        if (nl.getLength() == 0) return; // no blocking data found here
        double[] attributeValues = getAnalysisAttributeValues(analysisNode);

        Element node = (Element) analysisNode.getChildNodes().item(0);
        double totalWaitTime = Double.parseDouble(node.getAttribute("totalWaitTime"));
        double timeBlocked = Double.parseDouble(node.getAttribute("timeBlocked"));

        SQLBlockingWaitTime blockedTime = new SQLBlockingWaitTime(problem, (int)attributeValues[0], attributeValues[1]);
        blockedTime.setTotalWaitTime(totalWaitTime);
        blockedTime.setBlockedWaitTime(timeBlocked);

        // nl now refers to the hour entries under the totals element, not to the section's
        // children.
        nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Element n = (Element) nl.item(i);
            int hourNumber = Integer.parseInt(n.getAttribute("hourNumber"));
            double waitTime = Double.parseDouble(n.getAttribute("waitTime"));
            double hourTimeBlocked = Double.parseDouble(n.getAttribute("timeBlocked"));
            blockedTime.addProblemHour(new SQLBlockingHour(hourNumber, waitTime, hourTimeBlocked));
        }

        problem.addBlockingWaitTime(blockedTime);
    }

    /**
     * The first child carries the totals and the optional threshold, and its children are per-hour
     * execution counts. A totals element with no hour entries leaves the problem without execution
     * data.
     */
    private void parseExecutionAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() == 0) return;

        Element node = (Element) nl.item(0);
        NodeList childNodes = node.getChildNodes();
        if (childNodes.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);

            SQLExecutionData execData = new SQLExecutionData(problem, (int)attributeValues[0], attributeValues[1]);

            execData.setAverageExecutionsPerHour(
                    Double.parseDouble(node.getAttribute("avgPerHour")));
            execData.setNumberOfHoursWithExecutions(Integer.parseInt(
                    node.getAttribute("numHours")));
            execData.setNumberOfHoursExceedingThreshold(Integer.parseInt(node.getAttribute("numHoursExceed")));
            // Kept in a local variable because each hour's share below divides by it.
            long totalExecs = Long.parseLong(node.getAttribute("totalExecs"));
            execData.setTotalExecutions(totalExecs);

            // The threshold is optional; when it is empty, the execution-per-hour threshold is
            // left unset.
            String threshold = node.getAttribute("threshold");
            if (StringUtils.hasText(threshold)) {
                execData.setExecutionPerHourThreshold(Long.parseLong(threshold));
            }

            for (int i = 0; i < childNodes.getLength(); i++) {
                Element n = (Element) childNodes.item(i);
                int number = Integer.parseInt(n.getAttribute("number"));
                long execs = Long.parseLong(n.getAttribute("execs"));
                // Multiplying by 100d first makes the division floating point: 30 executions out
                // of 120 give 25.0. A zero total gives Infinity or NaN instead of an exception.
                double actualPct = 100d * execs / totalExecs;

                SQLExecutionsForHour data = new SQLExecutionsForHour(number, execs);
                data.setPercentOfTotalExecutions(actualPct);
                execData.addExecutionCountForHour(data);
            }

            problem.addExecutionCountData(execData);
        }
    }

    /**
     * Reads the current and historical average execution times, plus the historical start time,
     * from the first child; any further children are ignored.
     */
    private void parseAverageWaitTimeAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            Element n = (Element) nl.item(0);
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            long historicalStartTime = Long.parseLong(n.getAttribute("historicalStartTime"));

            SQLAverageExecutionTimeData data = new SQLAverageExecutionTimeData(problem,
                    (int)attributeValues[0], attributeValues[1], historicalStartTime);

            data.setAverageExecutionTime(Double.parseDouble(n.getAttribute("current")));
            data.setHistoricalAverageExecutionTime(Double.parseDouble(n.getAttribute("historical")));

            problem.setAverageExecutionTimeData(data);
        }
    }

    /**
     * Every child is read as a wait event with the same percent and multiplier rules as the
     * increased-wait section, but with no check on the first child's name and no new-event flag.
     */
    private void parseWaitAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            TopWaitEvents tw = new TopWaitEvents(
                    problem, (int)attributeValues[0], attributeValues[1]);

            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                String eventId = n.getAttribute("id");
                String eventName = n.getAttribute("name");
                double waitTime = Double.parseDouble(n.getAttribute("waitTime"));
                double actual = waitTime / problem.getTotalSqlWaitTime() * 100d;

                String multiplier = n.getAttribute("multiplier");
                float multiplierValue = 1.0f;
                if (StringUtils.hasText(multiplier)) {
                    multiplierValue = Float.parseFloat(multiplier);
                }

                SQLWaitEvent event = new SQLWaitEvent(eventId, eventName);
                event.setActualWaitTime(waitTime);
                event.setPercentOfTotalWaitTime(actual);
                event.setWaitTimeMultiplier(multiplierValue);
                event.setWeightedWaitTime(waitTime * multiplierValue);

                tw.addWaitEvent(event);
            }

            problem.setTopWaitEvents(tw);
        }
    }

    /**
     * Requests advice from the plan service once per child plan hash. A service exception is not
     * caught here, so the caller's loop drops the whole section. The collection is attached only
     * when it reports at least one plan.
     */
    private void parsePlanAdviceAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() == 0) return; // no plans found here

        MonitoredDatabase db = problem.getDatabase();
        double[] attributeValues = getAnalysisAttributeValues(analysisNode);
        SQLPlanAdviceCollection planAdviceData = new SQLPlanAdviceCollection(
                problem, (int)attributeValues[0], attributeValues[1]);
        for (int i = 0; i < nl.getLength(); i++) {
            Element n = (Element) nl.item(i);
            String planHash = n.getAttribute("hash");
            planAdviceData.addAdviceForPlan(planHash, planService.getAdvice(db, planHash));
        }

        if (planAdviceData.getPlanCount() > 0) {
            problem.setPlanAdviceData(planAdviceData);
        }
    }

    /**
     * The first child is a wrapper whose attributes give the historical start time and whose
     * children are classified by element name. Children with other names are ignored, and an empty
     * wrapper leaves the problem without stability data.
     */
    private void parsePlanStabilityAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        Element parentNode = (Element)nl.item(0); // the planStability parent node
        nl = parentNode.getChildNodes();
        if (nl.getLength() == 0) return;
        double[] attributeValues = getAnalysisAttributeValues(analysisNode);
        long historicalStartTime = Long.parseLong(parentNode.getAttribute("historicalStartTime"));

        SQLPlanStabilityData data = new SQLPlanStabilityData(
                problem, (int)attributeValues[0], attributeValues[1], historicalStartTime);

        for (int i = 0; i < nl.getLength(); i++) {
            Element n = (Element)nl.item(i);
            String nodeName = n.getNodeName();
            String hashId = n.getAttribute("hash");

            if (nodeName.equals("newPlan")) {
                data.addNewPlanHash(hashId);
            } else if (nodeName.equals("recentPlan")) {
                data.addRecentPlanHash(hashId);
            } else if (nodeName.equals("previousSampledPlan")) {
                // A previous sampled plan carries a time window, and both its startTime and
                // endTime attributes are required.
                data.setPreviousSampledPlan(hashId,
                        Long.parseLong(n.getAttribute("startTime")),
                        Long.parseLong(n.getAttribute("endTime")));
            } else if (nodeName.equals("previousPolledPlan")) {
                data.addPreviouslyPolledPlanHash(hashId);
            }
        }

        problem.setPlanStabilityData(data);
    }

    /**
     * Accepts two layouts. In one, hour entries sit inside an hourlyData element that also gives
     * numHoursWithData. In the other, they sit directly under the section, and numHoursWithData
     * stays 0.
     */
    private void parseHourAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        Element childNode = (Element) analysisNode.getChildNodes().item(0); // hourlyData node
        int numHoursWithData = 0;
        NodeList nl;
        if (childNode.getNodeName().equals("hourlyData")) {
            numHoursWithData = Integer.parseInt(childNode.getAttribute("numHoursWithData"));
            nl = childNode.getChildNodes();
        } else {
            nl = analysisNode.getChildNodes();
        }
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            TopHours topHours = new TopHours(
                    problem, (int)attributeValues[0], attributeValues[1]);
            topHours.setNumberOfHoursWithWaitTime(numHoursWithData);

            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                int hourNumber = Integer.parseInt(n.getAttribute("hourNumber"));
                double waitTime = Double.parseDouble(n.getAttribute("waitTime"));
                // Each period is given the problem's total SQL wait time alongside its own wait,
                // so that total must already be set by parseProblemNodes.
                topHours.addTimePeriod(new SQLTimePeriod(hourNumber, waitTime,
                        problem.getTotalSqlWaitTime()));
            }

            problem.addTopHours(topHours);
        }
    }

    /**
     * A collection element carries an optional threshold, and its children are per-hour
     * rows-examined-to-rows-sent ratios.
     */
    private void parseRowsExaminedRatioAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() == 0) return; // collection node

        Element collectionNode = (Element) nl.item(0);
        nl = collectionNode.getChildNodes();
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLRowsExaminedRatioData data = new SQLRowsExaminedRatioData(
                    problem, (int)attributeValues[0], attributeValues[1]);
            String threshold = collectionNode.getAttribute("threshold");
            if (StringUtils.hasText(threshold)) {
                data.setRowsExaminedToRowsSentThreshold(Double.parseDouble(threshold));
            }

            // The number of hours exceeding the threshold is simply the count of listed hour
            // entries; for example, five children give five, so every listed hour is treated as
            // exceeding.
            data.setNumberOfHoursExceedingThreshold(nl.getLength());
            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                int number = Integer.parseInt(n.getAttribute("number"));
                double ratio = Double.parseDouble(n.getAttribute("rowsExaminedToRowsSent"));
                data.addRowsExaminedRatioForHour(new SQLRowsExaminedRatioForHour(number, ratio));
            }
            problem.addRowsExaminedRatioData(data);
        }
    }

    /**
     * Same shape as the rows-examined section: a collection element with an optional threshold,
     * and one child per hour carrying a created temp table count.
     */
    private void parseTempTablesCreatedAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() == 0) return; // collection node

        Element collectionNode = (Element) nl.item(0);
        nl = collectionNode.getChildNodes();
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLTempTablesCreatedData data = new SQLTempTablesCreatedData(
                    problem, (int)attributeValues[0], attributeValues[1]);
            String threshold = collectionNode.getAttribute("threshold");
            if (StringUtils.hasText(threshold)) {
                data.setCreatedTempTablesThreshold(Double.parseDouble(threshold));
            }

            // Every listed hour counts as exceeding the threshold, so the count equals the number
            // of hour entries.
            data.setNumberOfHoursExceedingThreshold(nl.getLength());
            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                int number = Integer.parseInt(n.getAttribute("number"));
                double createdTempTables = Double.parseDouble(n.getAttribute("createdTempTables"));
                data.addTempTablesCreatedForHour(new SQLTempTablesCreatedForHour(number, createdTempTables));
            }
            problem.addTempTablesCreatedData(data);
        }
    }

    /**
     * The collection element may carry two independent optional thresholds, one for full joins and
     * one for rows examined per execution. Each child gives both per-execution values for one
     * hour.
     */
    private void parseSqlFullJoinAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() == 0) return; // collection node

        Element collectionNode = (Element) nl.item(0);
        nl = collectionNode.getChildNodes();
        if (nl.getLength() > 0) {
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLFullJoinsData data = new SQLFullJoinsData(
                    problem, (int)attributeValues[0], attributeValues[1]);

            String thresholdStr = collectionNode.getAttribute("fullJoinsThreshold");
            if (StringUtils.hasText(thresholdStr)) {
                data.setSqlFullJoinsThreshold(Double.parseDouble(thresholdStr));
            }

            thresholdStr = collectionNode.getAttribute("rowsExaminedThreshold");
            if (StringUtils.hasText(thresholdStr)) {
                data.setRowsExaminedPerExecThreshold(Double.parseDouble(thresholdStr));
            }

            // As in the other hourly sections, the count of hours exceeding the threshold equals
            // the number of listed hour entries.
            data.setNumberOfHoursExceedingThreshold(nl.getLength());
            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element)nl.item(i);
                int number = Integer.parseInt(n.getAttribute("number"));
                // The attribute read here is named fullJoinsPerExe, so the XML writer must use
                // exactly that name for the value to be found.
                double fullJoinsPerExec = Double.parseDouble(n.getAttribute("fullJoinsPerExe"));
                double rowsExaminedPerExec = Double.parseDouble(n.getAttribute("rowsExaminedPerExec"));

                data.addSQLFullJoinsForHour(new SQLFullJoinsForHour(number, fullJoinsPerExec, rowsExaminedPerExec));
            }
            problem.addSqlFullJoinsData(data);
        }
    }

    /**
     * Takes a single collection element with no per-hour entries. Its three attributes are all
     * required, and a missing one drops the section through the caller's catch.
     */
    private void parseSqlExecutionErrorsAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            Element collectionNode = (Element) nl.item(0);
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLExecutionErrorsData data = new SQLExecutionErrorsData(
                    problem, (int)attributeValues[0], attributeValues[1]);

            double errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlErrorsPerExecPct"));
            data.setSqlErrorsPerExecPct(errorMetric);

            errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlWarningsPerExecPct"));
            data.setSqlWarningsPerExecPct(errorMetric);

            errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlExecutionErrorsThreshold"));
            data.setSqlExecutionErrorsThreshold(errorMetric);

            problem.addSqlExecutionErrorsData(data);
        }
    }

    /**
     * Same single-element shape as the execution-errors section, with two required attributes:
     * passes per execution and threshold.
     */
    private void parseSqlSortMergePassesAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            Element collectionNode = (Element) nl.item(0);
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLSortMergePassesData data = new SQLSortMergePassesData(
                    problem, (int)attributeValues[0], attributeValues[1]);

            double errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlSortMergePassesPerExec"));
            data.setSortMergePassesPerExec(errorMetric);

            errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlSortMergePassesThreshold"));
            data.setSortMergePassesThreshold(errorMetric);

            problem.addSqlSortMergePassesData(data);
        }
    }

    /**
     * Same single-element shape, with two required attributes: temp disk tables per execution and
     * threshold.
     */
    private void parseSqlCreatedTmpDiskTablesAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            Element collectionNode = (Element) nl.item(0);
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLCreatedTmpDiskTablesData data = new SQLCreatedTmpDiskTablesData(
                    problem, (int)attributeValues[0], attributeValues[1]);

            double errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlCreatedTmpDiskTablesPerExec"));
            data.setCreatedTmpDiskTablesPerExec(errorMetric);

            errorMetric = Double.parseDouble(collectionNode.getAttribute("sqlCreatedTmpDiskTablesThreshold"));
            data.setCreatedTmpDiskTablesThreshold(errorMetric);

            problem.addSqlCreatedTmpDiskTablesData(data);
        }
    }

    /**
     * Same single-element shape, with four required attributes: the no-index percentage and its
     * threshold, and rows examined per execution and its threshold.
     */
    private void parseSqlNoIndexUsedAnalysis(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            Element collectionNode = (Element) nl.item(0);
            double[] attributeValues = getAnalysisAttributeValues(analysisNode);
            SQLNoIndexUsedData data = new SQLNoIndexUsedData(
                    problem, (int)attributeValues[0], attributeValues[1]);

            double metric = Double.parseDouble(collectionNode.getAttribute("sqlNoIndexUsedPerExecPct"));
            data.setNoIndexUsedPerExecPct(metric);

            metric = Double.parseDouble(collectionNode.getAttribute("noIndexUsedThreshold"));
            data.setNoIndexUsedThreshold(metric);

            metric = Double.parseDouble(collectionNode.getAttribute("rowsExaminedPerExec"));
            data.setRowsExaminedPerExec(metric);

            metric = Double.parseDouble(collectionNode.getAttribute("rowsExaminedThreshold"));
            data.setRowsExaminedThreshold(metric);

            problem.addSqlNoIndexUsedData(data);
        }
    }


    /**
     * Splits the statistics into accumulated and real-time maps, using each type's real-time flag.
     */
    private void parseStats(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            Map<SQLStatisticType, Double> mysqlStatistics = new HashMap<>();
            Map<SQLStatisticType, Double> mysqlRealTimeStatistics = new HashMap<>();
            for (int i=0; i<nl.getLength(); i++) {
                Element stat = (Element) nl.item(i);
                SQLStatisticType type = SQLStatisticType.fromInt(
                        Integer.parseInt(stat.getAttribute("typeId")));
                // Type ids that fromInt does not recognise are dropped. A repeated type id keeps
                // the last value, because the map put replaces the earlier one.
                if (type != null) {
                    Double value = Double.valueOf(stat.getAttribute("value"));
                    if (type.isRealTimeStatisticType()) {
                        mysqlRealTimeStatistics.put(type, value);
                    } else {
                        mysqlStatistics.put(type, value);
                    }
                }
            }

            // Both maps are converted through AnalysisUtils, and every resulting value is added to
            // the problem. The real-time conversion is also passed SQLStatisticType.COUNT_STAR,
            // which the accumulated conversion does not receive.
            Map<SQLStatisticType, SQLStatisticValue> accumulatedStats =
                    AnalysisUtils.getSQLStatisticValueMap(mysqlStatistics);
            for (SQLStatisticValue sv : accumulatedStats.values()) {
                problem.addStatistic(sv);
            }

            Map<SQLStatisticType, SQLStatisticValue> realTimeStats =
                    AnalysisUtils.getSQLStatisticValueMap(mysqlRealTimeStatistics, SQLStatisticType.COUNT_STAR);
            for (SQLStatisticValue sv : realTimeStats.values()) {
                problem.addStatistic(sv);
            }
        }
    }

    /**
     * Each child becomes one top dimension item, and type ids that fromInt does not recognise are
     * skipped.
     */
    private void parseDimensions(ProblemSQLStatement problem, Element analysisNode) {
        NodeList nl = analysisNode.getChildNodes();
        if (nl.getLength() > 0) {
            for (int i=0; i<nl.getLength(); i++) {
                Element dNode = (Element) nl.item(i);
                DataDimension dimension = DataDimension.fromInt(
                        Integer.parseInt(dNode.getAttribute("typeId")));
                if (dimension != null) {
                    DimensionItem dimensionItem = new DimensionItem(dimension);
                    dimensionItem.setId(dNode.getAttribute("id"));
                    dimensionItem.setName(dNode.getAttribute("name"));
                    double waitTime = Double.parseDouble(dNode.getAttribute("waitTime"));
                    dimensionItem.setWaitTime(waitTime);
                    // The share of the total SQL wait time as a percentage: for example, 20 out of
                    // 80 gives 25.0. A zero total gives Infinity or NaN.
                    dimensionItem.setPercentOfTotal(waitTime / problem.getTotalSqlWaitTime() * 100);
                    problem.addTopDimensionItem(dimensionItem);
                }
            }
        }
    }
}
