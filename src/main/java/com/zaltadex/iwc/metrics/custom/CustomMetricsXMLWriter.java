package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.XMLUtils;

import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encapsulates persisting custom metric definitions in XML.
 */
public class CustomMetricsXMLWriter
{
    /**
     * Add a custom metric definition to the XML documents.
     * @param metric
     * @throws Exception
     */
    public void addMetric(CustomMetric metric, String propsFileName, String queryFileName) throws Exception
    {
        // add to the properties XML
        boolean newPropertiesDocument = false;
        Document propertiesDoc = null;
        Node rootNode = null;
        try
        {
            propertiesDoc = XMLUtils.loadDocumentFromResource(propsFileName);
            rootNode = propertiesDoc.getLastChild();
        }
        catch(FileNotFoundException ex)
        {
            // file does not exist yet. We'll create it now.
            newPropertiesDocument = true;
            propertiesDoc = XMLUtils.createDocument();
            rootNode = propertiesDoc.createElement("metricsPropertiesList");
            rootNode.appendChild(propertiesDoc.createComment("DO NOT EDIT THIS DOCUMENT - ALL CHANGES PERFORMED THROUGH IGNITE"));
            propertiesDoc.appendChild(rootNode);
        }
        // fill in the properties
        rootNode.appendChild(createPropertiesElement(propertiesDoc, metric));

        // add to the query XML
        boolean newQueryDocument = false;
        Document queryDoc = null;
        rootNode = null;
        try
        {
            queryDoc = XMLUtils.loadDocumentFromResource(queryFileName);
            rootNode = queryDoc.getLastChild();
        }
        catch(FileNotFoundException ex)
        {
            // file does not exist yet. We'll create it now.
            newQueryDocument = true;
            queryDoc = XMLUtils.createDocument();
            rootNode = queryDoc.createElement("metricsQueryList");
            rootNode.appendChild(queryDoc.createComment("DO NOT EDIT THIS DOCUMENT - ALL CHANGES PERFORMED THROUGH IGNITE"));
            queryDoc.appendChild(rootNode);
        }
        // fill in the queries
        rootNode.appendChild(createQueryElement(queryDoc, metric));

        // now, save the XML
        saveXML(propertiesDoc, propsFileName, newPropertiesDocument);
        saveXML(queryDoc, queryFileName, newQueryDocument);
    }

    /**
     * Delete a custom metric from XML.
     * @param metric
     * @param propsFileName
     * @param queryFileName
     * @throws Exception
     */
    public void deleteMetric(CustomMetric metric, String propsFileName, String queryFileName) throws Exception
    {
        String metricName = metric.getName();
        if(StringUtils.isEmpty(metricName))
            throw new IllegalStateException("Metric name must exist for custom metric to be updated.");

        // Modify the properties XML
        Document propertiesDoc = XMLUtils.loadDocumentFromResource(propsFileName);
        Element propertiesElement = findPropertiesElement(propertiesDoc, metricName);
        if(propertiesElement == null)
            throw new IllegalStateException("Could not find metricsProperties element for metric name [" +
                                            metricName + "] in document [" + propsFileName + "]");
        propertiesDoc.getLastChild().removeChild(propertiesElement);

        // Modify the query XML
        Document queryDoc = XMLUtils.loadDocumentFromResource(queryFileName);
        Element queryElement = findQueryElement(queryDoc, metricName);
        if(queryElement == null)
            throw new IllegalStateException("Could not locate metricsQuery element for metric name [" +
                                            metricName + "] in document [" + queryFileName + "]");
        queryDoc.getLastChild().removeChild(queryElement);

        // now, save the XML
        saveXML(propertiesDoc, propsFileName, false);
        saveXML(queryDoc, queryFileName, false);
    }

    /**
     * Update a custom metric definition in XML documents.
     * @param metric
     * @throws Exception
     */
    public void updateMetric(CustomMetric metric, String propsFileName, String queryFileName) throws Exception
    {
        Document propertiesDoc = null;
        Document queryDoc = null;

        String metricName = metric.getName();
        if(StringUtils.isEmpty(metricName))
            throw new IllegalStateException("Metric name must exist for custom metric to be updated.");

        // update the properties XML
        if (propsFileName != null) {
            propertiesDoc = XMLUtils.loadDocumentFromResource(propsFileName);
            Element propertiesElement = findPropertiesElement(propertiesDoc, metricName);
            if(propertiesElement == null)
                throw new IllegalStateException("Could not locate element for metric name [" + metricName + "] in document [" + propsFileName + "]");
            updatePropertiesElement(propertiesDoc, propertiesElement, metric);
        }

        // update the query XML
        if (queryFileName != null) {
            queryDoc = XMLUtils.loadDocumentFromResource(queryFileName);
            Element queryElement = findQueryElement(queryDoc, metricName);
            if(queryElement == null)
                throw new IllegalStateException("Could not locate element for metric name [" + metricName + "] in document [" + queryFileName + "]");
            updateQueryElement(queryDoc, queryElement, metric);
        }

        // now, save the XML
        if (propertiesDoc != null)
            saveXML(propertiesDoc, propsFileName, false);
        if (queryDoc != null)
            saveXML(queryDoc, queryFileName, false);
    }

    private void saveXML(Document doc, String fileName, boolean newDocument) throws Exception
    {
        String fullPathName;

        if(newDocument)
        {
            createMetricDirectoryIfNecessary();
            fullPathName = FileUtils.getConfigDirectoryPath(this.getClass()) + fileName;
        }
        else
        {
            fullPathName = URLDecoder.decode(FileUtils.getURLFromClasspath(fileName).getFile(), "UTF-8");
        }
        XMLUtils.saveDocumentToFile(doc, fullPathName, true, true);
    }

    private void createMetricDirectoryIfNecessary()
    {
        String parentDirectory = FileUtils.getConfigDirectoryPath(this.getClass()) + "/idc/metrics";
        String fullPath = parentDirectory + "/userdefined";
        if (!FileUtils.fileExists(fullPath))
        {
            FileUtils.createDirectory(parentDirectory);
            FileUtils.createDirectory(fullPath);
        }
    }

    private Element findPropertiesElement(Document doc, String metricName)
    {
        NodeList nodeList = doc.getLastChild().getChildNodes();
        Element foundElement = null;
        for (int i = 0; i < nodeList.getLength() && foundElement == null; i++)
        {
            Node curChild = nodeList.item(i);
            if (curChild instanceof Element && metricName.equals(((Element) curChild).getAttribute("name")))
                foundElement = (Element) curChild;
        }
        return foundElement;
    }

    private Element findQueryElement(Document doc, String metricName)
    {
        NodeList nodeList = doc.getLastChild().getChildNodes();
        Element foundElement = null;
        for (int i = 0; i < nodeList.getLength() && foundElement == null; i++)
        {
            Node curChild = nodeList.item(i);
            if (curChild instanceof Element)
            {
                Node curGrandChild;
                NodeList grandNodeList = curChild.getChildNodes();
                for (int j = 0; j < grandNodeList.getLength() && foundElement == null; j++)
                {
                    curGrandChild = grandNodeList.item(j);
                    if (curGrandChild instanceof Element)
                    {
                        if("name".equals(curGrandChild.getNodeName()))
                        {
                            // found a simple name
                            if(metricName.equals(curGrandChild.getTextContent()))
                                foundElement = (Element)curChild;
                        }
                        else if("metricsList".equals(curGrandChild.getNodeName()))
                        {
                            // check for the metric
                            NodeList metricList = curGrandChild.getChildNodes();
                            for(int k=0; k<metricList.getLength() && foundElement==null; k++)
                            {
                                // go through the list looking for an Element, e.g. "metric"
                                Node metric = metricList.item(k);
                                if(metric instanceof Element)
                                {
                                    // this is the metric element, so check the "name" attribute
                                    if(metricName.equals(((Element)metricList.item(k)).getAttribute("name")))
                                        foundElement = (Element)curChild;
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundElement;
    }

    private void updateQueryElement(Document doc, Element queryElement, CustomMetric metric) throws Exception
    {
        // basic elements
        queryElement.setAttribute("className", metric.getQueryType().getQueryClassName());

        Node curChild;
        String curName;

        Node nameNode = null;
        Node listNode = null;
        Node enabledNode = null;
        Node supportedDBNode = null;

        NodeList nodeList = queryElement.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            curChild = nodeList.item(i);
            curName = curChild.getNodeName();
            if("sql".equals(curName))
            {
                queryElement.replaceChild(createSqlElement(doc, metric.getSql()), curChild);
            }
            else if("frequency".equals(curName))
            {
                curChild.setTextContent(String.valueOf(metric.getQueryFrequency()));
            }
            else if("queryTimeout".equals(curName))
            {
                curChild.setTextContent(String.valueOf(metric.getQueryTimeout()));
            }
            else if("supportedDatabaseList".equals(curName))
            {
                supportedDBNode = curChild;
            }
            else if("name".equals(curName))
            {
                nameNode = curChild;
            }
            else if("metricsList".equals(curName))
            {
                listNode = curChild;
            }
            else if("enabled".equals(curName))
            {
                enabledNode = curChild;
            }
        }

        // now, handle these backup nodes
        if(metric.getQueryType().requiresExpression())
        {
            // remove any previous name or list node and add new list node
            if(nameNode != null)
                queryElement.removeChild(nameNode);
            if(listNode != null)
                queryElement.removeChild(listNode);
            queryElement.appendChild(createMetricListElement(doc, metric));
        }
        else
        {
            // remove any previous list node
            if(listNode != null)
                queryElement.removeChild(listNode);
            // simple name, so make sure a name node exists
            if(nameNode == null)
                addElement(doc, queryElement, "name", metric.getName());
        }

        // add enabled node, if necessary
        if(enabledNode != null)
            enabledNode.setTextContent(Boolean.toString(metric.isEnabled()));
        else
            addElement(doc, queryElement, "enabled", Boolean.toString(metric.isEnabled()));

        // now deal with supported databases.
        Element supportedDBs = createSupportedDatabaseListElement(doc, metric);
        if(supportedDBNode != null)
            queryElement.replaceChild(supportedDBs, supportedDBNode);
        else
            queryElement.appendChild(supportedDBs);
    }

    private void updatePropertiesElement(Document doc, Element propertiesElement, CustomMetric metric) throws Exception
    {
        Node thresholdNode = null;
        NodeList nodeList = propertiesElement.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node curChild = nodeList.item(i);
            String curName = curChild.getNodeName();
            if("displayName".equals(curName))
                curChild.setTextContent(metric.getDisplayName());
            else if("description".equals(curName))
                curChild.setTextContent(metric.getDescription());
            else if("category".equals(curName))
                curChild.setTextContent(metric.getCategory());
            else if("units".equals(curName))
                curChild.setTextContent(metric.getUnits());
            else if("percent".equals(curName))
                curChild.setTextContent(Boolean.toString(metric.isPercent()));
            else if("heartbeat".equals(curName))
                curChild.setTextContent(String.valueOf(metric.getHeartbeat()));
            else if("summaryType".equals(curName))
                curChild.setTextContent(metric.getSummaryType().getShortDescription());
            else if("customMetricTypeName".equals(curName))
                curChild.setTextContent(metric.getQueryType().toString());
            else if("enabled".equals(curName))
                curChild.setTextContent(Boolean.toString(metric.isEnabled()));
            else if("thresholds".equals(curName))
                thresholdNode = curChild;
        }

        Element thresholdElement = createThresholdsElement(doc, metric);
        if(thresholdElement != null)
        {
            if(thresholdNode != null)
                // replace node
                propertiesElement.replaceChild(thresholdElement, thresholdNode);
            else
                // add element
                propertiesElement.appendChild(thresholdElement);
        }
        else if(thresholdNode != null)
            // remove
            propertiesElement.removeChild(thresholdNode);
    }

    private Element createQueryElement(Document doc, CustomMetric metric) throws Exception
    {
        Element queryElement = doc.createElement("metricsQuery");
        queryElement.setAttribute("className", metric.getQueryType().getQueryClassName());
        addElement(doc, queryElement, "enabled", Boolean.toString(metric.isEnabled()));
        addElement(doc, queryElement, "target", metric.getQueryTarget().toString());
        queryElement.appendChild(createSqlElement(doc, metric.getSql()));
        addElement(doc, queryElement, "startDelay", String.valueOf(metric.getStartDelay()));
        addElement(doc, queryElement, "frequency", String.valueOf(metric.getQueryFrequency()));
        addElement(doc, queryElement, "queryTimeout", String.valueOf(metric.getQueryTimeout()));
        if(metric.getQueryType().requiresExpression())
            queryElement.appendChild(createMetricListElement(doc, metric));
        else
            addElement(doc, queryElement, "name", metric.getName());
        queryElement.appendChild(createSupportedDatabaseListElement(doc, metric));
        return queryElement;
    }

    private Element createPropertiesElement(Document doc, CustomMetric metric) throws Exception
    {
        Element propertiesElement = doc.createElement("metricsProperties");
        propertiesElement.setAttribute("name", metric.getName());
        addElement(doc, propertiesElement, "customMetricTypeName", metric.getQueryType().toString());
        addElement(doc, propertiesElement, "customMetricTypeId", String.valueOf(metric.getType().getId()));
        if(metric.getType() == CustomMetricType.WAIT_TIME)
            addElement(doc, propertiesElement, "customMetricWaitName",
                       ((CustomWaitTimeMetric)metric).getWaitEventName());
        addElement(doc, propertiesElement, "enabled", Boolean.toString(metric.isEnabled()));
        addElement(doc, propertiesElement, "displayName", metric.getDisplayName());
        addElement(doc, propertiesElement, "description", metric.getDescription());
        addElement(doc, propertiesElement, "category", metric.getCategory());
        addElement(doc, propertiesElement, "categoryOrder", metric.getCategoryOrder());
        addElement(doc, propertiesElement, "percent", Boolean.toString(metric.isPercent()));
        addElement(doc, propertiesElement, "heartbeat", String.valueOf(metric.getHeartbeat()));
        addElement(doc, propertiesElement, "summaryType", metric.getSummaryType().getShortDescription());
        addElement(doc, propertiesElement, "scaleDataForDisplay", Boolean.toString(metric.getScaleDataForDisplay()));
        if(metric.getDataUnit() != null)
            addElement(doc, propertiesElement, "dataUnitName", metric.getDataUnit().getFullyQualifiedName());
        else
            addElement(doc, propertiesElement, "units", metric.getUnits());
        addElement(doc, propertiesElement, "thresholdSettingAllowed",
                   Boolean.toString(metric.isThresholdSettingAllowed()));
        Element thresholdsElement = createThresholdsElement(doc, metric);
        if(thresholdsElement != null)
            propertiesElement.appendChild(thresholdsElement);
        return propertiesElement;
    }

    private Element createThresholdsElement(Document doc, CustomMetric metric)
    {
        Element thresholdsElement = null;
        List<MetricThreshold> thresholdList = metric.getThresholds();
        if(!thresholdList.isEmpty())
        {
            thresholdsElement = doc.createElement("thresholds");
            for(MetricThreshold thresholdObj: thresholdList)
            {
                Element curElement = addElement(doc, thresholdsElement,
                                                thresholdObj.getAlarmLevel().getString().toLowerCase(), null);
                if(thresholdObj.getMinValue() != null)
                    addElement(doc, curElement, "minValue", thresholdObj.getMinValue().toString());
                if(thresholdObj.getMaxValue() != null)
                    addElement(doc, curElement, "maxValue", thresholdObj.getMaxValue().toString());
            }
        }
        return thresholdsElement;
    }

    private Element createSupportedDatabaseListElement(Document doc, CustomMetric metric)
    {
        Element listElement = doc.createElement("supportedDatabaseList");
        Element supportedDBElement = addElement(doc, listElement, "supportedDatabase", null);
        addElement(doc, supportedDBElement, "databaseType", metric.getDatabaseType().toString());
        if(StringUtils.hasText(metric.getMinimumVersion()))
            addElement(doc, supportedDBElement, "minimumVersion", metric.getMinimumVersion());
        if(StringUtils.hasText(metric.getMaximumVersion()))
            addElement(doc, supportedDBElement, "maximumVersion", metric.getMaximumVersion());
        return listElement;
    }

    private Element createSqlElement(Document doc, String sql)
    {
        Element sqlElement = doc.createElement("sql");
        sqlElement.appendChild(doc.createCDATASection(sql));
        return sqlElement;
    }

    private Element createMetricListElement(Document doc, CustomMetric metric)
    {
        Element listElement = doc.createElement("metricsList");
        Element metricElement = addElement(doc, listElement, "metric", null);
        metricElement.setAttribute("name", metric.getName());
        addElement(doc, metricElement, "expression", metric.getQueryType().getJaninoExpression());
        return listElement;
    }

    private Element addElement(Document doc, Element parentElement, String elementName, String textValue)
    {
        Element elementObj = doc.createElement(elementName);
        if(StringUtils.hasText(textValue))
            elementObj.setTextContent(textValue);
        parentElement.appendChild(elementObj);
        return elementObj;
    }
}
