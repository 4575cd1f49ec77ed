/*
 * Holds one user's identity, login name and password, plus display settings: which dashboard they
 * use and the time-slice interval for data. The repository id, item count and SQL-name flag are
 * fixed values, the same for every user.
 */
package com.zaltadex.iwc.user;

import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

/** 
 * User Class, descripes a User
 */
public class User 
{
  private final static String REPO_ID = "1";
  
  private String id;
  private String repositoryUserId;
  
  private String userName;
  private String pwd;
  
  /**
   * Starts at one hour; being transient, default Java serialization skips this field.
   */
  private transient TimeSliceInterval tsInterval = TimeSliceInterval.ONE_HOUR;
  
  /**
   * Meant to hold TREND_DASHBOARD or CURRENT_DASHBOARD, so a new user starts on the trend
   * dashboard.
   */
  private int dashBoardUsed = 0;
  
  public final static int TREND_DASHBOARD = 0;
  public final static int CURRENT_DASHBOARD = 1;
  
  /**
   * The id and repository user id stay null until their setters are called.
   */
  public User(String userName, String pwd)
  {
    this.userName = userName;
    this.pwd = pwd;
  }
  
  public User(String id, String repositoryUserId, String userName, String pwd)
  {
    this.id = id;
    this.repositoryUserId = repositoryUserId;
    this.userName = userName;
    this.pwd = pwd;
  }
  
  /* datawrapper methods */
  public String getId() 
  {
    return id;
  }
  public void setId(String id) 
  {
    this.id = id;
  }
  
  public String getRepositoryUserId() 
  {
    return this.repositoryUserId;
  }
  
  public void setRepositoryUserId(String repositoryUserId) 
  {
    this.repositoryUserId = repositoryUserId;
  }
  
  public void setUserName(String userName)
  {
    this.userName = userName;
  }
  
  public String getUserName()
  {
    return userName;
  }
  
  public String getPassword()
  {
    return pwd;
  }
  
  
  /** Every user sees the same fixed repository. */
  public String getRepositoryId()
  {
    return REPO_ID;
  }
  
  public TimeSliceInterval getTimeSliceInterval()
  {
    return tsInterval;
  }
  
  public void setTimeSliceInterval(TimeSliceInterval tsInterval)
  {
    this.tsInterval = tsInterval;
  }
  
  public void setTimeSliceInterval(int minutes)
  {
    // Minutes are turned into seconds for the lookup, so 60 gives 3600. The product is an int and
    // can overflow for very large inputs.
    tsInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(minutes * 60);
  }
  
  public int getNumberOfItemsToDisplay()
  {
    return 50;
  }
  
  public boolean getShowSQLNames()
  {
    return true;
  }
  
  public int getDashBoardUsed()
  {
    return this.dashBoardUsed;
  }
  
  public void setDashBoardUsed(int dashBoardUsed)
  {
    this.dashBoardUsed = dashBoardUsed;
  }
}
