/*
 * Parses a showplan XML string into a DOM, visits every RelOp element in document order, and
 * checks each one's LogicalOp against wildcard patterns built from the supported and excluded
 * lists. Each operator that is kept and names a table becomes a step through the builder. A step
 * holds the node id, operation, parallel and spool flags, estimated rows, lookup flag and object
 * name, plus its filter and seek predicates, and its output columns when needsMoreInfo asks for
 * them. Every method is static, and each call makes its own parser and XPath. An exception
 * anywhere in parsing or walking discards all steps collected so far.
 */
package com.zaltadex.idc.database.indexanalysis.sqlserver;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.SqlServerXmlPlan;
import com.zaltadex.idc.database.indexanalysis.domain.SqlServerXmlPlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.SqlServerXmlPlanStepData.SqlServerXmlPlanStepDataBuilder;
import com.zaltadex.ignite.common.utils.xml.AbstractXPathParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the table and index access steps out of SQL Server showplan XML for index analysis. A
 * step is an operator (RelOp) whose logical operation matches one of the supported operations
 * (where '%' matches any text, case ignored) and none of the excluded ones, and which names the
 * object it reads. Object names are given without their square brackets.
 */
public class SQLServerIndexAnalysisPlanFactory extends AbstractXPathParser
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerIndexAnalysisPlanFactory.class);

    /**
     * Only static methods; no instances are made.
     */
    private SQLServerIndexAnalysisPlanFactory()
    {
    }

    /**
     * Returns the steps in document order; an empty plan when the XML cannot be parsed, which is
     * logged and never thrown.
     */
    public static SqlServerXmlPlan getMissingIndexDataFromXML(String planXml, List<String> supportedOperations,
                                                              List<String> excludedOperations)
    {
        List<SqlServerXmlPlanStepData> planSteps = new ArrayList<>();
        // Null or empty XML returns an empty plan without building a parser.
        if (planXml == null || planXml.isEmpty())
        {
            return new SqlServerXmlPlan(planSteps);
        }
        // Compiled once per call and reused for every RelOp.
        List<Pattern> supported = toPatterns(supportedOperations);
        List<Pattern> excluded = toPatterns(excludedOperations);
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // plan XML never needs a DOCTYPE; refusing it blocks external entity resolution
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // read as characters, so the encoding named in the declaration (often utf-16) does not matter
            Document root = documentBuilder.parse(new InputSource(new StringReader(planXml)));
            XPath xPath = XPathFactory.newInstance().newXPath();

            // "//RelOp" finds operators at any depth; document order puts each parent before its
            // children.
            for (Node relOp : searchForListOfNodes(xPath, "//RelOp", root, XPathConstants.NODESET))
            {
                Element relOpElement = (Element) relOp;
                String operation = relOpElement.getAttribute("LogicalOp");
                // A step is kept only if some supported pattern matches and no excluded one does.
                // Example: with supported ["%Scan%"] and excluded ["Remote%"], "Clustered Index
                // Scan" is kept and "Remote Scan" is dropped.
                if (!matchesAny(operation, supported) || matchesAny(operation, excluded))
                {
                    continue;
                }
                SqlServerXmlPlanStepData stepData = buildStep(xPath, relOpElement, operation);
                if (stepData != null)
                {
                    planSteps.add(stepData);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("Error occurred attempting to parse plan for index analysis: {}", planXml, e);
            // Steps found before the failure are dropped, so a partly read plan is never returned.
            planSteps.clear();
        }
        return new SqlServerXmlPlan(planSteps);
    }

    private static SqlServerXmlPlanStepData buildStep(XPath xPath, Element relOp, String operation)
    {
        // The Object element is a grandchild of the RelOp, inside its operator-specific child.
        // Without an Object, or with an empty Table attribute, the step is skipped.
        Element object = (Element) search(xPath, "./*/Object", relOp, XPathConstants.NODE);
        if (object == null || object.getAttribute("Table").isEmpty())
        {
            LOGGER.trace("Skipping plan step {} [{}] without a table", relOp.getAttribute("NodeId"), operation);
            return null;
        }
        SqlServerXmlPlanStepDataBuilder builder = new SqlServerXmlPlanStepDataBuilder();
        builder.setStepNumber(relOp.getAttribute("NodeId"))
               .setStepOperation(operation)
               .setParallelExists(isTrue(relOp.getAttribute("Parallel")))
               .setSpoolExists(isUnderSpool(relOp));

        // DOM getAttribute returns "" for a missing attribute, so an empty value means
        // EstimatedRowsRead is absent. It is preferred when present, and the flag records which
        // estimate was used.
        String rowsRead = relOp.getAttribute("EstimatedRowsRead");
        if (!rowsRead.isEmpty())
        {
            builder.setEstimatedRows(rowsRead).setEstimatedRowsRead(true);
        }
        else
        {
            builder.setEstimatedRows(relOp.getAttribute("EstimateRows")).setEstimatedRowsRead(false);
        }

        // The parent of Object is the operator element that holds the Lookup attribute, Predicate
        // and SeekPredicates.
        Element operator = (Element) object.getParentNode();
        // A step is a lookup either by the operator's Lookup attribute or by an operation text
        // ending in LOOKUP, e.g. "Key Lookup" in any case.
        builder.setLookupExist(isTrue(operator.getAttribute("Lookup")) || operation.toUpperCase(Locale.ROOT).endsWith("LOOKUP"));

        builder.setSqlObject(new ObjectName(unquote(object.getAttribute("Database")), unquote(object.getAttribute("Schema")),
                unquote(object.getAttribute("Table")), unquote(object.getAttribute("Index"))));

        // Each filter predicate is added as the ScalarString text, unchanged.
        for (Node predicate : searchForListOfNodes(xPath, "./Predicate/ScalarOperator/@ScalarString", operator, XPathConstants.NODESET))
        {
            builder.addPredicate(predicate.getNodeValue());
        }
        // "//" reaches SeekKeys under any nesting of seek predicate wrappers; each child (Prefix,
        // StartRange or EndRange) becomes one seek predicate text.
        for (Node seekRange : searchForListOfNodes(xPath, "./SeekPredicates//SeekKeys/*", operator, XPathConstants.NODESET))
        {
            String seekPredicate = getSeekPredicate(xPath, seekRange);
            if (seekPredicate != null)
            {
                builder.addSeekPredicate(seekPredicate);
            }
        }
        // without predicates, the columns the step reads are the only hint for an index
        if (builder.needsMoreInfo())
        {
            // These are the columns of the RelOp's own OutputList, with their brackets stripped.
            for (Node column : searchForListOfNodes(xPath, "./OutputList/ColumnReference/@Column", relOp, XPathConstants.NODESET))
            {
                builder.addInformationalReference(unquote(column.getNodeValue()));
            }
        }
        return builder.build();
    }

    /**
     * A seek key range (Prefix, StartRange or EndRange) as text, e.g. "[c1] = [@p1] AND [c2] > (5)".
     */
    private static String getSeekPredicate(XPath xPath, Node seekRange)
    {
        // Columns and expressions are paired by position; a range with no column yields no
        // predicate.
        List<Node> columns = searchForListOfNodes(xPath, "./RangeColumns/ColumnReference", seekRange, XPathConstants.NODESET);
        List<Node> expressions = searchForListOfNodes(xPath, "./RangeExpressions/ScalarOperator/@ScalarString", seekRange, XPathConstants.NODESET);
        if (columns.isEmpty())
        {
            return null;
        }
        // One operator applies to every column of the range. Example: ScanType "EQ", columns c1
        // and c2, and expressions "[@p1]" and "(5)" give "[c1] = [@p1] AND [c2] = (5)".
        String operator = getComparison(((Element) seekRange).getAttribute("ScanType"));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
            {
                text.append(" AND ");
            }
            text.append('[').append(unquote(((Element) columns.get(i)).getAttribute("Column"))).append(']')
                .append(' ').append(operator);
            // When there are fewer expressions than columns, the extra columns end with the
            // operator and no value.
            if (i < expressions.size())
            {
                text.append(' ').append(expressions.get(i).getNodeValue());
            }
        }
        return text.toString();
    }

    /**
     * Unknown scan types pass through unchanged as the operator text; "IsNotNull" and "ISNOT" both
     * give "IS NOT".
     */
    private static String getComparison(String scanType)
    {
        switch (scanType)
        {
            case "EQ":
                return "=";
            case "LT":
                return "<";
            case "LE":
                return "<=";
            case "GT":
                return ">";
            case "GE":
                return ">=";
            case "NE":
                return "<>";
            case "IS":
                return "IS";
            case "IsNotNull":
            case "ISNOT":
                return "IS NOT";
            default:
                return scanType;
        }
    }

    /**
     * Walks up the ancestors until the Document node, which is not an Element, ends the loop. Any
     * enclosing RelOp whose PhysicalOp contains "Spool", such as "Table Spool", sets the flag.
     */
    private static boolean isUnderSpool(Element relOp)
    {
        for (Node parent = relOp.getParentNode(); parent instanceof Element; parent = parent.getParentNode())
        {
            Element element = (Element) parent;
            if ("RelOp".equals(element.getNodeName()) && element.getAttribute("PhysicalOp").contains("Spool"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * "1" or "true" in any case; an empty or missing attribute is false.
     */
    private static boolean isTrue(String attribute)
    {
        return "1".equals(attribute) || "true".equalsIgnoreCase(attribute);
    }

    /**
     * "[dbo]" gives "dbo"; an empty attribute gives null.
     */
    private static String unquote(String name)
    {
        if (name == null || name.isEmpty())
        {
            return null;
        }
        // Brackets are removed only when both ends have one, and "]]" inside becomes "]". Example:
        // "[a]]b]" gives "a]b", while "[abc" is returned as is.
        if (name.length() >= 2 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
        {
            return name.substring(1, name.length() - 1).replace("]]", "]");
        }
        return name;
    }

    /**
     * A null list yields no patterns. A null supported list therefore matches nothing, so every
     * step is skipped.
     */
    private static List<Pattern> toPatterns(List<String> operations)
    {
        if (operations == null)
        {
            return Collections.emptyList();
        }
        List<Pattern> patterns = new ArrayList<>();
        for (String operation : operations)
        {
            // The -1 limit keeps trailing empty pieces. Example: "Index%" splits into ["Index",
            // ""] and becomes a quoted "Index" followed by ".*", so regex characters in the
            // literal parts match only themselves.
            String[] parts = operation.trim().split("%", -1);
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < parts.length; i++)
            {
                if (i > 0)
                {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(parts[i]));
            }
            patterns.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE));
        }
        return patterns;
    }

    private static boolean matchesAny(String operation, List<Pattern> patterns)
    {
        for (Pattern pattern : patterns)
        {
            // matches() needs the whole operation to match, so "Index Seek" without a '%' does not
            // match "Clustered Index Seek".
            if (pattern.matcher(operation).matches())
            {
                return true;
            }
        }
        return false;
    }
}
