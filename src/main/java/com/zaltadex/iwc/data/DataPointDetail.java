package com.zaltadex.iwc.data;

/**
 * A name/value pair of extra information attached to a data point.
 */
public class DataPointDetail
{
    private final String name;
    private final String value;

    /**
     * Either argument may be null; toString then prints "null".
     */
    public DataPointDetail(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }
}
