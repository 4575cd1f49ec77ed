/*
 * Supplies the two marker sizes that ChartShape passes to ShapeProvider.
 */
package com.zaltadex.iwc.charts;

public enum ChartShapeSize
{
    REGULAR(6.0),
    SMALL(4.0);
    
    private final double size;
    
    private ChartShapeSize(double size)
    {
        this.size = size;
    }
    
    public double getSize()
    {
        return this.size;
    }
}
