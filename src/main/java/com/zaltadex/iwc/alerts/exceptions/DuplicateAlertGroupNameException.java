/*
 * Alert group error raised for a name that is already taken; the name is quoted in the message and
 * kept for getName.
 */
package com.zaltadex.iwc.alerts.exceptions;

public class DuplicateAlertGroupNameException extends AlertGroupException
{
	private static final long serialVersionUID = -5568244125440876797L;

	private String duplicateName;

	public DuplicateAlertGroupNameException(final String duplicateName)
	{
		super("An alert group named \"" + duplicateName + "\" already exists");
		this.duplicateName = duplicateName;
	}
	
	public String getName()
	{
		return duplicateName;
	}
}
