package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.parameters.domain.OptionParameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.parameters.service.ParameterService;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.services.RepositoryAccessingService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reads and writes parameter values at repository, database and vSphere server scope, and notifies
 * change listeners.
 */
public interface IgniteParameterService extends ParameterService, RepositoryAccessingService {

	/**
	 * Drops cached values so the next read goes back to the repository store.
	 */
	void clearParameterCache();

	/**
	 * entityId identifies the database or vSphere server for entity scopes. For repository scope
	 * it is not an entity.
	 */
	ParameterValue getParameterValue(Parameter parameter, ParameterScope scope, Integer entityId);

	/**
	 * Updates a parameter. This method should only be called by a parameter
	 * that is loaded using the getParameter or registerParameter method. This
	 * method does not validate the parameter prior to doing the update.
	 *
	 * @param parameter
	 *            The parameter to update
	 * @param parameterValue
	 *            The updated value
	 * @param scope
	 *            The scope of the parameter
	 * @param entityId
	 *            The id of the entity (if this is not a repository-level
	 *            parameter)
	 */
	void updateParameterValue(Parameter parameter, ParameterValue parameterValue, ParameterScope scope, Integer entityId);

	/**
	 * Loads a repository-level parameter
	 *
	 * @param parameter
	 *            The parameter to retrieve.
	 * @return The parameter
	 */
	ParameterValue getRepositoryParameterValue(Parameter parameter);

	/**
	 * Updates a repository-level parameter
	 *
	 * @param parameter
	 *            The parameter to update
	 * @param parameterValue
	 *            The value of the parameter
	 */
	void updateRepositoryParameterValue(Parameter parameter, ParameterValue parameterValue);

	/**
	 * Updates a repository-level parameter
	 *
	 * @param parameter
	 *            The parameter to update
	 * @param parameterValue
	 *            The value of the parameter
	 * @param quietly
	 *            True to leave the change out of the log
	 */
	void updateRepositoryParameterValue(Parameter parameter, ParameterValue parameterValue, boolean quietly);

	/**
	 * Retrieves the parameter for a specific database
	 *
	 * @param databaseId
	 *            The id of the database
	 * @param parameter
	 *            The parameter
	 * @return The parameter for the given database
	 */
	ParameterValue getDatabaseParameterValue(Integer databaseId, Parameter parameter);

	/**
	 * Updates a parameter for a specific database
	 *
	 * @param databaseId
	 *            The database to change the parameter on
	 * @param parameter
	 *            The parameter to update
	 * @param parameterValue
	 *            The new value of the parameter
	 */
	void updateDatabaseParameterValue(Integer databaseId, Parameter parameter, ParameterValue parameterValue);

	/**
	 * Sets the database parameter to inherit from the repository instead of
	 * using a database-specific value.
	 *
	 * @param databaseId
	 *            The database to change the parameter on
	 * @param parameter
	 *            The parameter to update
	 */
	void updateDatabaseParameterToInheritFromRepository(Integer databaseId, Parameter parameter);

	/**
	 * Removes by name rather than by Parameter, so it can remove a value whose Parameter is not
	 * registered.
	 */
	void removeParameterValue(String parameterName, ParameterScope scope, Integer entityId);

	/**
	 * Removes the database-specific value, so reads fall back to the repository value.
	 */
	void removeDatabaseParameterValue(Integer databaseId, Parameter parameter);

	/**
	 * Removes the server-specific value, so reads fall back to the repository value.
	 */
	void removeVsphereParameterValue(Integer vsphereServerId, Parameter parameter);

	/**
	 * Retrieves the parameter for a specific vsphere server
	 *
	 * @param vsphereServerId
	 *            The id of the vsphere server
	 * @param parameter
	 *            The parameter
	 * @return The parameter for the given vsphere server
	 */
	ParameterValue getVsphereServerParameterValue(Integer vsphereServerId, Parameter parameter);

	/**
	 * Updates a parameter for a specific vsphere server
	 *
	 * @param vsphereServerId
	 *            The vsphere server to change the parameter on
	 * @param parameter
	 *            The parameter to update
	 * @param parameterValue
	 *            The new value of the parameter
	 */
	void updateVsphereServerParameterValue(Integer vsphereServerId, Parameter parameter, ParameterValue parameterValue);

	/**
	 * Sets the vsphere parameter to inherit from the repository instead of
	 * using a vsphere server-specific value.
	 *
	 * @param vsphereServerId
	 *            The vsphere server to change the parameter on
	 * @param parameter
	 *            The parameter to update
	 */
	void updateVsphereServerParameterToInheritFromRepository(Integer vsphereServerId, Parameter parameter);

	/**
	 * Retrieves the list of repository parameters that can be modified by the
	 * user.
	 *
	 * @param includeVsphereParameters
	 *            Whether or not to include vsphere parameters
	 * @return The list of repository-editable parameters
	 */
	List<OptionParameter> getRepositoryOptionParameters(boolean includeVsphereParameters);

	/**
	 * Retrieves the list of database parameters that can be modified by the
	 * user for a specific database.
	 *
	 * @param database
	 *            The database to retrieve the list of parameters for
	 * @param includeHidden
	 *            True to include hidden parameters, or false to exclude them.
	 * @return The list of parameters for the given database
	 */
	List<OptionParameter> getDatabaseOptionParameters(MonitoredDatabase database, boolean includeHidden);

	/**
	 * Retrieves the list of vsphere parameters that can be modified by the user
	 * for a specific vsphere server.
	 *
	 * @param vsphereServer
	 *            The vsphere server to retrieve the list of parameters for
	 * @param includeHidden
	 *            True to include hidden parameters, or false to exclude them.
	 * @return The list of parameters for the given vsphere server
	 */
	List<OptionParameter> getVsphereServerOptionParameters(VSphereServer vsphereServer, boolean includeHidden);

	/**
	 * Gets an OptionParameter for the specified Parameter.
	 * 
	 * @param parameter
	 *            The Parameter that should not be null.
	 * @return The OptionParameter corresponding to the Parameter if it exists.
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 */
	OptionParameter getRepositoryOptionParameter(Parameter parameter) throws ParameterNotFoundException;

	/**
	 * Gets an OptionParameter from the specified database for the specified
	 * Parameter. The OptionParameter for the Parameter belonging to the
	 * specified database is returned if it exists. Otherwise if a Parameter
	 * belonging to the repository is found that is used instead. If neither is
	 * found {@code null} is returned.
	 * 
	 * @param database
	 *            The MonitoredDatabase to get the OptionParameter for.
	 * @param parameter
	 *            The Parameter that should not be null.
	 * @return An OptionParameter belonging to the specified database, or the
	 *         parent repository Parameter's OptionParameter, or {@code null} if
	 *         neither exists.
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 */
	OptionParameter getDatabaseOptionParameter(MonitoredDatabase database, Parameter parameter)
			throws ParameterNotFoundException;

	/**
	 * Gets an OptionParameter from the specified database for the specified
	 * Parameter. The OptionParameter for the Parameter belonging to the
	 * specified database is returned if it exists. Otherwise if a Parameter
	 * belonging to the repository is found that is used instead. If neither is
	 * found {@code null} is returned.
	 * 
	 * @param databaseId
	 *            The id of the MonitoredDatabase to get the OptionParameter
	 *            for.
	 * @param parameter
	 *            The Parameter that should not be null.
	 * @return An OptionParameter belonging to the specified database, or the
	 *         parent repository Parameter's OptionParameter, or {@code null} if
	 *         neither exists.
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 */
	OptionParameter getDatabaseOptionParameter(Integer databaseId, Parameter parameter)
			throws ParameterNotFoundException;

	/**
	 * Save an OptionParameter for the specified database and Parameter
	 * combination. If the OptionParameter exists it is overwritten with the
	 * value. If the OptionParameter does not exist, it is created.
	 * 
	 * @param database
	 *            The MonitoredDatabase to save the OptionParameter for.
	 * @param parameter
	 *            The Parameter that should not be null.
	 * @param value
	 *            The new value for the Parameter.
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 * @throws IllegalParameterValueException
	 *             If the value doesn't pass the Parameter's validation.
	 */
	void saveDatabaseOptionParameter(MonitoredDatabase database, Parameter parameter, String value)
			throws ParameterNotFoundException, IllegalParameterValueException;

	/**
	 * Get the specified OptionParameter for the specified vSphere.
	 * 
	 * @param vsphereServer
	 *            The vSphereServer to get the OptionParameter for.
	 * @param parameter
	 *            The Parameter that should not be null.
	 * @return The OptionParameter that corresponds to the Parameter belonging
	 *         to the specified vSphereServer, or the repository OptionParameter
	 *         if that doesn't exist.
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 */
	OptionParameter getVsphereServerOptionParameter(VSphereServer vsphereServer, Parameter parameter)
			throws ParameterNotFoundException;

	/**
	 * Save the OptionParameter for the specified vSphere and Parameter
	 * combination. If the OptionParameter exists, it is overwritten with the
	 * supplied value. If the OptionParameter does not exist it is created.
	 * 
	 * @param vsphereServer
	 *            The vSphereServer belonging to the OptionParameter.
	 * @param parameter
	 *            The Parameter that should not be null.
	 * @param value
	 *            The new value for the vSphere OptionParameter.
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 * @throws IllegalParameterValueException
	 *             If the value doesn't pass the OptionParameter's validation.
	 */
	void saveVsphereServerOptionParameter(VSphereServer vsphereServer, Parameter parameter, String value)
			throws ParameterNotFoundException, IllegalParameterValueException;

	/**
	 * Saves a repository-level parameter
	 *
	 * @param parameter
	 *            The parameter to modify
	 * @param stringValue
	 *            The new value of the parameter
	 * @throws ParameterNotFoundException
	 *             If parameter is not found in the database.
	 * @throws IllegalParameterValueException
	 *             If the value doesn't pass Parameter's validation.
	 */
	void saveRepositoryOptionParameter(Parameter parameter, String stringValue)
			throws ParameterNotFoundException, IllegalParameterValueException;

	/**
	 * Sets the list of listeners who want to be notified when a parameter
	 * changes
	 *
	 * @param listeners
	 *            The list of listeners to notify when a parameter changes
	 */
	void setParameterChangeListeners(List<ParameterChangeListener> listeners);

	/**
	 * Adds a parameter change listener
	 *
	 * @param listener
	 *            The listener to set
	 */
	void addParameterChangeListener(ParameterChangeListener listener);

	/**
	 * Removes a parameter change listener
	 *
	 * @param listener
	 *            The listener to remove
	 */
	void removeParameterChangeListener(ParameterChangeListener listener);

	/**
	 * If the given string is longer than the max length allowed by the
	 * database, it will be trimmed to fit
	 * 
	 * @param value
	 *            The string to trim
	 * @return The trimmed string
	 */
	String trimParameterValueToMaxLength(String value);

	/**
	 * An empty result means the value is acceptable. Otherwise the result holds the reason it was
	 * rejected.
	 */
	Optional<String> validateParameterValue(Parameter parameter, String newValue);

	/**
	 * Resolves the name for an update in the given scope and throws DpaException if the update is
	 * not allowed.
	 */
	Parameter checkParameterUpdate(String parameterName, ParameterScope scope) throws DpaException;

	/**
	 * Rebuilds the cached map that getPgPlanCollectionGlobalDbList returns. Call it after the
	 * underlying settings change.
	 */
	void generatePgPlanCollectionGlobalDbList();

	/**
	 * The Boolean key splits the database names into two sets.
	 */
	Map<Boolean, Set<String>> getPgPlanCollectionGlobalDbList();

	/**
	 * Rebuilds the cached map that getMySqlPlanCollectionGlobalDbList returns.
	 */
	void generateMySqlPlanCollectionGlobalDbList();

	/**
	 * Same shape as the PostgreSQL map: database names are grouped under a Boolean key.
	 */
	Map<Boolean, Set<String>> getMySqlPlanCollectionGlobalDbList();
}
