package com.zaltadex.iwc.charts.metrics.attributes;

import java.awt.Color;
import java.awt.Paint;

/**
 * A named colour of the metric chart attributes XML, e.g.
 * <code>&lt;color name="darkBlue" red="0" green="0" blue="150"/&gt;</code>; built by the
 * digester through the setters.
 */
public class MetricChartColor
{
	private String name;
	
	private int red;
	
	private int green;
	
	private int blue;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getRed()
	{
		return red;
	}
	
	public void setRed(int red)
	{
		this.red = red;
	}
	
	public int getGreen()
	{
		return green;
	}
	
	public void setGreen(int green)
	{
		this.green = green;
	}
	
	public int getBlue()
	{
		return blue;
	}
	
	public void setBlue(int blue)
	{
		this.blue = blue;
	}
	
	/**
	 * Each call builds a new Color, which throws IllegalArgumentException when a component lies
	 * outside 0 to 255, e.g. red="300".
	 */
	public Paint getPaint()
	{
		return new Color(red, green, blue);
	}
}
