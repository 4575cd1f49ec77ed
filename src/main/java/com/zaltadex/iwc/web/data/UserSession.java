/*
 * Holds per-user web state: the authentication flag, the user's details and name, screen and chart
 * size, refresh settings and the chosen time-slice interval. The user name is derived from the
 * details whenever they are given through the constructor or setter, and "UnknownIgniteUser"
 * stands in when they are null. getUserDetails fills in missing details lazily from SecurityUtils,
 * and toString returns the user name.
 */
package com.zaltadex.iwc.web.data;

import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;

public class UserSession {

	private boolean authenticated;
	private boolean okToChangePassword = false;
	private int width = 1300;
	private int height = 1100;
	private int chartSize = 1;
	private int refresh = 0;
	private int dashBoardrefresh = 0;
	/**
	 * Null means no SQL authentication time has been recorded for this session.
	 */
	private Long lastSqlAuthentication = null;
	private String userName;
	private int dashBoardUsed = 0;
	/**
	 * transient keeps this out of Java serialization, so a restored copy holds null here rather
	 * than ONE_HOUR.
	 */
	private transient TimeSliceInterval tsInterval = TimeSliceInterval.ONE_HOUR;
	
	private IgniteUserDetails userDetails;

	public UserSession(IgniteUserDetails userDetails) {
		// The one-argument form treats the user as already authenticated.
		this(userDetails, true);
	}
	public UserSession(IgniteUserDetails userDetails, boolean authenticated) {
		this.userDetails = userDetails;
		this.authenticated = authenticated;
		this.userName = userDetails != null ? userDetails.getUsername() : "UnknownIgniteUser";
	}
	
	public IgniteUserDetails getUserDetails() {
		// Fetches details lazily when none were given, but does not refresh userName, so toString
		// can still show "UnknownIgniteUser".
		if(userDetails == null) {
			userDetails = SecurityUtils.getIgniteUserDetails();
		}
		return userDetails;
	}

	public void setUserDetails(IgniteUserDetails userDetails) {
		this.userDetails = userDetails;
		this.userName = userDetails != null ? userDetails.getUsername() : "UnknownIgniteUser";
	}
	
	public boolean getAuthenticated()
	{
	    return authenticated;
	}
	
	public void setAuthenticated(boolean a)
	{
	    authenticated = a;
	}
	
	public void setScreenWidth(int w)
	{
	    // Zero or negative widths are ignored, keeping the previous value (1300 by default);
	    // height follows the same rule.
	    if (w > 0)
	        width = w;
	}
	
	public int getScreenWidth()
	{
	    return width;
	}
	
	public void setScreenHeight(int h)
	{
	    if (h > 0)
	        height = h;
	}
	
	public int getScreenHeight()
	{
	    return height;
	}
	
	public int getChartSize()
	{
	    return chartSize;
	}
	
	public int setChartSize(int size)
	{
	    // No range check is made, and the stored value is returned unchanged.
	    chartSize = size;
	    return chartSize;
	}
	
	public boolean getOkToChangePassword()
	{
	    return okToChangePassword;
	}
	
	public void setOkToChangePassword(boolean ok)
	{
	    okToChangePassword = ok;
	}
    
	public void setTimeSliceInterval(TimeSliceInterval interval) {
		tsInterval = interval;
	}
	
    public void setTimeSliceInterval(String timeSliceDuration) {
        try {
        	// The string is in minutes and is converted to seconds, e.g. "5" becomes 300. Any
        	// parse or lookup exception leaves the current interval unchanged.
        	tsInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(Integer.parseInt(timeSliceDuration) * 60);
        }
        catch(Exception e) {
            //do nothing
        }   
    }
	
    public TimeSliceInterval getTimeSliceInterval() {
        return tsInterval;
    }
    
    public int getRefresh()
    {
        return refresh;
    }
    
    public void setRefresh(int to)
    {
        refresh = to;
    }
    
     public int getDashBoardUsed()
    {
        return dashBoardUsed;
    }
      
  	public void setDashBoardUsed(int to)
    {
        dashBoardUsed = to;
    }
  	
    public void setDashBoardRefresh(int to)
    {
        dashBoardrefresh = to;
    }
   
	public int getDashBoardRefresh()
    {
        return dashBoardrefresh;
    }
	public Long getLastSqlAuthentication() {
		return lastSqlAuthentication;
	}
	
	public void setLastSqlAuthentication(Long lastSqlAuthentication) {
		this.lastSqlAuthentication = lastSqlAuthentication;
	}
	
  @Override
  public String toString() {
    return userName;
  }
	
}
