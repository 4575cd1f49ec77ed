/*
 * Pairs a DataDimension with an id and display name, as used for a plan's schema or database.
 * Ordering compares names ignoring case, while equals and hashCode use the exact name. So "Sales"
 * and "sales" sort as equal but are not equal, and id and dimension affect neither.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.iwc.data.DataDimension;

public class PlanDimension implements Comparable<PlanDimension>
{
    private DataDimension   dimension;
    private String          id;
    private String          name;
    
    public PlanDimension(DataDimension dimension, String id, String name)
    {
        this.dimension = dimension;
        this.id = id;
        this.name = name;
    }
    
    public DataDimension getDimension()
    {
        return this.dimension;
    }
    
    public String getId()
    {
        return this.id;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    @Override
    public int compareTo(PlanDimension otherPlanDimension)
    {
        // name must be non-null here, in equals and in hashCode.
        return name.compareToIgnoreCase(otherPlanDimension.name);
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof PlanDimension)
        {
            PlanDimension otherDimension = (PlanDimension)other;
            return name.equals(otherDimension.getName());
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
    
    @Override
    public String toString()
    {
        // Needs a non-null dimension, because its description is read.
        return "PlanDimension [id=" + this.id + ", name=" + this.name + ", type=" + this.dimension.getDescription() + "]";
    }
}
