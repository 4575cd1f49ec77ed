package com.zaltadex.iwc.database.properties;

import com.zaltadex.iwc.database.properties.domain.AssignmentData;
import com.zaltadex.iwc.database.properties.domain.CreateValueData;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Data access object interface for database specific custom properties operations.
 */
public interface DatabaseCustomPropertiesDao {

    /**
     * Create Custom Property
     */
    DatabaseCustomProperty createProperty(String propertyName, String description);

    /**
     * Create Custom Property with Values
     */
    DatabaseCustomProperty createPropertyWithValues(String propertyName, String description, List<String> values);

    /**
     * Update Custom Property
     */
    DatabaseCustomProperty updateProperty(long id, String propertyName, String description);

    /**
     * Update Custom Property and Values
     */
    DatabaseCustomProperty updatePropertyWithValues(long id, String propertyName, String description, @NotNull List<String> values,
                                                    @NotNull Map<Long, String> valuesMap, @NotNull Set<Long> ids);

    /**
     * Delete Custom Property with Values
     */
    void deleteProperty(long id);

    /**
     * Delete Set of Custom Property
     */
    void deleteProperties(Set<Long> propertyIds);

    /**
     * Create Value
     */
    DatabaseCustomPropertyValue createValue(long propertyId, String value);

    /**
     * Create Set of Values
     */
    List<DatabaseCustomPropertyValue> createValues(long propertyId, List<String> values, Map<Long, String> valueIdsWithNames);

    /**
     * Update Value
     */
    DatabaseCustomPropertyValue updateValue(long id, String value);

    /**
     * Delete Value
     */
    void deleteValue(long id);

    /**
     * Delete Set of Values
     */
    void deleteValues(Set<Long> ids);

    /**
     * Get Value Assignment
     */
    DatabaseCustomPropertyValue getPropertyValueAssignment(long id);

    /**
     * Get Value of Custom Property
     */
    String getPropertyValue(long id);

    /**
     * Get Values for Custom Property
     */
    DatabaseCustomProperty getPropertyValues(long propertyId);

    /**
     * Get Values for Custom Property and Target Database
     */
    DatabaseCustomProperty getPropertyValues(long propertyId, int databaseId);

    /**
     * Get property assignments for the property
     */
    DatabaseCustomProperty getPropertyAssignment(long propertyId);

    /**
     * Get Properties
     */
    List<DatabaseCustomProperty> getProperties();

    /**
     * Get all Properties names
     */
    List<String> getPropertyNames();

    /**
     * Get List of Custom Property with list of Value
     */
    List<DatabaseCustomProperty> getPropertiesValues();

    /**
     * Get all custom properties for databases included in the filter.
     */
    @NotNull
    AggregatedCustomProperties getAggregatedProperties(@NotNull Set<String> propertyNames,
                                                       @NotNull List<Integer> databaseIds);

    /**
     * Get List of Custom Property and Value for Target Database
     */
    List<DatabaseCustomProperty> getPropertiesValues(int databaseId);

    /**
     * Get Values for Target Databases
     */
    List<DatabaseCustomProperty> getPropertiesAssignment();

    /**
     * Assign Custom Property Value to Target Database
     */
    void assignValue(int databaseId, long propertyId, long valueId);

    /**
     * Unassign Values from Target Database
     */
    void unassignValues(int databaseId, long propertyId);

    /**
     * Unassign Value from Target Database
     */
    void unassignValue(int databaseId, long propertyId, long valueId);

    /**
     * Unassign Multiple Custom Properties with Values
     */
    void multipleUnassignment(AssignmentData assignmentData);

    /**
     * Assign Multiple Custom Properties with Values
     */
    void multipleAssignment(AssignmentData assignmentData);

    /**
     * Create Custom Property Values and Assign to Target Database
     */
    AssignmentData createValuesFromAssignmentData(List<CreateValueData> createValueData);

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
