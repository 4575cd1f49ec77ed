/*
 * Separates chart output written as a file from output as an image; getId and toInt both return
 * the integer id.
 */
package com.zaltadex.iwc.charts;

public enum ChartOutputFormat
{
    
    FILE(0),
    IMAGE(1);
    
    private final int id;
    
    private ChartOutputFormat(final int id)
    {
        this.id = id;
    }
    
    /**
     * @return the id
     */
    public int getId()
    {
        return this.id;
    }
    
    public int toInt()
    {
        return this.id;
    }
    
}
