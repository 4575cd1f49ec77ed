package com.zaltadex.iwc.charts.metrics.attributes;

import com.zaltadex.iwc.charts.ChartStyle;

import java.awt.Paint;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MetricChartAttributesProvider class provides access to the MetricChartAttributesContainer.
 * The container's contents are loaded from XML configuration files that contain the definitions
 * of metric charts attributes, such as the chart color and style (e.g., line chart, bar chart).
 * Besides these attributes, it also maintains lists of available color definitions and styles.
 * 
 * By default, Metric Chart Attributes are loaded from the IWC system attributes file, do not modify that one.
 * This file is loaded by default and is required.
 * 
 * If user-defined Metric Chart Attributes are required e.g. to add new metrics, to change
 * the colour/style, etc place a definitions file at iwc/metrics/metric-chart-attributes.xml on the classpath
 * (its entries override the default ones).
 * The same definition file format is used, the user's file is optional.
 */

public class MetricChartAttributesProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MetricChartAttributesProvider.class);

	// This contains the default metric chart definitions.
	private final static String DEFAULT_METRIC_CHART_ATTRIBUTES_FILE = "resources/metrics/charts/metric-chart-attributes.xml";
	
	// If a user-defined metric chart attributes file exists, this will be loaded after the default one
	// to override any attributes.
	private final static String USERDEFINED_METRIC_CHART_ATTRIBUTES_FILE = "iwc/metrics/metric-chart-attributes.xml";
	
	// This is the Apache Commons Digester rules that provides a sort of non-proprietary JAXB/XStream
	// to make loading IWC XML files easier.  It also allows for flexibility be chaging the digester
	// rules for almost any type of custom XML file.
	private final static String METRIC_CHART_ATTRIBUTES_RULES_FILE = "resources/metrics/charts/metric-chart-attributes-digester-rules.xml";
	
	private static MetricChartAttributesContainer attributesContainer = new MetricChartAttributesContainer();
	
	private MetricChartAttributesProvider()
	{
	}
	
	/**
	 * Replaces the shared container only once loading finishes; any failure leaves an empty
	 * container so lookups still return the built-in defaults.
	 */
	public static void initialize()
	{
		try
		{
			ClassLoader classLoader = MetricChartAttributesProvider.class.getClassLoader();
			
			URL rulesURL = classLoader.getResource(METRIC_CHART_ATTRIBUTES_RULES_FILE);
			// Without the rules file nothing can be parsed, so this aborts loading altogether.
			if (rulesURL == null)
				throw new IllegalStateException("Unable to load the metric chart attributes digester rules file [" + METRIC_CHART_ATTRIBUTES_RULES_FILE + "]");
			
			Digester digester = DigesterLoader.createDigester(rulesURL);
			// Validation is off, so the XML is not checked against a schema or DTD.
			digester.setValidating(false);
			
			MetricChartAttributesContainer container = null;
			InputStream metricChartXmlStream = classLoader.getResourceAsStream(DEFAULT_METRIC_CHART_ATTRIBUTES_FILE);
			if (metricChartXmlStream != null)
			{
				container = (MetricChartAttributesContainer) digester.parse(metricChartXmlStream);
			}
			else
			{
				// Default metric chart attributes file are required						
				throw new IllegalStateException("Unable to load default metric chart attributes file [" + DEFAULT_METRIC_CHART_ATTRIBUTES_FILE + "]");
			}
			
			// Failures in the optional user file are caught here so the default file's contents
			// are still kept.
			try
			{
				// User-defined Metric Chart Attributes are OPTIONAL, if this file is not found you will get lovely DEBUG log entry
				metricChartXmlStream = classLoader.getResourceAsStream(USERDEFINED_METRIC_CHART_ATTRIBUTES_FILE);
				if (metricChartXmlStream != null)
				{
					MetricChartAttributesContainer userDefinedMetricChartContainer = (MetricChartAttributesContainer) digester.parse(metricChartXmlStream);
					// The default names are only replaced when the user file sets them, since the
					// setters ignore null.
					container.setDefaultColorName(userDefinedMetricChartContainer.getDefaultColorName());
					container.setDefaultStyleName(userDefinedMetricChartContainer.getDefaultStyleName());
					// User entries overwrite defaults with the same name; styles are not merged,
					// so only the built-in style names stay usable.
					container.getColorMap().putAll(userDefinedMetricChartContainer.getColorMap());
					container.getAttributeMap().putAll(userDefinedMetricChartContainer.getAttributeMap());						
				}
				else
				{
					LOGGER.debug("No user-defined metric chart attributes file [" + USERDEFINED_METRIC_CHART_ATTRIBUTES_FILE + "] found.");
				}
			}
			catch (Exception e)
			{
				LOGGER.warn("Error loading user-defined metric chart attributes file [" + USERDEFINED_METRIC_CHART_ATTRIBUTES_FILE + "]", e);
			}
			
			// Assigned last so readers never see a partly merged container.
			attributesContainer = container;
		}
		catch (Exception e)
		{
			LOGGER.warn("Error loading metric chart attributes", e);
			// The fallback has no colours or attributes, so every metric gets the default colour
			// and style.
			attributesContainer = new MetricChartAttributesContainer();
		}

	}
	
	public static Paint getChartColor(String metricName)
	{
		return attributesContainer.getChartColorForMetric(metricName);
	}
	
	public static ChartStyle getChartStyle(String metricName)
	{
		return attributesContainer.getChartStyleForMetric(metricName);
	}
	
	/**
	 * Prints the loaded colours, defaults and per-metric attributes for a quick check of the
	 * configuration.
	 */
	public static void main(String[] args)
	{
		initialize();
		
		System.out.println("\nColors");
		for (Map.Entry<String,Paint> entry : attributesContainer.getColorMap().entrySet())
		{
			System.out.println("  " + entry.getKey());
		}
		System.out.println("Default Color Name: " + attributesContainer.getDefaultColorName());
		System.out.println("Default Style Name: " + attributesContainer.getDefaultStyleName());
		
		Map<String,MetricChartAttributes> attributeMap = attributesContainer.getAttributeMap();
		System.out.println("\nMetric Chart Attributes (" + attributeMap.size() + ")");
		for (Map.Entry<String,MetricChartAttributes> entry : attributeMap.entrySet())
		{
			MetricChartAttributes objectValue = entry.getValue();
			
			System.out.println("  " + entry.getKey() + " " + objectValue.getColor() + " " + objectValue.getStyle());
		}
	}

	
}
