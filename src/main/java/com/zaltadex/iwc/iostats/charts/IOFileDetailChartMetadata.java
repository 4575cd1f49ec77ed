/*
 * Declares an empty public class with no fields or methods.
 */
package com.zaltadex.iwc.iostats.charts;

public class IOFileDetailChartMetadata
{

}
