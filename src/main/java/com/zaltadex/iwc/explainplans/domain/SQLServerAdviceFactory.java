/*
 * Turns a SQL Server plan XML string into a list of plan advice items, covering missing-index
 * groups and unmatched-index objects. createSQLServerAdviceFromXML first screens the raw text for
 * the two element names and parses it into a DOM only when at least one is present. Each kind is
 * then read by its own builder with a shared XPath instance. The builders turn single nodes into
 * readable advice text through the parse helpers. Missing-index advice comes first, ordered by
 * impact, and is followed by unmatched-index advice in document order.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.xml.AbstractXPathParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SQLServerAdviceFactory extends AbstractXPathParser
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerAdviceFactory.class);
    
    /**
     * Returns an empty list, never null, when the text has neither marker or when parsing fails. A
     * null argument throws from the marker check before the try block is reached.
     */
    public static List<SQLServerPlanAdvice> createSQLServerAdviceFromXML(String advicePlanXML)
    {
        List<SQLServerPlanAdvice> adviceList = new ArrayList<SQLServerPlanAdvice>();
        // A substring test is used so that plans with nothing to report are never handed to the
        // XML parser.
        if (hasAdvice(advicePlanXML))
        {
            InputStream inputStream;
            try
            {
                // The string is encoded to UTF-8 bytes so the DocumentBuilder can read it as a
                // stream.
                inputStream = new ByteArrayInputStream(advicePlanXML.getBytes("UTF-8"));
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // plan XML never needs a DOCTYPE; refusing it blocks external entity resolution
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                documentBuilderFactory.setXIncludeAware(false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document root = documentBuilder.parse(inputStream);
                XPath xPath =  XPathFactory.newInstance().newXPath();
                // Each builder runs only when its own element name occurs in the text, so a plan
                // with only unmatched indexes skips the missing-index XPath search.
                if (hasMissingIndexAdvice(advicePlanXML))
                {
                    adviceList.addAll(buildMissingIndexAdvice(root, xPath));
                }
                if (hasUnmatchedIndexesAdvice(advicePlanXML))
                {
                    adviceList.addAll(buildUnmatchedIndexAdvice(root, xPath));
                }
            }
            catch (Exception e)
            {
                // The whole plan XML is logged with the exception. Advice added before the
                // failure, for example missing-index items when the unmatched-index pass throws,
                // stays in the returned list.
                LOGGER.warn("Error occurred attempting to parse advice: {}", advicePlanXML, e);
            }
        }
        return adviceList;
    }
    
    /**
     * Sorts the groups by descending impact. A TreeMap keyed on the impact puts them in ascending
     * order, and that order is then reversed.
     */
    private static List<SQLServerPlanAdvice> buildMissingIndexAdvice(Document rootNode, XPath xPath)
    {
        List<SQLServerPlanAdvice> adviceList = new ArrayList<SQLServerPlanAdvice>();
        TreeMap<Double, SQLServerPlanAdvice> adviceMap = new TreeMap<Double, SQLServerPlanAdvice>();
        
        NodeList missingIndexes =  (NodeList)search(xPath, "//MissingIndexes/MissingIndexGroup", rootNode,
                                                    XPathConstants.NODESET);
        if (missingIndexes != null)
        {
            for (int i = 0; i < missingIndexes.getLength(); i++)
            {
                MissingIndexAdviceHolder holder = parseMissingIndexNode(xPath, missingIndexes.item(i));
                
                double impact;
                try
                {
                    // A group without an Impact attribute leaves holder.impact null, so
                    // parseDouble throws and the group is ranked with impact 0, as is any text
                    // that is not a number.
                    impact = Double.parseDouble(holder.impact);
                }
                catch (Exception e)
                {
                    impact = 0D;
                }
                // Groups with equal impact share a key, so only the last one read is kept.
                adviceMap.put(impact, new SQLServerPlanAdvice(holder.advice, PlanAdvice.AdviceType.MISSING_INDEX));
                LOGGER.trace("Missing Index Advice: {}", holder.advice);
            }
        }
        // Example: impacts 12.5, 90 and 40 sit in the map as 12.5, 40, 90 and come out as 90, 40,
        // 12.5.
        List<SQLServerPlanAdvice> temp = new ArrayList<SQLServerPlanAdvice>(adviceMap.values());
        Collections.reverse(temp);
        adviceList.addAll(temp);
        
        return adviceList;
    }
    
    /**
     * Produces one advice item per Object under UnmatchedIndexes/Parameterization, kept in
     * document order.
     */
    private static List<SQLServerPlanAdvice> buildUnmatchedIndexAdvice(Document rootNode, XPath xPath)
    {
        List<SQLServerPlanAdvice> adviceList = new ArrayList<SQLServerPlanAdvice>();
        
        NodeList unmatchedIndexes =  (NodeList)search(xPath, "//UnmatchedIndexes/Parameterization/Object",
                                                      rootNode, XPathConstants.NODESET);
        if (unmatchedIndexes != null)
        {
            for (int i = 0; i < unmatchedIndexes.getLength(); i++)
            {
                String advice = parseUnmatchedIndexNode(xPath, unmatchedIndexes.item(i));
                adviceList.add(new SQLServerPlanAdvice(advice, PlanAdvice.AdviceType.UNMATCHED_INDEX));
                LOGGER.trace("Unmatched Index Advice {}", advice);
            }
        }
        
        return adviceList;
    }
    
     /**
      * Carries the built advice text together with the raw Impact string, so the caller can rank
      * the text without parsing it again.
      */
     static class MissingIndexAdviceHolder
    {
        String advice;
        String impact;
    }

    /**
     * Example: Impact 85.3, Database [Shop], Schema [dbo], Table [Orders], an EQUALITY group
     * holding [CustomerId] and an INCLUDE group holding [Total] give "Missing Index (Impact 85.3):
     * CREATE NONCLUSTERED INDEX ... ON [Shop].[dbo].[Orders] ([CustomerId]) INCLUDE ([Total])".
     */
    private static MissingIndexAdviceHolder parseMissingIndexNode(XPath xPath, Node missingIndexMasterNode)
    {
        MissingIndexAdviceHolder adviceHolder = new MissingIndexAdviceHolder();
        StringBuilder builder = new StringBuilder();
        builder.append("Missing Index ");
        
        Node impactAttributeNode = (Node)search(xPath, "./@Impact", missingIndexMasterNode, XPathConstants.NODE);
        if (impactAttributeNode != null)
        {
            String impact = impactAttributeNode.getNodeValue();
            builder.append("(Impact ").append(impact).append("): ");
            adviceHolder.impact = impact;
        }
        
        // The ON clause, with its database and schema qualifiers, is written only when the
        // MissingIndex element has a Table attribute.
        Node missingIndexNode = (Node)search(xPath, "./MissingIndex/@Table", missingIndexMasterNode, XPathConstants.NODE);
        if (missingIndexNode != null)
        {
            builder.append("CREATE NONCLUSTERED INDEX [<Name of Missing Index, sysname, >] ON ");
            String tableNode = missingIndexNode.getNodeValue();
            
            Node databaseNode = (Node)search(xPath, "./MissingIndex/@Database", missingIndexMasterNode, XPathConstants.NODE);
            if (databaseNode != null)
            {
                builder.append(databaseNode.getNodeValue()).append(".");
            }
            Node schemaNode = (Node)search(xPath, "./MissingIndex/@Schema", missingIndexMasterNode, XPathConstants.NODE);
            if (schemaNode != null)
            {
                builder.append(schemaNode.getNodeValue()).append(".");
            }
            builder.append(tableNode);
        }
        List<String> eqColumns = new ArrayList<String>();
        List<String> ineqColumns = new ArrayList<String>();
        List<String> includeColumns = new ArrayList<String>();
        
        NodeList columnGroupNodes = (NodeList)search(xPath, "./MissingIndex/ColumnGroup",
                                                     missingIndexMasterNode, XPathConstants.NODESET);
        if (columnGroupNodes != null)
        {
            for (int i = 0; i < columnGroupNodes.getLength(); i++)
            {
                Node node = columnGroupNodes.item(i);
                Node usageNode = (Node)search(xPath, "./@Usage", node, XPathConstants.NODE);
                
                List<String> currentNodes = new ArrayList<String>();
                NodeList columnNodes = (NodeList)search(xPath, "./Column", node, XPathConstants.NODESET);
                if (columnNodes != null)
                {
                    for (int j = 0; j < columnNodes.getLength(); j++)
                    {
                        // Each Column element is expected to carry a Name attribute, which is used
                        // exactly as it appears in the XML.
                        currentNodes.add(columnNodes.item(j).getAttributes().getNamedItem("Name").getNodeValue());
                    }
                }
                
                // Columns in a group with no Usage attribute, or with a Usage other than the three
                // listed, are left out of the statement.
                if (usageNode != null)
                {
                    if ("EQUALITY".equals(usageNode.getNodeValue()))
                    {
                        eqColumns.addAll(currentNodes);
                    }
                    else if ("INEQUALITY".equals(usageNode.getNodeValue()))
                    {
                        ineqColumns.addAll(currentNodes);
                    }
                    else if ("INCLUDE".equals(usageNode.getNodeValue()))
                    {
                        includeColumns.addAll(currentNodes);
                    }
                }
            }
        }
        final String SEPARATOR = ",";
        // Equality columns are written before inequality columns, each followed by a comma. The
        // last comma is then cut off.
        builder.append(" ").append("(");
        for (String key : eqColumns)
        {
            builder.append(key).append(SEPARATOR);
        }
        for (String key : ineqColumns)
        {
            builder.append(key).append(SEPARATOR);
        }
        builder.setLength(builder.length() - SEPARATOR.length());
        
        builder.append(")");
        // The INCLUDE clause is added only when at least one INCLUDE column was found, and its
        // trailing comma is cut off the same way.
        if (!includeColumns.isEmpty())
        {
            builder.append(" ").append("INCLUDE").append(" ").append("(");
            for (String key : includeColumns)
            {
                builder.append(key).append(SEPARATOR);
            }
            builder.setLength(builder.length() - SEPARATOR.length());
            builder.append(")");
        }
        adviceHolder.advice = builder.toString();
        
        return adviceHolder;
    }
    
    /**
     * Joins Server, Database, Schema, Table and Index with dots, skipping any that are absent.
     * Example: Database [Shop], Schema [dbo], Table [Orders] and Index [IX_A] give "Unmatched
     * Index: [Shop].[dbo].[Orders].[IX_A]".
     */
    private static String parseUnmatchedIndexNode(XPath xPath, Node unmunatchedIndexMasterNode)
    {
        StringBuilder advice = new StringBuilder();
        advice.append("Unmatched Index: ");
        
        Node serverNode = (Node)search(xPath, "./@Server", unmunatchedIndexMasterNode, XPathConstants.NODE);
        if (serverNode != null)
        {
            advice.append(serverNode.getNodeValue()).append(".");
        }
        Node databaseNode = (Node)search(xPath, "./@Database", unmunatchedIndexMasterNode, XPathConstants.NODE);
        if (databaseNode != null)
        {
            advice.append(databaseNode.getNodeValue()).append(".");
        }
        Node schemaNode = (Node)search(xPath, "./@Schema", unmunatchedIndexMasterNode, XPathConstants.NODE);
        if (schemaNode != null)
        {
            advice.append(schemaNode.getNodeValue()).append(".");
        }
        Node tableNode = (Node)search(xPath, "./@Table", unmunatchedIndexMasterNode, XPathConstants.NODE);
        if (tableNode != null)
        {
            advice.append(tableNode.getNodeValue()).append(".");
        }
        Node indexNode = (Node)search(xPath, "./@Index", unmunatchedIndexMasterNode, XPathConstants.NODE);
        if (indexNode != null)
        {
            advice.append(indexNode.getNodeValue());
        }
        
        return advice.toString().trim();
    }
    
    /**
     * Checks the missing-index marker first and the unmatched marker only when the first is
     * absent.
     */
    private static boolean hasAdvice(String advicePlanXML)
    {
        boolean hasAdvice;
        
        hasAdvice = hasMissingIndexAdvice(advicePlanXML);
        if (!hasAdvice)
        {
            hasAdvice = hasUnmatchedIndexesAdvice(advicePlanXML);
        }
        
        return hasAdvice;
    }
    
    /**
     * Only the name has to appear anywhere in the text, even outside an element tag, for the full
     * parse to be attempted.
     */
    private static boolean hasMissingIndexAdvice(String advicePlanXML)
    {
        return advicePlanXML.contains("MissingIndexGroup");
    }
    
    private static boolean hasUnmatchedIndexesAdvice(String advicePlanXML)
    {
        return advicePlanXML.contains("UnmatchedIndexes");
    }
    
}
