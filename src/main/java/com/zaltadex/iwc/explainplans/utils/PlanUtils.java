package com.zaltadex.iwc.explainplans.utils;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.planpoll.PlanNotesTranslator;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PlanRemark;
import com.zaltadex.iwc.explainplans.domain.PlanRow;
import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.scans.TableScan;
import com.zaltadex.iwc.explainplans.scans.TableScanRelOp;
import com.zaltadex.iwc.explainplans.scans.TableScanRow;
import com.zaltadex.iwc.utils.XMLUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The Class PlanUtils.
 */
public final class PlanUtils {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(PlanUtils.class);

    /** The Constant MIN_HASH_VALUE. */
    private static final long MIN_HASH_VALUE = 0xFFFFFFFEL;

    /** The Constant OBJECT_NODE_ATTRIBUTES. */
    private static final String[] OBJECT_NODE_ATTRIBUTES = { "Server", "Database", "Schema", "Table", "Index" };
    
    /** The Constant READ_COMMENTS_PATTERN. */
    private static final Pattern READ_COMMENTS_PATTERN = Pattern.compile("\\/\\*.*?\\*\\/", Pattern.MULTILINE | Pattern.DOTALL);
    
    /** The Constant MYSQL_QUERY_START_PATTERN. */
    private static final Pattern MYSQL_QUERY_START_PATTERN = Pattern.compile("(?is)^\\s*(select|insert|update|delete|replace)\\b.*", Pattern.CASE_INSENSITIVE);

    /**
     * Instantiates a new plan utils.
     */
    private PlanUtils() {
    }

    /**
     * Gets the Document for a Microsoft SQL Server True Plan.
     *
     * @param plan the plan
     * @return the true plan document
     * @throws Exception the exception
     */
    public static Document getTruePlanDocument(SQLServerTruePlan plan) throws Exception {
        // Neither external entities nor unbounded entity expansion are enabled when this XML is
        // parsed.
        String xml = plan.getPlanXML();
        boolean useXXE = false;
        boolean vulnerableToEntityExload = false;
        Document document = XMLUtils.createDocument(xml, "UTF-8", useXXE, vulnerableToEntityExload);
        return document;
    }

    /**
     * Gets the table scans within a plan matching the specified terms. In a text-based plan, this is the rows
     * containing any of the specified terms. In a Microsoft SQL Server True Plan, this is the Rel Ops whose
     * PhysicalOp contains one of the terms.
     *
     * @param plan the plan
     * @param terms the terms
     * @return the plan table scans
     * @throws Exception the exception
     */
    public static List<TableScan> getPlanTableScans(ExplainPlan plan, String[] terms) throws Exception {

        // Plans that report no plan return an immutable empty list, so callers must not add to the
        // result.
        List<TableScan> tableScan = new ArrayList<>();
        if (!plan.getPlanExists()) {
            return Collections.emptyList();
        }

        if (plan instanceof SQLServerTruePlan) {
            tableScan = getTruePlanTableScans((SQLServerTruePlan) plan, terms);
        }
        else {
            tableScan = getTextPlanTableScans(plan, terms);
        }
        return tableScan;
    }

    /**
     * Gets the true plan scan text.
     *
     * @param document the document
     * @param nodeId the node id
     * @return the true plan scan text
     * @throws Exception the exception
     */
    public static String getTruePlanScanText(Document document, int nodeId) throws Exception {

        // Only the first RelOp with this NodeId is used; null means no match, or a match with no
        // PhysicalOp, object or predicate.
        String expression = "//RelOp[@NodeId='" + nodeId + "']";
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
        if (nodeList.getLength() > 0) {
            Node node = nodeList.item(0);
            return buildTruePlanScanText(xPath, node);
        }
        return null;
    }

    /**
     * Generate the plan hash based on the ExplainPlan in String format.
     *
     * @param explainPlanString
     *            the explain plan as a string
     * @return the plan hash
     */
    public static long getPlanHashForExplainPlanString(Object explainPlanString) {
        // The sum is computed in long, so no int overflow occurs; an int hash of -1 gives
        // 0xFFFFFFFD and 0 gives 0xFFFFFFFE.
        return explainPlanString.hashCode() + MIN_HASH_VALUE;
    }

    /**
     * Checks if is plan poll supported.
     *
     * @param version the version
     * @return true, if is plan poll supported
     */
    public static boolean isPlanPollSupported(DatabaseVersion version) {
        boolean result = false;
        DatabaseType dbt = version.getDatabaseType();

        if (dbt == DatabaseType.ORACLE) {
            result = version.getMajorVersionNumber() >= 10;
        }
        else if (dbt == DatabaseType.SQLSERVER) {
            // SQL Server 9.0 builds 4207 and above are accepted, as is the band 3294 to 3999;
            // builds from 4000 to 4206 are rejected.
            result = version.equalsOrGreater(9, 0, 4207);
            if (!result) {
                result = version.equalsOrGreater(9, 0, 3294) && version.equalsOrLess(9, 0, 3999);
            }

        }
        else if (dbt == DatabaseType.AZURESQLDB) {
            result = true;
        }
        else if (dbt == DatabaseType.AZURESQLMI) {
            result = true;
        } else if (dbt == DatabaseType.POSTGRESQL) {
            result = true;
        } else if (dbt == DatabaseType.MYSQL) {
            result = true;
        }

        // Any database type not listed here falls through and is reported as unsupported.
        return result;
    }

    /**
     * Checks if is predicate collection supported.
     *
     * @param version the version
     * @return true, if is predicate collection supported
     */
    public static boolean isPredicateCollectionSupported(DatabaseVersion version) {
        boolean result = false;

        if (version.getDatabaseType() == DatabaseType.ORACLE) {
            // Oracle is the only type that can pass; every other type returns false.
            result = version.equalsOrGreater(11, 1, 0, 7, 4);
        }

        return result;
    }
    
    /**
     * Supports notes.
     *
     * @param props the props {@link MonitoredDatabaseProperties}
     * @param passedVersionVal boolean
     * @return boolean value of Oracle notes
     */
    public static boolean supportsNotes(MonitoredDatabaseProperties props, boolean passedVersionVal) {
        // Notes need the collect-other-XML parameter set and true, an Oracle database at 11.2 or
        // later, and passedVersionVal false.
        boolean result = false;
        ParameterValue collectOracleOtherXMLPV = props.getParameter(Parameter.PLANPOLL_COLLECT_ORACLE_OTHER_XML);
        if (collectOracleOtherXMLPV != null && ! collectOracleOtherXMLPV.isEmpty()) {
            if (collectOracleOtherXMLPV.getBoolean()) {
                DatabaseVersion ver = props.getDatabaseVersion();
                if (ver.getDatabaseType() == DatabaseType.ORACLE) {
                    // Supported for Oracle 11.2+
                    result = ver.equalsOrGreater(11, 2) && !passedVersionVal;
                }
            }
        }
        return result;
    }
    
    /**
     * Supports notes.
     *
     * @param database the database {@link MonitoredDatabase}
     * @param passedVersionVal boolean
     * @return boolean value of Oracle notes
     */
    public static boolean supportsNotes(MonitoredDatabase database, boolean passedVersionVal) {
        boolean result = false;
        ParameterValue collectOracleOtherXMLPV = database.getParameter(Parameter.PLANPOLL_COLLECT_ORACLE_OTHER_XML);
        if (collectOracleOtherXMLPV != null && ! collectOracleOtherXMLPV.isEmpty()) {
            if (collectOracleOtherXMLPV.getBoolean()) {
                DatabaseVersion ver = database.getDatabaseVersion();
                if (ver.getDatabaseType() == DatabaseType.ORACLE) {
                    // Supported for Oracle 11.2+
                    result = ver.equalsOrGreater(11, 2) && !passedVersionVal;
                }
            }
        }
        return result;
    }

    /**
     * Should ignore SQL Server plan.
     *
     * @param ev the ev
     * @return true, if successful
     */
    public static boolean ignoreSqlServerPlan(SQLWaitEvent ev) {

        String sqlHandle = ev.getSqlHandle();
        String planHandle = ev.getPlanHandle();
        String queryPlanHash = ev.getQueryPlanHash();

        // A missing handle or hash means the plan is ignored without any further parsing.
        boolean ignorePlanHandle = sqlHandle == null || planHandle == null || queryPlanHash == null;
        if (!ignorePlanHandle) {
            // Each check runs only while nothing has been rejected yet, so the first zero or empty
            // value settles the result.
            ignorePlanHandle = ignoreHexString(sqlHandle);
            if (!ignorePlanHandle) {
                ignorePlanHandle = ignoreHexString(planHandle);
            }
            if (!ignorePlanHandle) {
                ignorePlanHandle = ignoreHexString(queryPlanHash);
            }
        }

        boolean handleMismatch = false;
        if (!ignorePlanHandle) {
            String sqlServerHandleFromSQLHandle = SQLHashUtils.extractSqlServerHandle(sqlHandle);
            String sqlServerHandleFromPlanHandle = SQLHashUtils.extractSqlServerHandle(planHandle);
            // The handle pulled from the SQL handle must match the one pulled from the plan
            // handle; if either is empty or they differ, the plan is ignored and flagged as a
            // mismatch.
            if (StringUtils.isEmpty(sqlServerHandleFromPlanHandle) || StringUtils.isEmpty(sqlServerHandleFromSQLHandle)
                    || !sqlServerHandleFromPlanHandle.equals(sqlServerHandleFromSQLHandle)) {
                ignorePlanHandle = true;
                handleMismatch = true;
            }
        }

        if (ignorePlanHandle && LOGGER.isTraceEnabled()) {
            String ignoreMessage = handleMismatch ? "(handle mismatch)" : "";
            LOGGER.trace(
                    "Ignoring plan for SQLWaitEvent {} planHandle={}, start={}, end={}, sqlHash={}, sqlHandle={}, queryPlanHash={}",
                    ignoreMessage, planHandle, ev.getPlanStatementStartOffset(), ev.getPlanStatementEndOffset(),
                    ev.getSqlHash(), sqlHandle, queryPlanHash);
        }

        return ignorePlanHandle;
    }

    /**
     * Builds the remarks from a plan row Name key value pair.
     *
     * @param key the key
     * @param value the value
     * @return the string
     */
    public static String buildRemarks(String key, String value) {
        return JSONUtils.buildJSONStringFromNVP(key, value);
    }

    /**
     * Builds the serialized remarks string from a list of name value pairs plan row.
     *
     * @param nvps the nvps
     * @return the string
     */
    public static String buildRemarks(List<NameValuePair> nvps) {
        return JSONUtils.buildJSONStringFromNVP(nvps);
    }
    
    /**
     * Is skipped plan step.
     *
     * @param remarks the remarks
     * @return true, if successful
     */
    public static boolean isSkippedPlanStep(Optional<List<PlanRemark>> remarks) {
        // Matching on the name "skp" ignores case; null or unreadable remarks count as not
        // skipped.
        return remarks.map(list -> list.stream()
                .map(PlanRemark::getName)
                .anyMatch("skp"::equalsIgnoreCase))
                .orElse(Boolean.FALSE);
    }
    
    /**
     * Is skipped plan step.
     *
     * @param remarks the remarks
     * @return true, if successful
     */
    public static boolean isSkippedPlanStep(String remarks) {
        return isSkippedPlanStep(PlanUtils.getRemarksList(remarks));
    }
    
    /**
     * Gets the remarks list.
     *
     * @param remarks the remarks
     * @return an Optional List of {@link PlanRemark}s, deserialized from the provided String
     */
    public static Optional<List<PlanRemark>> getRemarksList(String remarks) {
        try {
            // Any parse failure, including null or malformed JSON, gives an empty Optional instead
            // of an exception.
            return Optional.ofNullable(Arrays.asList(new ObjectMapper().readValue(remarks, PlanRemark[].class)));
        }
        catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Parses all the info elements in the other_xml column.
     * 
     * An example other_xml in its originally collected format is
     * <other_xml>
     * <pi></pi>
     * <outline_data>
     * <iset></iset>
     * </outline_data>
     * <optimizer_env></optimizer_env>
     * <peeked_binds></peeked_binds>
     * <info type="db_version">"11.2.0.1"</info>
     * <info type="sql_profile" note="Y">"EXPL_PLANS"</info>
     * <info type="parse_schema">"CONFDB"</info>
     * <info type="dbms_stats" note="Y">yes</info>
     * <info type="sql_profile_imp_status">"Y /F/F/F/F/F/F/F/F/F/F"</info>
     * <info type="dyn_sampling_est_cdn" note="Y">1</info>
     * <info type="dyn_sampling_est_rows" note="Y">1</info>
     *
     * @param translator the translator used to determine excluded types
     * @param xml the inputed other_xml data
     * @return a nvp list of info elements found. Returns an empty list if the operation has received no input or is unable to
     *             parse the XML structure, otherwise all info elements are returned in the original order.
     */
    public static List<NameValuePair> parseOtherInfo(PlanNotesTranslator translator, String xml) {
        List<NameValuePair> info = new ArrayList<NameValuePair>();
        if (StringUtils.isNotEmpty(xml)) {
            try {
                // Setup DocumentBuilder
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                // Rejecting DOCTYPE declarations stops entity expansion in the other_xml data.
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xml));
                Document doc = builder.parse(is);
                // Create XPath element
                XPathFactory xFactory = XPathFactory.newInstance();
                XPath xPath = xFactory.newXPath();
                XPathExpression expr = xPath.compile("/other_xml/info");
                NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                int nodesLength = nodes.getLength();
                for (int index = 0; index < nodesLength; index++) {
                    Node currentNode = nodes.item(index);
                    // All info tags should have attribute type, determine if that should be excluded
                    String type = currentNode.getAttributes().getNamedItem("type").getNodeValue();
                    String data = currentNode.getTextContent();
                    if (data.startsWith("\"") && data.endsWith("\"")) {
                        data = data.substring(1, data.length() - 1);
                    }
                    // Excluded types are filtered here in Java instead of through the XPath
                    // qualifier built by buildExcludedInfoTypeXpath.
                    if (! translator.isExcludedType(DatabaseType.ORACLE, type)) {
                        if (StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(data)) {
                            NameValuePair nvp = new NameValuePair(type, data);
                            info.add(nvp);
                        }
                    }
                }
            }
            catch (IOException | SAXException | XPathExpressionException | ParserConfigurationException e) {
                // Parse errors are logged and not rethrown, so the caller receives whatever info
                // was collected before the failure.
                String message = "Error occurred parsing other_xml/info, plan may be incomplete. ";
                if (LOGGER.isTraceEnabled()) {
                    // The full stack trace is logged only when trace is enabled; otherwise a
                    // warning with the exception text is written.
                    LOGGER.error(message, e);
                }
                else {
                    LOGGER.warn("{}{}", message, e.toString());
                }
            }
        }
        return info;
    }
    
    /**
     * Parses the spd XML and collects every element below the spd root that has no child elements.
     * 
     * An example input is
     * <spd version="11.2">
     * <single_column_join_selectivity>
     * <num_rows>100</num_rows>
     * <num_nulls>25</num_nulls>
     * </single_column_join_selectivity>
     * <selectivity>2.1000E-04</selectivity>
     * </spd>
     * 
     * In the example above, the returned names are the element paths joined by underscores:
     * spd_single_column_join_selectivity_num_rows = 100
     * spd_single_column_join_selectivity_num_nulls = 25
     * spd_selectivity = 2.1000E-04
     *
     * @param xml the spd XML
     * @return a nvp list of leaf element paths and their text. Returns an empty list if there is no input or the XML
     *             cannot be parsed.
     */
    public static List<NameValuePair> parseOtherSpd(String xml) {
        List<NameValuePair> spdList = new ArrayList<NameValuePair>();
        if (StringUtils.isNotEmpty(xml)) {
            try {
                // Setup DocumentBuilder
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xml));
                Document doc = builder.parse(is);
                // Create XPath element
                XPathFactory xFactory = XPathFactory.newInstance();
                XPath xPath = xFactory.newXPath();
                // Find every child of spd
                XPathExpression expr = xPath.compile("/spd//*");
                NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                int nodesLength = nodes.getLength();
                for (int index = 0; index < nodesLength; index++) {
                    Node currentNode = nodes.item(index);
                    if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                        // Determine if this node is a parent or not
                        boolean hasChild = false;
                        NodeList childrenNodes = currentNode.getChildNodes();
                        for (int childIndex = 0; childIndex < childrenNodes.getLength(); childIndex++) {
                            if (childrenNodes.item(childIndex).getNodeType() == Node.ELEMENT_NODE) {
                                // Only child elements make a node a parent; text and comment
                                // children do not.
                                hasChild = true;
                            }
                        }
                        if (!hasChild) {
                            // This node does not have children nodes and is the actual data element, get it's path
                            String path = getXPath(currentNode);
                            String data = currentNode.getTextContent();
                            if (StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(data)) {
                                NameValuePair nvp = new NameValuePair(path, data);
                                spdList.add(nvp);
                            }
                        }
                    }
                }
            }
            catch (IOException | SAXException | XPathExpressionException | ParserConfigurationException e) {
                String message = "Error occurred parsing other_xml/spd, plan may be incomplete. ";
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.error(message, e);
                }
                else {
                    LOGGER.warn("{}{}", message, e.toString());
                }
            }
        }
        return spdList;
    }
    
    /**
     * Builds an xpath qualifier look for "type" that excludes the types supplied by the translator.
     *
     * @param translator the translator
     * @return String containing the xpath that should be appended to info queries.
     */
    public static String buildExcludedInfoTypeXpath(PlanNotesTranslator translator) {
        StringBuilder xpathQualifier = new StringBuilder();
        List<String> excludedList = translator.getExcludedNotes(DatabaseType.ORACLE);
        if (!excludedList.isEmpty()) {
            xpathQualifier.append("[not(");
            Iterator<String> excludedIterator = excludedList.iterator();
            while (excludedIterator.hasNext()) {
                String type = excludedIterator.next();
                // Type values are put in double quotes without escaping, so a type that contains a
                // quote will break the expression.
                xpathQualifier.append("@type=\"").append(type).append('\"');
                if (excludedIterator.hasNext()) {
                    xpathQualifier.append(" or ");
                }
            }
            // With types a and b the result is [not(@type="a" or @type="b")]; an empty exclusion
            // list gives an empty string.
            xpathQualifier.append(")]");
        }
        return xpathQualifier.toString();
    }
    
    /**
     * Gets the query plan hash from plan xml. This function returns the value of the first QueryPlanHash attribute
     * found in the plan.
     * <StmtSimple QueryHash="0xD39ED71BD5A5F74A" QueryPlanHash="0x581C0D1A6ABCC950"> 
     *      <RelOp AvgRowSize="8" EstimateCPU="0.0001485" EstimateIO="0" EstimateRebinds="0" EstimateRewinds="0" EstimatedExecutionMode="Row" EstimateRows="1" EstimatedRowsRead="1" LogicalOp="Index Scan" NodeId="0" Parallel="0" PhysicalOp="Constant Scan" EstimatedTotalSubtreeCost="1.23457e-05"></RelOp> 
     * </StmtSimple> 
     *
     * @param planXml the plan xml
     * @return the query plan hash from SQL serverc plan
     */
    public static String getQueryPlanHashFromSqlServerPlan(String planXml) {
        if (StringUtils.isNotEmpty(planXml)) {
            try {
                // Setup DocumentBuilder
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(planXml));
                Document doc = builder.parse(is);
                // Create XPath element
                XPathFactory xFactory = XPathFactory.newInstance();
                XPath xPath = xFactory.newXPath();
                // Return the text content for the elements
                XPathExpression expr = xPath.compile("//*/@QueryPlanHash");
                // A string evaluation takes the first matching attribute in document order; when
                // none is found it returns an empty string, not null.
                return (String)expr.evaluate(doc, XPathConstants.STRING);
            } catch (IOException | SAXException | XPathExpressionException | ParserConfigurationException e) {
                String message = "Error occurred searching for QueryPlanHash in planXML. ";
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.error(message, e);
                }
                else {
                    LOGGER.warn("{}{}", message, e.toString());
                }
            }
        }
        // Null is returned only for empty input or a parse failure.
        return null;
    }

    /**
     * Provides an XPath to the given node.
     *
     * @param n the node
     * @return the XPath as a String to the given node
     */
    private static String getXPath(Node n) {
        Node parent = n.getParentNode();
        if (parent == null) {
            if (n.getNodeType() == Node.DOCUMENT_NODE) {
                return "";
            }
            else {
                return n.getNodeName();
            }
        }
        String path = getXPath(parent) + "_" + n.getNodeName();
        // The document node adds an empty prefix, so the leading underscore it leaves is removed.
        if (path.startsWith("_")) {
            return path.substring(1);
        }
        else {
            return path;
        }
    }

    /**
     * Ignore hex string.
     *
     * @param s the s
     * @return true, if successful
     */
    private static boolean ignoreHexString(String s) {
        try {
            // A value of all zeros in hex, such as 0x00 without its prefix, means there is no
            // handle and is ignored.
            return Long.parseLong(s, 16) == 0;
        }
        catch (Exception e) {
            // Values that are not hex, or too long to fit in a long, are kept unless they are
            // empty.
            return StringUtils.isEmpty(s);
        }
    }

    /**
     * Gets the text plan table scans.
     *
     * @param plan the plan
     * @param terms the terms
     * @return the text plan table scans
     * @throws Exception the exception
     */
    private static List<TableScan> getTextPlanTableScans(ExplainPlan plan, String[] terms) throws Exception {

        PlanRow[] planRows = plan.getPlanRows();
        if (planRows == null || planRows.length == 0) {
            return Collections.emptyList();
        }

        List<TableScan> tableScan = new ArrayList<>();
        for (int i = 0; i < planRows.length; i++) {
            PlanRow planRow = planRows[i];
            // Matching ignores case, but the scan stores the original row text.
            String rowText = planRow.getRowText().toLowerCase();

            // check if is a table scan
            boolean tableScanFound = false;
            for (String term : terms) {
                if (rowText.contains(term.toLowerCase())) {
                    tableScanFound = true;
                    break;
                }
            }
            if (tableScanFound) {
                // The row's position i is kept, so scan indexes stay aligned with getPlanRows.
                tableScan.add(new TableScanRow(i, planRow.getRowText(), planRow.getRowStatisticsMap()));
            }
        }

        return tableScan;
    }

    /**
     * Gets the true plan table scans.
     *
     * @param plan the plan
     * @param terms the terms
     * @return the true plan table scans
     * @throws Exception the exception
     */
    private static List<TableScan> getTruePlanTableScans(SQLServerTruePlan plan, String[] terms) throws Exception {

        // build xpath to obtain the Rel Ops
        XPath xPath = XPathFactory.newInstance().newXPath();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < terms.length; i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            // Terms are put into the XPath as they are, so a term containing an apostrophe makes
            // the expression invalid; the match here is case-sensitive, unlike the text-plan path.
            sb.append("//RelOp[contains(@PhysicalOp,'").append(terms[i]).append("')]");
        }

        Document doc = getTruePlanDocument(plan);
        List<TableScan> relOps = new ArrayList<>();
        String nodeIdTag = "NodeId";
        String physicalOp = "PhysicalOp";

        NodeList nodeList = (NodeList) xPath.evaluate(sb.toString(), doc, XPathConstants.NODESET);
        for (int index = 0; index < nodeList.getLength(); index++) {
            Node n = nodeList.item(index);
            Integer nodeId = null;
            String operationName = null;
            Map<PlanRowStatistic, String> relOpStatsMap = new HashMap<>();

            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node node = attrs.item(i);
                String name = node.getNodeName();
                if (nodeIdTag.equals(name)) {
                    // A NodeId that is not an integer throws NumberFormatException, which is not
                    // caught here.
                    nodeId = Integer.valueOf(node.getNodeValue());
                }
                else if (physicalOp.equals(name)) {
                    operationName = node.getNodeValue();
                }
                else {
                    // Only attributes known to PlanRowStatistic are kept; unknown ones are
                    // skipped.
                    PlanRowStatistic planStat = PlanRowStatistic.getPlanStatisticFromRelOpAttributeName(node.getNodeName());
                    if (planStat != null) {
                        String statValue = node.getNodeValue();
                        if (StringUtils.hasText(statValue)) {
                            relOpStatsMap.put(planStat, statValue);
                        }
                    }
                }
            }
            // RelOps with no NodeId or PhysicalOp, or with no object and no predicate, are left
            // out.
            if (nodeId != null && operationName != null) {
                String relOpText = buildTruePlanScanText(xPath, n);
                if (relOpText != null) {
                    relOps.add(new TableScanRelOp(nodeId, relOpText, relOpStatsMap));
                }
            }
        }
        return relOps;
    }

    /**
     * Builds the true plan scan text.
     *
     * @param xPath the x path
     * @param n the n
     * @return the string
     * @throws Exception the exception
     */
    private static String buildTruePlanScanText(XPath xPath, Node n) throws Exception {

        Node physicalOpNode = n.getAttributes().getNamedItem("PhysicalOp");
        String physicalOp = (physicalOpNode == null) ? null : physicalOpNode.getNodeValue();
        if (!StringUtils.hasText(physicalOp)) {
            return null;
        }

        // The relative search also reaches nested RelOps, so a child operator's Object or
        // Predicate can be used when this one has none.
        Node objectNode = getNode(n, xPath, ".//Object");
        Node predicateNode = getNode(n, xPath, ".//Predicate/ScalarOperator");
        return buildTruePlanScanText(physicalOp, objectNode, predicateNode);
    }

    /**
     * Builds the true plan scan text.
     *
     * @param physicalOp the physical op
     * @param objectNode the object node
     * @param predicateNode the predicate node
     * @return the string
     */
    private static String buildTruePlanScanText(String physicalOp, Node objectNode, Node predicateNode) {

        // get table scan object name as a string
        String objectName = null;
        if (objectNode != null) {
            objectName = buildFullyQualifiedObject(objectNode);
        }

        // get table scan predicate from the scalar string element as a string
        String predicate = null;
        if (predicateNode != null) {
            Node scalarString = predicateNode.getAttributes().getNamedItem("ScalarString");
            if (scalarString != null) {
                predicate = scalarString.getNodeValue();
            }
        }

        if (objectName == null && predicate == null) {
            return null;
        }

        // With both parts present the text reads, for example, Table Scan (OBJECT:(db.dbo.t),
        // WHERE:(x>1)).
        StringBuilder sb = new StringBuilder(physicalOp);
        sb.append(" (");
        if (objectName != null) {
            sb.append("OBJECT:(").append(objectName).append(')');
        }
        if (predicate != null) {
            if (objectName != null) {
                sb.append(", ");
            }
            sb.append("WHERE:(").append(predicate).append(')');
        }

        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds the fully qualified object.
     *
     * @param nd the nd
     * @return the string
     */
    private static String buildFullyQualifiedObject(Node nd) {
        NamedNodeMap attrs = nd.getAttributes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < OBJECT_NODE_ATTRIBUTES.length; i++) {
            Node node = attrs.getNamedItem(OBJECT_NODE_ATTRIBUTES[i]);
            // Blank parts are skipped, so a Schema and Table alone give dbo.t with no empty
            // segments.
            if (node != null && StringUtils.hasText(node.getNodeValue())) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(node.getNodeValue());
            }
        }

        return (sb.length() > 0) ? sb.toString() : null;
    }

    /**
     * Gets the node.
     *
     * @param n the n
     * @param xPath the x path
     * @param path the path
     * @return the node
     * @throws Exception the exception
     */
    private static Node getNode(Node n, XPath xPath, String path) throws Exception {
        NodeList nodeList = getNodeList(n, xPath, path);
        return (nodeList.getLength() > 0) ? nodeList.item(0) : null;
    }

    /**
     * Gets the node list.
     *
     * @param n the n
     * @param xPath the x path
     * @param path the path
     * @return the node list
     * @throws Exception the exception
     */
    private static NodeList getNodeList(Node n, XPath xPath, String path) throws Exception {
        return (NodeList) xPath.evaluate(path, n, XPathConstants.NODESET);
    }

    /**
     * Removes the multiline comments from a SQL string
     * Comments must be added in the format /* Comment * / (without spaces)
     *
     * @param query the query string to remove comments from
     *
     * @return the query string with comments removed
     */
    public static String removeMultilineComments(String query) {

        return READ_COMMENTS_PATTERN.matcher(query).replaceAll("").trim();
    }

    /**
     * Query verb validation
     *
     * @param query the query to validate
     * @param databaseType the database type
     *
     * @return true if the passed query is valid
     */
    public static boolean queryVerbValidation(String query, DatabaseType databaseType) {

        // Only MySQL is validated; every other type is reported as invalid.
        switch (databaseType) {
            case MYSQL:
                // The pattern allows leading whitespace and any text after a whole-word verb, so
                // "SELECT 1" passes and "selector" does not.
                return MYSQL_QUERY_START_PATTERN.matcher(removeMultilineComments(query)).find();
            default:
                return false;
        }
    }
}
