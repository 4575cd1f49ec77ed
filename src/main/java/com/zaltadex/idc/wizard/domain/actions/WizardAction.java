/*
 * Base class for serializable wizard progress entries: each holds a description and a creation
 * time, while subclasses fix the type code and whether the entry ends the activity.
 */
package com.zaltadex.idc.wizard.domain.actions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class WizardAction implements Serializable
{
	private static final long serialVersionUID = -806693582865359879L;
	private static final String TIMESTAMP_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Type codes returned by getActionType, one for each concrete subclass.
	 */
	public static final int IN_PROGRESS = 0;
	public static final int COMPLETED = 1;
	public static final int FAILED = 2;
	public static final int CANCELLED = 3;
	public static final int WARNING = 4;
	
	private String description;
	private String formattedTimestamp;
	private long timestamp;
	
	WizardAction(String description)
	{
		this.description = description;
		
		// The time is read once here and formatted right away in the JVM's default time zone, so
		// the getters never reformat it.
		timestamp = System.currentTimeMillis();
		formattedTimestamp = new SimpleDateFormat(TIMESTAMP_DATE_FORMAT_PATTERN).format(new Date(timestamp)); 
	}
	
	public abstract int getActionType();
	
	public abstract boolean isLastAction();

	public String getDescription()
	{
		return this.description;
	}

	public String getFormattedTimestamp()
	{
		return formattedTimestamp;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
}
