/*
 * Maps each data-set type to a fixed integer ID and a display description, and parses those IDs
 * back from ints or from numeric strings.
 */
package com.zaltadex.iwc.data;

/**
 * The types of data-sets: <code>DETAIL</code> and <code>TREND</code>.
 */
public enum DataDimensionDataSetType
{
    DETAIL(0,"Detail"),
    TREND(1,"Trend");

    private final int id;
    private final String desc;

    DataDimensionDataSetType(int id, String desc)
    {
        this.id=id;
        this.desc = desc;
    }

    public int getId()
    {
        return id;
    }

    public int toInt()
    {
        return this.id;
    }

    /**
     * Only IDs 1 and 0 are matched; any other value, such as 2, raises an
     * IllegalArgumentException.
     */
    public static DataDimensionDataSetType fromInt(int i)
    {
        if(i==TREND.getId())
        {
            return TREND;
        }
        else if(i==DETAIL.getId())
        {
            return DETAIL;
        }
        else
        {
            throw new IllegalArgumentException("Unknown DataSet ID [" + i + "]");
        }
    }

    /**
     * Any failure, whether a non-numeric string like "abc" or an unknown number like "5", comes
     * out as the same invalid-ID exception.
     */
    public static DataDimensionDataSetType fromString(String s)
    {
        try
        {
            int i = Integer.parseInt(s);
            return fromInt(i);
        }
        catch(Exception ex)
        {
            throw new IllegalArgumentException("Invalid DataSet ID [" + s + "]");
        }
    }

    public String getDescription()
    {
        return desc;
    }

    @Override
    public String toString()
    {
        return desc;
    }
}
