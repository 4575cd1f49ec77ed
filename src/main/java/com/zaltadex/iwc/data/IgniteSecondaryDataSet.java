/*
 * Holds one named series with a group index and a Float array whose length is fixed at
 * construction; slots never set stay null.
 */
package com.zaltadex.iwc.data;

public class IgniteSecondaryDataSet
{
	private String name;
	private int groupIndex;
	Float[] values;
	
	public IgniteSecondaryDataSet(String name, int groupIndex, int valueCount)
	{
		this.name = name;
		this.groupIndex = groupIndex;
		this.values = new Float[valueCount];
	}
	
	public String getName() { return name; }
	public int getGroupIndex() { return groupIndex; }
	
	/**
	 * The index must lie from 0 to valueCount minus 1, or the array access throws.
	 */
	public void setValue(int valueIndex, float value)
	{
		values[valueIndex] = value;
	}
	
	/**
	 * Returns the stored array itself, so writes to it change this object.
	 */
	public Float[] getValues()
	{
		return values;
	}
}
