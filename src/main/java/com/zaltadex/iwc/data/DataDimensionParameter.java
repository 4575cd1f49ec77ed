package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.FileUtils;

public class DataDimensionParameter
{
    private DataDimension dimension;
    private String id;
    private String name;

    /**
     * Dimension, id and name are all required, so the null checks in equals and hashCode are never
     * reached for instances made here.
     */
    public DataDimensionParameter(DataDimension dimension, String id, String name)
    {
        if(dimension==null)
        {
            throw new IllegalArgumentException("DataDimension argument cannot be null");
        }

        if(StringUtils.isEmpty(id))
        {
            throw new IllegalArgumentException("DataDimensionParameter ID argument cannot be empty");
        }

        if(StringUtils.isEmpty(name))
        {
            throw new IllegalArgumentException("DataDimensionParameter name argument cannot be empty");
        }

        this.dimension = dimension;
        this.id=id;
        this.name=name;
    }

    /**
     * Gets the dimension for this parameter
     * @return the dimension for this parameter
     */
    public DataDimension getDimension()
    {
        return dimension;
    }

    /**
     * Gets the ID for this parameter
     * @return the ID for this parameter
     */
    public String getId()
    {
        return id;
    }

    /**
     * Gets the human-readable name for this parameter
     * @return the human-readable name for this parameter
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the abbreviated name for this parameter.  This difference between
     * this method and {@link #getName()} is exemplified by the case when the
     * <code>DataDimension</code> is a <code>{@link DataDimension#FILE}</code> and
     * where in this case the {@link #getName()} method would return the full
     * path of the file and this method would return a shortened representation.
     *
     * @return an abbreviated string representation of this parameter
     */
    public String getAbbreviatedName()
    {
        // Names that already contain "..." are taken to be shortened and are returned unchanged.
        // Other file names are shortened to 30 characters.
        if(dimension == DataDimension.FILE && !name.contains("..."))
        {
            return FileUtils.getShortenedFile(name,30);
        }

        return name;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataDimensionParameter other = (DataDimensionParameter) obj;
        // Dimensions are compared by identity, which is valid because they are enum constants.
        if (dimension != other.dimension)
            return false;
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return dimension.getDescription() + " [id=" + id + ", name=" + name + "]";
    }
}
