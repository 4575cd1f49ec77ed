/*
 * Names the two directions a chart can be laid out in.
 */
package com.zaltadex.iwc.charts;

public enum ChartOrientation
{
    
    HORIZONTAL,
    VERTICAL
    
}
