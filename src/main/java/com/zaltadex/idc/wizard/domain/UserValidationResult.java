/*
 * Collects the outcome of testing a database user for monitoring: the credentials tried, an
 * optional Oracle tablespace pair, a status, any caught exception and the monitor requirements
 * found missing. The connection and user-creation setters also overwrite the status, so a later
 * setStatus call replaces what they set. Missing requirements build up in one mutable list that
 * drives the text and mandatory checks.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.database.validation.domain.MonitorRequirement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class UserValidationResult 
{
	private final String user;
	private final String password;
	
	// Oracle specific
	private String oracleTablespace;
	private String oracleTempTablespace;

	private UserStatus status;
	private DatabaseConnectionException connectionException;
    private Throwable userCreationException;
	private CredentialsException credentialsException;
	private final boolean testedAsNewUser;
	private final List<MonitorRequirement> missingRequirements = new ArrayList<>();
	
	public UserValidationResult(UserStatus status)
	{
		this(null, null, false, status);
	}
	
	public UserValidationResult(String user, String password, boolean testedAsNewUser)
	{
		this(user, password, testedAsNewUser, null, null);
	}
	
	public UserValidationResult(String user, String password, boolean testedAsNewUser, UserStatus status)
	{
		this(user, password, testedAsNewUser, status, null);
	}
	public UserValidationResult(String user, String password, String[] tablespaces, boolean testedAsNewUser)
	{
		this(user, password, testedAsNewUser, null, tablespaces);
	}

	/**
	 * All public constructors delegate here; a non-null tablespaces array needs at least two
	 * entries, index 0 the tablespace and index 1 the temporary one. Status stays null when the
	 * caller passes none.
	 */
	private UserValidationResult(String user, String password,  boolean testedAsNewUser, UserStatus status, String[] tablespaces)
	{
		this.user = user;
		this.password = password;
		this.testedAsNewUser = testedAsNewUser;
		this.status = status;
	
		if(tablespaces != null)
		{
			this.oracleTablespace = tablespaces[0];
			this.oracleTempTablespace = tablespaces[1];
		}
	}

	public boolean wasTestedAsNewUser()
	{
		return this.testedAsNewUser;
	}

	public String getUser() 
	{
		return this.user;
	}

	public String getPassword() 
	{
		return this.password;
	}

	public String getOracleTablespace()
	{
	    return this.oracleTablespace;
	}
	
	public String getOracleTempTablespace()
	{
	    return this.oracleTempTablespace;
	}

	public DatabaseConnectionException getConnectionException() 
	{
		return this.connectionException;
	}

	public void setConnectionException(DatabaseConnectionException connectionException)
	{
		this.connectionException = connectionException;
		this.status = UserStatus.INVALID_CONNECTION_ERROR;
	}

    public Throwable getUserCreationException()
    {
        return userCreationException;
    }

    public void setUserCreationException(Throwable exception)
    {
        // Stores whatever Utils.getSQLExceptionIfExists returns for the throwable, which need not
        // be the throwable itself.
        this.userCreationException = Utils.getSQLExceptionIfExists(exception);
        this.status = UserStatus.INVALID_USER_CREATION_ERROR;
    }

    public CredentialsException getCredentialsException()
    {
        return this.credentialsException;
    }

    /**
     * Unlike the connection and user-creation setters, this one leaves the status unchanged.
     */
    public void setCredentialsException(CredentialsException credentialsException)
    {
        this.credentialsException = credentialsException;
    }

    public UserStatus getStatus() 
	{
		return this.status;
	}

	public void setStatus(UserStatus status) 
	{
		this.status = status;
	}

	public boolean isValid()
	{
		// A null status, as left by constructors given none, counts as not valid.
		return status == UserStatus.VALID;
	}

	public void addMissingRequirement(MonitorRequirement requirement)
	{
		missingRequirements.add(requirement);
	}

	public void addMissingRequirements(Collection<MonitorRequirement> requirements)
	{
		missingRequirements.addAll(requirements);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this result.
	 */
	public List<MonitorRequirement> getMissingRequirements()
	{
		return missingRequirements;
	}

	public String getMissingRequirementsText()
	{
		return getMissingRequirementsText(" ");
	}

	public String getMissingRequirementsText(String delimiter)
	{
		if(missingRequirements.isEmpty())
		{
			return "";
		}
		// Mandatory requirements come first: comparing isMandatory orders false before true, and
		// reversed flips that, while the stable sort keeps insertion order inside each group. A
		// null delimiter falls back to a single space, so optional A then mandatory B joins as B's
		// description, a space, then A's description.
		return missingRequirements.stream().sorted(Comparator.comparing(MonitorRequirement::isMandatory).reversed()).map(MonitorRequirement::getDescription).collect(Collectors.joining(delimiter == null ? " " : delimiter));
	}

	public boolean isMissingRequirements()
	{
		return !missingRequirements.isEmpty();
	}

	public boolean isMissingMandatoryRequirements()
	{
		return isMissingRequirements() && missingRequirements.stream().anyMatch(MonitorRequirement::isMandatory);
	}
}
