/*
 * Describes one tab of a chart or table page: a numeric id taken from the constants below, display
 * settings, and a dataSrc string naming a server page plus URL-encoded query parameters. The
 * constructor links each "top" table tab to its matching trend and day chart tabs, and all other
 * ids keep the -99 sentinel. Callers then fill in the label, dimension and flags, and build
 * dataSrc through one of the setDataSrc variants. Some variants replace dataSrc and one appends to
 * it. The static doesTabArrayHaveTypeOf checks whether a list of tabs already holds a given id.
 */
package com.zaltadex.iwc.web.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TabChartData 
{
	// chart tabs  
	public static final int    TREND_WAIT_TAB          = 1;
	public static final int    TREND_SQL_TAB           = 2;
	public static final int    TREND_PROGRAM_TAB       = 3;
	public static final int 	 TREND_DB_TAB            = 4;
	public static final int 	 TREND_MACHINE_TAB       = 5;
	public static final int	   TREND_PROCEDURE_TAB     = 6;
	public static final int 	 TREND_PARTITION_TAB     = 7;
	public static final int 	 TREND_DB_USER_TAB       = 8;
	public static final int 	 TREND_OS_USER_TAB       = 9;
	public static final int 	 TREND_FILE_TAB          = 10;
	public static final int 	 TREND_DRIVE_TAB         = 11;
	public static final int 	 TREND_PLAN_TAB          = 12;
	public static final int 	 TREND_OBJECT_TAB        = 13;
	public static final int 	 TREND_MODULE_TAB        = 14;
	public static final int 	 TREND_ACTION_TAB        = 15;
	/**
	 * Ids are not contiguous by group: the operation and wait-instrument tabs of every family use
	 * 57 to 62, so a range test such as id <= 15 would miss some trend tabs.
	 */
	public static final int    TREND_OPERATION_TAB     = 57;
	public static final int    TREND_WAIT_INSTRUMENT_TAB   = 58;
	public static final int    DAY_WAIT_TAB            = 16;
	public static final int    DAY_SQL_TAB             = 17;
	public static final int    DAY_PARTITION_TAB       = 18;
	public static final int    DAY_PROGRAM_TAB         = 19;
	public static final int 	 DAY_DB_TAB              = 20;
	public static final int 	 DAY_MACHINE_TAB         = 21;
	public static final int	   DAY_PROCEDURE_TAB       = 22;
	public static final int 	 DAY_DB_USER_TAB         = 23;
	public static final int 	 DAY_OS_USER_TAB         = 24;
	public static final int 	 DAY_FILE_TAB            = 25;
	public static final int 	 DAY_DRIVE_TAB           = 26;
	public static final int 	 DAY_PLAN_TAB            = 27;
	public static final int 	 DAY_OBJECT_TAB          = 28;
	public static final int 	 DAY_MODULE_TAB          = 29;
	public static final int 	 DAY_ACTION_TAB          = 30;
	public static final int    DAY_OPERATION_TAB       = 59;
	public static final int    DAY_WAIT_INSTRUMENT_TAB = 60;
	
	// tables tabs -----------------------------------------------
	public static final int    TOP_SQL_TAB                  = 31;
	public static final int    SQL_DATA_TAB                 = 32;
	public static final int    TOP_WAIT_TAB                 = 33;
	public static final int    TOP_OS_USER_TAB              = 34;
	public static final int 	 TOP_DB_USER_TAB              = 35;
	public static final int 	 TOP_DB_TAB                   = 36;
	public static final int	   TOP_SESSION_TAB              = 37;
	public static final int 	 TOP_MACHINE_TAB              = 38;
	public static final int	   TOP_PROGRAM_TAB              = 39;
	public static final int	   TOP_PARTITION_TAB            = 40;
	public static final int	   TOP_INSTANCES_TAB            = 41;
	public static final int	   TOP_INSTANCES_BY_RAC_WAIT_TAB= 42;
	public static final int	   RAC_OVERHEAD_FOR_CLUSTER_TAB = 43;
	public static final int 	 TOP_PROCEDURE_TAB            = 44;
	public static final int 	 TOP_FILE_TAB                 = 45;
	public static final int 	 TOP_DRIVE_TAB                = 46;
	public static final int 	 TOP_PLAN_TAB                 = 47;
	public static final int 	 TOP_OBJECT_TAB               = 48;
	public static final int 	 TOP_MODULE_TAB               = 49;
	public static final int 	 TOP_ACTION_TAB               = 50;
	public static final int	   TOP_WAITS_ACROSS_INSTANCES_TAB = 51;
	public static final int    TOP_SQL_ACROSS_INSTANCES_TAB   = 52;
	public static final int 	 TOP_BLOCKERS_TAB             = 53;
	public static final int 	 TOP_OPERATION_TAB            = 61;
	public static final int 	 TOP_WAIT_INSTRUMENT_TAB      = 62;
	public static final int 	 PLAN_TEXT_TAB                = 54;
	
	// TIME SLICE tab
	public static final int 	 TIME_SLICE_TAB               = 55;
	
	// STORAGE tab
	public static final int 	 STORAGE_TAB                  = 56;
	
	private int    tabId            = -1;
	/**
	 * -99 means "no parent"; only the top table tabs given their own case in the constructor
	 * replace it, so callers should compare against -99 rather than against a valid id.
	 */
	private int    trendParentTabId = -99;
	private int    dayParentTabId   = -99;
	private int    chartType        = -1;
	private int    chartFamily      = -1;
	private int    dimension        = -1;
	private String label;
	private String dataSrc;
	private boolean active = false;
	/**
	 * Held as the string "0" or "1" rather than a boolean, and set only through
	 * setIsLastTab(boolean).
	 */
	private String  isLastTab = "0";
	
	public TabChartData(int id)
	{
		tabId = id;		
		
		// only the "top" table tabs have trend and day parents
		switch (id) {
		case SQL_DATA_TAB:
			break;
			
		case TOP_WAIT_TAB:
			trendParentTabId = TREND_WAIT_TAB;
			dayParentTabId   = DAY_WAIT_TAB;
			break;
			
		case TOP_OS_USER_TAB:
			trendParentTabId = TREND_OS_USER_TAB;
			dayParentTabId   = DAY_OS_USER_TAB;
			break;
		
		case TOP_DB_USER_TAB:
			trendParentTabId = TREND_DB_USER_TAB;
			dayParentTabId   = DAY_DB_USER_TAB;
			break;

		case TOP_DB_TAB:
			trendParentTabId = TREND_DB_TAB;
			dayParentTabId   = DAY_DB_TAB;
			break;

		case TOP_MACHINE_TAB:
			trendParentTabId = TREND_MACHINE_TAB;
			dayParentTabId   = DAY_MACHINE_TAB;
			break;
			
		case TOP_PROGRAM_TAB:
			trendParentTabId = TREND_PROGRAM_TAB;
			dayParentTabId   = DAY_PROGRAM_TAB;
			break;
			
		case TOP_PROCEDURE_TAB:
			trendParentTabId = TREND_PROCEDURE_TAB;
			dayParentTabId   = DAY_PROCEDURE_TAB;
			break;
			
		case TOP_SQL_TAB:
			trendParentTabId = TREND_SQL_TAB;
			dayParentTabId   = DAY_SQL_TAB;
			break;
			
		case TOP_FILE_TAB:
			trendParentTabId = TREND_FILE_TAB;
			dayParentTabId   = DAY_FILE_TAB;
			break;
			
		case TOP_DRIVE_TAB:
			trendParentTabId = TREND_DRIVE_TAB;
			dayParentTabId   = DAY_DRIVE_TAB;
			break;
			
		case TOP_PLAN_TAB:
			trendParentTabId = TREND_PLAN_TAB;
			dayParentTabId   = DAY_PLAN_TAB;
			break;
			
		case TOP_OBJECT_TAB:
			trendParentTabId = TREND_OBJECT_TAB;
			dayParentTabId   = DAY_OBJECT_TAB;
			break;
			
		case TOP_MODULE_TAB:
			trendParentTabId = TREND_MODULE_TAB;
			dayParentTabId   = DAY_MODULE_TAB;
			break;
			
		case TOP_ACTION_TAB:
			trendParentTabId = TREND_ACTION_TAB;
			dayParentTabId   = DAY_ACTION_TAB;
			break;

		case TOP_OPERATION_TAB:
			trendParentTabId = TREND_OPERATION_TAB; 
			dayParentTabId   = DAY_OPERATION_TAB;
			break;
			
		case TOP_WAIT_INSTRUMENT_TAB:
			trendParentTabId = TREND_WAIT_INSTRUMENT_TAB; 
			dayParentTabId   = DAY_WAIT_INSTRUMENT_TAB;
			break;
			
		// These cases set nothing, exactly like any id not listed, since there is no default
		// branch.
		case TOP_SESSION_TAB:
		    break;
		case TOP_PARTITION_TAB:
		    break;
		case DAY_WAIT_TAB:
		    break;
		case DAY_SQL_TAB:
		    break;
		case DAY_PARTITION_TAB:
		    break;
		case DAY_PROGRAM_TAB:
		    break;
		case DAY_DB_TAB:
		    break;
		case DAY_MACHINE_TAB:
		    break;
		case DAY_PROCEDURE_TAB:
		    break;
		case DAY_DB_USER_TAB:
		    break;
		case DAY_OS_USER_TAB:
		    break;
		case DAY_FILE_TAB:
		    break;
		case DAY_DRIVE_TAB:
		    break;
		case DAY_PLAN_TAB:
		    break;
		case DAY_OBJECT_TAB:
		    break;
		case DAY_MODULE_TAB:
		    break;
		case DAY_ACTION_TAB:
		    break;
		case TOP_SQL_ACROSS_INSTANCES_TAB:
		    break;
		case TOP_WAITS_ACROSS_INSTANCES_TAB:
		    break;
		case PLAN_TEXT_TAB:
		    break;
		case TIME_SLICE_TAB:
		    break;
		case STORAGE_TAB:
		    break;
		}
	}
	
	public int getTabId()
	{
		return tabId;
	}
	
	public int getTrendParentTabId()
	{
		return trendParentTabId;
	}
	
	public int getDayParentTabId()
	{
		return dayParentTabId;
	}
	
	public int getChartFamily()
	{
		return chartFamily;
	}
	
	public void setChartFamily(int family)
	{
		chartFamily = family;
	}
	
	public int getChartType()
	{
		return chartType;
	}
	
	public void setChartType(int type)
	{
		chartType = type;
	}
	
	public int getDimension()
	{
		return dimension;
	}
	
	public void setDimension(int dim)
	{
		dimension = dim;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String lbl)
	{
		label = lbl;
	}
	
	public boolean getActive()
	{
		return active;
	}
	
	public void setActive(boolean a)
	{
		active = a;
	}
	
	public void  setIsLastTab(boolean a)
	{
		// Encodes the flag as "1" for true and "0" for false, the only two values getIsLastTab
		// returns.
		isLastTab = (a) ? "1" : "0";
	}
	
	public String getIsLastTab()
	{
		return isLastTab;
	}
	
	public String getDataSrc()
	{
		return dataSrc;
	}
	
	public void setDataSrc(String src)
	{
		dataSrc = src;
	}
	
	/**
	 * Only the SQL data, plan text and blockers tabs get a base page here; for any other id the
	 * parameters are appended to whatever dataSrc already holds, so that base must be set first
	 * with setDataSrc(String).
	 */
	public void setDataSrc(Map map)
	{
		if (tabId == TabChartData.SQL_DATA_TAB)
			dataSrc = "tabSQLData.iwc?";
		else if (tabId == TabChartData.PLAN_TEXT_TAB)
			dataSrc = "tabPlanText.iwc?";
		else if (tabId == TabChartData.TOP_BLOCKERS_TAB)
			dataSrc = "tabBlockers.iwc?";
		
		if (map != null)
		{
			// Parameter order follows the map's key iteration order, so a HashMap gives no fixed
			// order in the URL.
			Set s = map.keySet();
			boolean first = true;
		
			for (Iterator i = s.iterator(); i.hasNext(); ) 
			{
				String key = (String)i.next();                          // name of the parm
				String val = (String)map.get(key);
			
				try 
				{
					// Only the value is encoded, and keys are appended as given; e.g. {sql_id="a
					// b"} on SQL_DATA_TAB yields "tabSQLData.iwc?sql_id=a+b". UTF-8 is always
					// supported, and if the catch did run the raw value would be used.
					val = URLEncoder.encode(val, "UTF-8" );
				}
				catch (UnsupportedEncodingException e) 
				{
					//do nothing
				}
			
				// The first parameter gets no '&' because each base page above ends in '?'.
				if (first == true)
				{
					dataSrc += key + "=" + val;
					first = false;	
				}
				else
				{
					dataSrc += "&" + key + "=" + val;
				}	
			}
		}
	}
	
	public void setDataSrc(int chartFamily, int chartType, Map map) {
	  setDataSrc(chartFamily, chartType, map, false);
	}
	
	/**
	 * With paintHideUnassigned the caller's map is copied before apply_exclusion=1 is added, so
	 * the caller's map is left unchanged; in that case map must not be null, since the HashMap
	 * copy constructor throws on null.
	 */
	public void setDataSrc(int chartFamily, int chartType, Map map,
	    boolean paintHideUnassigned)	{
	    
	    Map tmpMap = map;
	    
	    if (paintHideUnassigned) {
	      tmpMap = new HashMap( map );
	      tmpMap.put("apply_exclusion", "1");
	    }
	    
	    setDataSrcImpl("tabChart.iwc", chartFamily, chartType, tmpMap);
	    
	}
	
	public void setDataSrcIo(int chartFamily, int chartType, Map map) {
	  setDataSrcImpl("tabChartIo.iwc", chartFamily, chartType, map);
	}
	
	/**
	 * Records family and type on the tab, then replaces dataSrc outright. Every parameter is
	 * prefixed with '&' because chart_type always precedes it; e.g. ("tabChart.iwc", 3, 1,
	 * {dbid="5"}) yields "tabChart.iwc?chart_family=3&chart_type=1&dbid=5".
	 */
	public void setDataSrcImpl(String page, int chartFamily, int chartType,
	                             Map map)	{
		setChartFamily(chartFamily);
		setChartType(chartType);
		
		dataSrc = page + "?chart_family=" + chartFamily + "&chart_type=" + chartType;
		
		if (map != null) {
			Set s = map.keySet();
		
			for (Iterator i = s.iterator(); i.hasNext(); ) 
			{
				String key = (String)i.next();                          // name of the parm
				String val = (String)map.get(key);
			
				try 
				{
					val = URLEncoder.encode(val, "UTF-8" );
				}
				catch (UnsupportedEncodingException e) 
				{
					//do nothing
				}
			
				dataSrc += "&" + key + "=" + val;
			}
		}
	};
	
	/**
	 * Linear scan that stops at the first tab with the given id; an empty list returns false.
	 */
	public static boolean doesTabArrayHaveTypeOf(List<TabChartData>array, int tabId)
	{
		boolean	has_type = false;
		
		for (int i = 0; i < array.size(); i++)
		{
			if (array.get(i).getTabId() == tabId)
			{
				has_type = true;
				break;
			}
		}
		return has_type;
	}
	
	@Override
	public String toString() {
	  StringBuilder sb = new StringBuilder();
	  
	  sb.append("tab id: ").append(this.getTabId())
	    .append(" label: ").append(this.getLabel())
	    .append(" dimension: ").append(this.getDimension())
	    .append(" chartType: ").append(this.getChartType())
	    .append(" chartFamily: ").append(this.getChartFamily())
	    .append(" dataSrc: ").append(this.getDataSrc())
	    .append(" is Active: ").append(this.getActive())
	    .append(" is last Tab: ").append(this.getIsLastTab());
	    
	  return sb.toString();
	}
	
}
