/*
 * Stores string user settings by key, with default values for the repository and time-slice keys.
 * A missing or null value falls back to the key's default. The integer getter tries the stored
 * value, then the default, then gives 0. Callers get a copy of the stored map, not the live one.
 */
package com.zaltadex.iwc.user;

import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.HashMap;
import java.util.Map;

/** 
 * DESCRIPTION: UserProperties contains userproperties
 * such as LastRepository, LastTimeSlice etc..
 */
public class UserProperties
{
  /* necessary property values */
  public final static String USERPROPERTY_LASTREPO = "REPOSITORY";
  public final static String USERPROPERTY_TIMESLICE = "TIMESLICEINTERVAL";
  
  private HashMap properties  = new HashMap();
  private HashMap defaults    = new HashMap();
  
  public UserProperties()
  {
    defaults.put(USERPROPERTY_LASTREPO, null);
    // The time-slice default is kept as text: the minutes in one hour.
    defaults.put(USERPROPERTY_TIMESLICE, String.valueOf(TimeSliceInterval.ONE_HOUR.getMinutesInInterval()));
  }
  
  public void setProperty(String key, String value)
  {
    // Storing null counts as unset, so getProperty then returns the default.
    properties.put(key, value);
  }
  
  public String getProperty(String key)
  {
    String value = (String)properties.get(key);
    if(value == null)
    {
      value = getDefaultValue(key);  
    }
    return value;
  }
  
  public int getIntegerProperty(String key)
  {
    int result = 0;
    String property = getProperty(key);
    if(property != null)
    {
      try
      {
        result = Integer.parseInt(property);
        return result;
      }
      catch(NumberFormatException nfe)
      {
        
      }      
    }
    // fall back to the default when the value is missing or not a number
    String defaultValue = getDefaultValue(key);
    // A missing or unparsable value lands here. With no default, parseInt(null) throws
    // NumberFormatException, which is caught, so the result is 0.
    try
    {
      result = Integer.parseInt(defaultValue);  
    }
    catch(NumberFormatException nfe)
    {
      
    }
    return result;
  }
  
  public Map getPropertyMap()
  {
    // This is a shallow copy, so callers can change it without touching the stored properties.
    return (HashMap)properties.clone();
  }
  
  private String getDefaultValue(String key)
  {
    return (String)defaults.get(key);
  }
}
