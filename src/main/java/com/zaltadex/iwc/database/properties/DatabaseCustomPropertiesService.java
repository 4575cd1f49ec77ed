package com.zaltadex.iwc.database.properties;

import com.zaltadex.iwc.database.properties.domain.AssignmentData;
import com.zaltadex.iwc.database.properties.domain.CreateValueData;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.zaltadex.iwc.database.properties.domain.UpdateDatabaseCustomProperty;
import com.telletix.dpa.custom.properties.AggregatedCustomPropertiesInfoProvider;

import java.util.List;
import java.util.Set;

/**
 * Service interface for database specific custom properties operations.
 */
public interface DatabaseCustomPropertiesService extends AggregatedCustomPropertiesInfoProvider {

    /**
     * Maximum length of a property name. These limits are constants on the interface, so
     * implementations and callers share the same values.
     */
    int PROPERTY_NAME_LENGTH_LIMIT = 50;

    /**
     * Maximum length of a single value's text.
     */
    int PROPERTY_VALUE_LENGTH_LIMIT = 150;

    /**
     * Maximum length of a description, equal to the value limit but declared separately so the two
     * can change independently.
     */
    int PROPERTY_DESCRIPTION_LENGTH_LIMIT = 150;

    /**
     * Create custom property
     *
     * @param propertyName The property name
     * @param description The property description
     */
    DatabaseCustomProperty createProperty(String propertyName, String description);

    /**
     * Create custom property with values
     *
     * @param propertyName The property name
     * @param description The property description
     * @param values List of values names
     */
    DatabaseCustomProperty createPropertyWithValues(String propertyName, String description, List<String> values);

    /**
     * Update custom property
     *
     * @param id Chosen property id
     * @param propertyName The property name
     * @param description The property description
     */
    DatabaseCustomProperty updateProperty(long id, String propertyName, String description);

    /**
     * Update given custom property and add or update values.
     *
     * @param data data for the update
     */
    DatabaseCustomProperty updatePropertyWithValues(UpdateDatabaseCustomProperty data);

    /**
     * Delete custom property
     *
     * @param id Chosen property id
     */
    void deleteProperty(long id);

    /**
     * Delete set of custom property
     *
     * @param propertyIds Chosen property ids
     */
    void deleteProperties(Set<Long> propertyIds);

    /**
     * Get custom properties
     */
    List<DatabaseCustomProperty> getProperties();

    /**
     * Get custom properties with values
     */
    List<DatabaseCustomProperty> getPropertiesValues();

    /**
     * Get custom properties with values for the chosen database
     *
     * @param databaseId The chosen database id
     */
    List<DatabaseCustomProperty> getPropertiesValues(int databaseId);

    /**
     * Get custom properties with values as owner of database
     */
    List<DatabaseCustomProperty> getPropertiesValuesAsRepoOwner(int databaseId);

    /**
     * Get custom properties assignments
     */
    List<DatabaseCustomProperty> getPropertiesAssignment();

    /**
     * Get custom property values
     *
     * @param propertyId Chosen custom property id
     */
    DatabaseCustomProperty getPropertyValues(long propertyId);

    /**
     * Get custom property values
     *
     * @param propertyId Chosen custom property id
     * @param databaseId Chosen database id
     */
    DatabaseCustomProperty getPropertyValues(long propertyId, int databaseId);

    /**
     * Get Property assignment
     */
    DatabaseCustomProperty getPropertyAssignment(long propertyId);

    /**
     * Create value inside property
     *
     * @param propertyId Chosen property id
     * @param value The value name
     */
    DatabaseCustomPropertyValue createValue(long propertyId, String value);

    /**
     * Create set of values
     *
     * @param propertyId Chosen property id
     * @param values List with value names
     */
    List<DatabaseCustomPropertyValue> createValues(long propertyId, List<String> values);

    /**
     * Update value
     *
     * @param id Chosen value id
     * @param value The value name
     */
    DatabaseCustomPropertyValue updateValue(long id, String value);

    /**
     * Delete value
     *
     * @param id Chosen value id
     */
    void deleteValue(long id);

    /**
     * Delete set of values
     *
     * @param ids Chosen values ids
     */
    void deleteValues(Set<Long> ids);

    /**
     * Assign value
     *
     * @param databaseId User chosen database id
     * @param propertyId Chosen property id
     * @param valueId Chosen value id
     */
    void assignValue(int databaseId, long propertyId, long valueId);

    /**
     * Unassign values
     *
     * @param databaseId User chosen database id
     * @param propertyId Chosen property id
     */
    void unassignValues(int databaseId, long propertyId);

    /**
     * Unassign value
     *
     * @param databaseId User chosen database id
     * @param propertyId Chosen property id
     * @param valueId Chosen value id
     */
    void unassignValue(int databaseId, long propertyId, long valueId);

    /**
     * Get value with database ids assigned to them
     *
     * @param valueId Chosen value id
     */
    DatabaseCustomPropertyValue getValueAssignment(long valueId);

    /**
     * Assign and create values by databaseId in assignment map
     *
     * @param assignmentData Map with User chosen database ids
     * @param propertyValues List of CreateValueData POJO
     */
    void assignMultiple(AssignmentData assignmentData, List<CreateValueData> propertyValues);

    /**
     * Check that custom property exist
     *
     * @param name of the property
     * @return true if property exist
     */
    boolean checkPropertyExist(String name);

    /**
     * Get Custom property Id by name
     *
     * @param name of the property
     * @return value id
     */
    int getCustomPropertyId(String name);
}
