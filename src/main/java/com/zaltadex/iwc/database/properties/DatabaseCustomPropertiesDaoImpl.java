/*
 * Stores and reads custom properties for databases across three tables: property keys (ID, NAME,
 * DESCRIPTION), the text values of each property, and assignment rows that link a DB id to a
 * property and one of its values. Most single-item mutations first run a COUNT check that throws
 * DpaException, then write through JdbcTemplate, taking new ids from keyGeneratorDao. Deletes
 * always remove assignment rows before value rows, and value rows before the key row. Reads build
 * domain objects through row mappers and result-set extractors, and the batch methods stream
 * AssignmentData through prepared-statement setters, one row per DB id.
 */
package com.zaltadex.iwc.database.properties;

import com.zaltadex.idc.database.util.sqlquery.OptionalQueryBuilder;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.properties.domain.AssignmentData;
import com.zaltadex.iwc.database.properties.domain.AssignmentDataKey;
import com.zaltadex.iwc.database.properties.domain.CreateValueData;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.telletix.dpa.core.utils.CollectionUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.rest.HttpStatus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;

/**
 * Dao for Database Custom Properties
 */
public class DatabaseCustomPropertiesDaoImpl extends AbstractRepositoryDao implements DatabaseCustomPropertiesDao {
    /**
     * Source of new primary keys for the key and value tables; generateKey is called once per
     * inserted row, including while a batch is being bound.
     */
    private final KeyGeneratorDao keyGeneratorDao;

    /**
     * Key table statements; the IN-list variants take a named IDS parameter that
     * NamedParameterJdbcTemplate expands from a list.
     */
    private static final String CREATE_PROPERTY = "insert into COND_CPROPS_KEYS (ID, NAME, DESCRIPTION) values (?,?,?)";
    private static final String DELETE_PROPERTY = "delete from COND_CPROPS_KEYS where ID = ?";
    private static final String DELETE_PROPERTIES = "delete from COND_CPROPS_KEYS where ID in (:IDS)";

    /**
     * Value table statements; every value row carries the PROP_ID of the property it belongs to.
     */
    private static final String CREATE_PROPERTY_VALUE = "insert into COND_CPROPS_VALUES (ID, PROP_ID, PROP_VALUE) values (?,?,?)";
    private static final String UPDATE_PROPERTY_VALUE = "update COND_CPROPS_VALUES set PROP_VALUE = ? where ID = ?";
    private static final String DELETE_PROPERTY_VALUE = "delete from COND_CPROPS_VALUES where ID = ?";
    private static final String DELETE_PROPERTY_VALUES = "delete from COND_CPROPS_VALUES where PROP_ID = ?";
    private static final String DELETE_PROPERTIES_VALUES = "delete from COND_CPROPS_VALUES where PROP_ID in (:IDS)";
    private static final String DELETE_VALUES = "delete from COND_CPROPS_VALUES where ID in (:IDS)";

    private static final String GET_PROPERTY = "select ID, NAME, DESCRIPTION from COND_CPROPS_KEYS where ID = ?";
    private static final String GET_PROPERTY_VALUE = "select PROP_VALUE from COND_CPROPS_VALUES where ID = ?";
    private static final String GET_PROPERTY_VALUE_DB_ASSIGNMENT = "select DB_ID from COND_CPROPS where PROP_VALUE_ID = ?";
    private static final String GET_PROPERTY_VALUES = "select ID, PROP_VALUE from COND_CPROPS_VALUES where PROP_ID = ?";
    /**
     * The inner join keeps only values that have an assignment row for the given DB id.
     */
    private static final String GET_PROPERTY_VALUES_FILTER_DB = "select ID, PROP_VALUE from COND_CPROPS_VALUES V "
        + "inner join COND_CPROPS D on V.ID = D.PROP_VALUE_ID where V.PROP_ID = ? and D.DB_ID = ?";
    private static final String GET_PROPERTY_NAMES_AND_IDS = "select ID, NAME from COND_CPROPS_KEYS";

    /**
     * Assignment rows; the parameter order DB_ID, PROP_ID, PROP_VALUE_ID here and in
     * UNASSIGN_PROPERTY_VALUE_FROM_DB is the order MultipleAssignmentSetter binds.
     */
    private static final String ASSIGN_PROPERTY_TO_DB = "insert into COND_CPROPS (DB_ID, PROP_ID, PROP_VALUE_ID) values (?,?,?)";
    private static final String UNASSIGN_PROPERTY = "delete from COND_CPROPS where PROP_ID = ?";
    private static final String UNASSIGN_PROPERTIES = "delete from COND_CPROPS where PROP_ID in (:IDS)";
    private static final String UNASSIGN_PROPERTY_FROM_DB = "delete from COND_CPROPS where DB_ID = ? and PROP_ID = ?";
    private static final String UNASSIGN_PROPERTY_VALUE_FROM_DB = "delete from COND_CPROPS where DB_ID = ? and PROP_ID = ? and PROP_VALUE_ID = ?";
    private static final String UNASSIGN_PROPERTY_VALUE_FROM_ALL_DBS = "delete from COND_CPROPS where PROP_VALUE_ID = ?";
    private static final String UNASSIGN_PROPERTY_VALUES_FROM_ALL_DBS = "delete from COND_CPROPS where PROP_VALUE_ID in (:IDS)";

    /**
     * COUNT queries used by the check methods, which compare the result with zero.
     */
    private static final String CHECK_IF_PROPERTY_ID_EXISTS = "select COUNT(*) from COND_CPROPS_KEYS where ID = ?";
    private static final String CHECK_IF_PROPERTY_NAME_EXISTS = "select COUNT(*) from COND_CPROPS_KEYS where NAME = ?";
    private static final String FIND_PROPERTY_ID_BY_NAME = "select ID from COND_CPROPS_KEYS where NAME = ?";
    private static final String CHECK_IF_PROPERTY_VALUE_ID_EXISTS = "select COUNT(*) from COND_CPROPS_VALUES where ID = ?";
    private static final String CHECK_IF_PROPERTY_VALUE_EXISTS_FOR_PROPERTY = "select COUNT(*) from COND_CPROPS_VALUES where PROP_ID = ? and PROP_VALUE = ?";
    /**
     * Self-join over values of the same property as value ID ?, counting rows whose text equals
     * the new text; the value itself is included, so editing a value to its current text gives a
     * count of 1 and is rejected.
     */
    private static final String CHECK_IF_PROPERTY_VALUE_CAN_BE_EDITED = "select COUNT(*) from COND_CPROPS_VALUES V1 "
        + "inner join COND_CPROPS_VALUES V2 on V1.PROP_ID = V2.PROP_ID where V1.ID = ? and V2.PROP_VALUE = ?";
    private static final String CHECK_IF_PROPERTY_VALUE_BELONGS_TO_PROPERTY = "select COUNT(*) from COND_CPROPS_VALUES where PROP_ID = ? and ID = ?";
    private static final String CHECK_IF_ASSIGNMENT_EXISTS = "select COUNT(*) from COND_CPROPS where DB_ID = ? and PROP_VALUE_ID = ?";
    /**
     * Excludes the property's own row, so renaming a property to its current name passes the
     * check.
     */
    private static final String CHECK_IF_PROPERTY_NAME_CAN_BE_UPDATED = "select COUNT(*) from COND_CPROPS_KEYS where NAME = ? and ID <> ?";

    private static final String GET_PROPERTIES = "select ID, NAME, DESCRIPTION from COND_CPROPS_KEYS";
    private static final String GET_PROPERTY_NAMES = "select NAME from COND_CPROPS_KEYS";
    /**
     * Inner join, so properties without values give no rows; CustomPropertyListExtractor still
     * lists them because it seeds from all keys.
     */
    private static final String GET_PROPERTIES_VALUES = "select P.ID as PROPERTY_ID, V.ID as PROPERTY_VALUE_ID, V.PROP_VALUE "
            + "from COND_CPROPS_KEYS P inner join COND_CPROPS_VALUES V on P.ID = V.PROP_ID";

    /**
     * Left joins keep properties without values and values without assignments, leaving
     * PROP_VALUE_ID, PROP_VALUE or DB_ID as SQL NULL.
     */
    @Language("SQL")
    private static final String GET_PROPERTIES_VALUES_BY_PROPERTY_NAMES = "select P.ID as PROP_ID, P.NAME as PROP_NAME, V.ID as "
            + "PROP_VALUE_ID, V.PROP_VALUE, D.DB_ID as DB_ID from COND_CPROPS_KEYS P "
            + "left join COND_CPROPS_VALUES V on P.ID = V.PROP_ID left join COND_CPROPS D on D.PROP_VALUE_ID = V.ID "
            + "where P.NAME in (:propertyNames)";
    /**
     * Only values assigned to the given DB, joined with their property's name and description.
     */
    private static final String GET_PROPERTIES_VALUES_FILTER_DB = "select D.PROP_ID as PROPERTY_ID, P.NAME, P.DESCRIPTION, D.PROP_VALUE_ID as "
        + "PROPERTY_VALUE_ID, V.PROP_VALUE from COND_CPROPS_KEYS P "
        + " inner join COND_CPROPS_VALUES V on V.PROP_ID = P.ID "
        + " inner join COND_CPROPS D on D.PROP_VALUE_ID = V.ID where D.DB_ID = ?";
    /**
     * One row per assignment, grouped by PropertyValueAssignmentMapExtractor into value id to DB
     * ids.
     */
    private static final String GET_PROPERTY_VALUES_ASSIGNMENT = "select PROP_VALUE_ID as PROPERTY_VALUE_ID, DB_ID from COND_CPROPS";
    private static final String GET_PROPERTY_VALUES_ASSIGNMENT_FILTER_BY_PROPERTY = "select PROP_VALUE_ID as PROPERTY_VALUE_ID, DB_ID from COND_CPROPS "
        + "where PROP_ID = ?";

    /**
     * keyGeneratorDao must be supplied here; all create paths use it.
     */
    public DatabaseCustomPropertiesDaoImpl(KeyGeneratorDao keyGeneratorDao) {
        super();
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * Rejects a name already in use before generating an id, then inserts; the returned object has
     * no values.
     */
    @Override
    public DatabaseCustomProperty createProperty(String name, String description) {
        checkPropertyNameExists(name);

        final long propertyId = keyGeneratorDao.generateKey("COND_CPROPS_KEYS", "ID");

        getJdbcTemplate().update(CREATE_PROPERTY, propertyId, name, description);

        return new DatabaseCustomProperty(propertyId, name, description);
    }

    /**
     * A null or empty list returns the bare property; otherwise the new values are created with no
     * update map, so each distinct text becomes a new value row.
     */
    @Override
    public DatabaseCustomProperty createPropertyWithValues(String name, String description, List<String> values) {
        final DatabaseCustomProperty property = createProperty(name, description);
        if (values == null || values.isEmpty()) {
            return property;
        }

        return property.setValues(createValues(property.getId(), values, Map.of()));
    }

    /**
     * Throws NOT_FOUND for an unknown id and BAD_REQUEST if another property owns the name.
     */
    @Override
    public DatabaseCustomProperty updateProperty(long propertyId, String name, String description) {
        checkPropertyIdExists(propertyId);
        checkPropertyNameCanBeUpdated(name, propertyId);

        // The update runs only when the builder yields a query, then the row is re-read so the
        // returned object shows what is stored.
        OptionalQueryBuilder.forTable("COND_CPROPS_KEYS")
                .addColumn("NAME", name)
                .addColumn("DESCRIPTION", description)
                .buildUpdate("where ID = ?", propertyId)
                .ifPresent(updateQuery -> getJdbcTemplate().update(updateQuery.getQuery(), updateQuery.getParameters()));

        return getProperty(propertyId);
    }

    /**
     * Order matters: deletions run before createValues reads current values, so a text that was
     * deleted and is listed again in values is recreated under a new id, e.g. deleting id 5 with
     * text "a" while passing ["a"] inserts a fresh "a".
     */
    @Override
    public DatabaseCustomProperty updatePropertyWithValues(long propertyId, String name, String description,
                                                           @NotNull List<String> values, @NotNull Map<Long, String> valuesToUpdateMap,
                                                           @NotNull Set<Long> valueIdsToDelete) {
        final DatabaseCustomProperty property = updateProperty(propertyId, name, description);
        deleteValues(valueIdsToDelete);

        final List<DatabaseCustomPropertyValue> newValues = createValues(propertyId, values, valuesToUpdateMap);

        // The property gets only the updated and newly created values, not values that were left
        // unchanged.
        property.setValues(newValues);
        return property;
    }

    /**
     * Removes rows that reference the property first: its assignments, then its values, then the
     * key row.
     */
    @Override
    public void deleteProperty(long propertyId) {
        checkPropertyIdExists(propertyId);

        getJdbcTemplate().update(UNASSIGN_PROPERTY, propertyId);    //Unassign database property
        getJdbcTemplate().update(DELETE_PROPERTY_VALUES, propertyId);    //Delete all property values
        getJdbcTemplate().update(DELETE_PROPERTY, propertyId);      //Delete property name
    }

    @Override
    public void deleteProperties(Set<Long> propertyIds) {
        // An empty set returns before any statement runs.
        if (propertyIds.isEmpty()) {
            return;
        }

        // Each chunk of at most 1000 ids runs all three deletes, e.g. 2500 ids give chunks of
        // 1000, 1000 and 500; List.copyOf throws on a null id.
        CollectionUtils.splitListIntoSublists(List.copyOf(propertyIds), 1000).forEach(propertyIdsSublist -> { //Split into sublists of at most 1000 ids
            Map<String, Object> params = new HashMap<>();
            params.put("IDS", propertyIdsSublist);

            getNamedParameterJdbcTemplate().update(UNASSIGN_PROPERTIES, params);    //Unassign database property
            getNamedParameterJdbcTemplate().update(DELETE_PROPERTIES_VALUES, params);    //Delete all property values
            getNamedParameterJdbcTemplate().update(DELETE_PROPERTIES, params);      //Delete property name
        });
    }

    /**
     * Throws NOT_FOUND for an unknown property and BAD_REQUEST if the property already has this
     * exact text; the returned value has no assignments.
     */
    @Override
    public DatabaseCustomPropertyValue createValue(long propertyId, String value) {
        checkPropertyIdExists(propertyId);
        checkValueCanBeCreated(propertyId, value);

        final long propertyValueId = this.keyGeneratorDao.generateKey("COND_CPROPS_VALUES", "ID");

        getJdbcTemplate().update(CREATE_PROPERTY_VALUE, propertyValueId, propertyId, value);

        return new DatabaseCustomPropertyValue(propertyValueId, value);
    }

    /**
     * Applies text updates to existing values, then inserts every text in values that no value of
     * the property holds after those updates; the returned list holds the updated entries followed
     * by the created ones.
     */
    @Override
    public List<DatabaseCustomPropertyValue> createValues(long propertyId, List<String> values, Map<Long, String> valuesToUpdateMap) {
        checkPropertyIdExists(propertyId);

        // Snapshot of the property's stored values, id to text, taken once before any write.
        final Map<Long, String> currentValues = getPropertyValuesList(propertyId).stream().collect(
                Collectors.toMap(DatabaseCustomPropertyValue::getId, DatabaseCustomPropertyValue::getValue));

        final List<DatabaseCustomPropertyValue> propertyValues = new ArrayList<>();

        //Update values
        valuesToUpdateMap.entrySet().stream().filter(entry -> entry.getValue() != null).map(entry -> {
            if (!entry.getValue().equals(currentValues.get(entry.getKey()))) {
                getJdbcTemplate().update(UPDATE_PROPERTY_VALUE, entry.getValue(), entry.getKey());
            }

            return new DatabaseCustomPropertyValue(entry.getKey(), entry.getValue());
        }).collect(Collectors.toCollection(() -> propertyValues));

        //Put the updated values into the map for the duplicate check on create below
        propertyValues.forEach(createdValue -> currentValues.put(createdValue.getId(), createdValue.getValue()));

        //Create missing values
        values.stream().filter(Predicate.not(currentValues::containsValue)).map(value -> {
            final long valueId = keyGeneratorDao.generateKey("COND_CPROPS_VALUES", "ID");

            getJdbcTemplate().update(CREATE_PROPERTY_VALUE, valueId, propertyId, value);

            return new DatabaseCustomPropertyValue(valueId, value);
        }).collect(Collectors.toCollection(() -> propertyValues));

        return propertyValues;
    }

    @Override
    public DatabaseCustomPropertyValue updateValue(long propertyValueId, String value) {
        // Rejects a text held by any value of the same property, including this value's own
        // current text.
        checkValueCanBeUpdated(propertyValueId, value);

        getJdbcTemplate().update(UPDATE_PROPERTY_VALUE, value, propertyValueId);

        // The read-back also checks the id, so an unknown id updates no row and then throws
        // NOT_FOUND, and the result includes the value's assigned DB ids.
        return getPropertyValueAssignment(propertyValueId);
    }

    @Override
    public void deleteValue(long propertyValueId) {
        // Assignments are removed before the value row, so no assignment is left pointing at a
        // deleted value.
        checkValueIdExists(propertyValueId);

        getJdbcTemplate().update(UNASSIGN_PROPERTY_VALUE_FROM_ALL_DBS, propertyValueId); //Unassign property value from all DBs
        getJdbcTemplate().update(DELETE_PROPERTY_VALUE, propertyValueId);     //Delete property value
    }

    @Override
    public void deleteValues(Set<Long> propertyValueIds) {
        // An empty set returns before any statement runs.
        if (propertyValueIds.isEmpty()) {
            return;
        }

        // Chunks of at most 1000 ids, each removing assignments of those values from all DBs and
        // then the values.
        CollectionUtils.splitListIntoSublists(List.copyOf(propertyValueIds), 1000).forEach(valueIdsSublist -> { //Split into sublists of at most 1000 ids
            final MapSqlParameterSource params = new MapSqlParameterSource("IDS", valueIdsSublist);

            getNamedParameterJdbcTemplate().update(UNASSIGN_PROPERTY_VALUES_FROM_ALL_DBS, params); //Unassign properties values from all DBs
            getNamedParameterJdbcTemplate().update(DELETE_VALUES, params);  //Delete properties values
        });
    }

    /**
     * Combines the value text with the set of DB ids assigned to it; throws NOT_FOUND for an
     * unknown id.
     */
    @Override
    public DatabaseCustomPropertyValue getPropertyValueAssignment(long propertyValueId) {
        checkValueIdExists(propertyValueId);

        final String value = getPropertyValue(propertyValueId);

        return new DatabaseCustomPropertyValue(propertyValueId, value, getPropertyValueAssignedDbs(propertyValueId));
    }

    @Override
    public String getPropertyValue(long propertyValueId) {
        // The existence check turns a missing row into a NOT_FOUND DpaException instead of the
        // exception queryForObject throws for an empty result.
        checkValueIdExists(propertyValueId);

        return getJdbcTemplate().queryForObject(GET_PROPERTY_VALUE, String.class, propertyValueId);
    }

    @Override
    public DatabaseCustomProperty getPropertyValues(long propertyId) {
        // All values of the property, without assignment data.
        checkPropertyIdExists(propertyId);

        return getProperty(propertyId).setValues(getPropertyValuesList(propertyId));
    }

    @Override
    public DatabaseCustomProperty getPropertyValues(long propertyId, int dbId) {
        // Only values of the property that are assigned to dbId; an unknown dbId gives an empty
        // value list, not an error.
        checkPropertyIdExists(propertyId);

        final List<DatabaseCustomPropertyValue> values = getPropertyValuesFilteredForDb(propertyId, dbId);
        return getProperty(propertyId).setValues(values);
    }

    /**
     * Loads all values, then one query for this property's assignments grouped by value id, adding
     * each value's DB ids into the set returned by its getAssignment.
     */
    @Override
    public DatabaseCustomProperty getPropertyAssignment(long propertyId) {
        final DatabaseCustomProperty property = getPropertyValues(propertyId);
        final Map<Long, Set<Integer>> dbAssignmentMap = getDatabaseAssignmentsMap(property.getId());

        property.getValues().forEach(value -> {
            if (dbAssignmentMap.containsKey(value.getId())) {
                value.getAssignment().addAll(dbAssignmentMap.get(value.getId()));
            }
        });

        return property;
    }

    @Override
    public void assignValue(int dbId, long propertyId, long propertyValueId) {
        // Both checks run first, so a value id from another property is rejected with NOT_FOUND.
        checkPropertyIdExists(propertyId);
        checkValueBelongsToProperty(propertyId, propertyValueId);

        // Assigning the same value to the same DB twice inserts only one row.
        if (!doesAssignmentExist(dbId, propertyValueId)) {
            getJdbcTemplate().update(ASSIGN_PROPERTY_TO_DB, dbId, propertyId, propertyValueId);
        }
    }

    @Override
    public void unassignValues(int dbId, long propertyId) {
        // Removes every value of the property from this DB; dbId itself is not checked.
        checkPropertyIdExists(propertyId);

        getJdbcTemplate().update(UNASSIGN_PROPERTY_FROM_DB, dbId, propertyId);
    }

    @Override
    public void unassignValue(int dbId, long propertyId, long propertyValueId) {
        // Deletes only the row matching DB, property and value.
        checkPropertyIdExists(propertyId);
        checkValueBelongsToProperty(propertyId, propertyValueId);

        getJdbcTemplate().update(UNASSIGN_PROPERTY_VALUE_FROM_DB, dbId, propertyId, propertyValueId);
    }

    @Override
    public List<DatabaseCustomProperty> getProperties() {
        return getJdbcTemplate().query(GET_PROPERTIES, new DatabaseCustomPropertyRowMapper());
    }

    @Override
    public List<String> getPropertyNames() {
        return getJdbcTemplate().queryForList(GET_PROPERTY_NAMES, String.class);
    }

    @Override
    public List<DatabaseCustomProperty> getPropertiesValues() {
        // Every property with its values, without a query for assignments.
        return getJdbcTemplate().query(GET_PROPERTIES_VALUES, new CustomPropertyListExtractor(false));
    }

    @Override
    @NotNull
    public AggregatedCustomProperties getAggregatedProperties(@NotNull Set<String> propertyNames, @NotNull List<Integer> dbIds) {
        // An empty set is rejected before any query.
        if (propertyNames.isEmpty()) {
            throw new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR, "Property names have to be specified.");
        }

        // Names go in chunks of at most 1000 per query, and all rows from all chunks are flattened
        // into one list before aggregation.
        return getAggregatedCustomProperties(CollectionUtils.splitListIntoSublists(Arrays.asList(propertyNames.toArray()), 1000).stream().map(names -> {
            final MapSqlParameterSource params = new MapSqlParameterSource("propertyNames", names);

            // getLong and getInt return 0 for SQL NULL, so wasNull is checked after each nullable
            // column to keep NULL apart from a real 0.
            return getNamedParameterJdbcTemplate().query(GET_PROPERTIES_VALUES_BY_PROPERTY_NAMES, params, (ResultSet resultSet, int rowNum) -> {
                final Long propId = resultSet.getLong("PROP_ID");
                final String propName = resultSet.getString("PROP_NAME");
                Long propValueId = resultSet.getLong("PROP_VALUE_ID");
                propValueId = resultSet.wasNull() ? null : propValueId;
                String propValue = resultSet.getString("PROP_VALUE");
                propValue = resultSet.wasNull() ? null : propValue;
                Integer dbId = resultSet.getInt("DB_ID");
                dbId = resultSet.wasNull() ? null : dbId;

                return new RawPropertyForAggregation(propId, propName, propValueId, propValue, dbId);
            });
        }).flatMap(List::stream).collect(Collectors.toList()), dbIds);
    }

    @Override
    public List<DatabaseCustomProperty> getPropertiesValues(int dbId) {
        // Only properties that have at least one value assigned to dbId, each carrying just those
        // values.
        return getJdbcTemplate().query(GET_PROPERTIES_VALUES_FILTER_DB, new DbFilteredCustomPropertyListExtractor(), dbId);
    }

    @Override
    public List<DatabaseCustomProperty> getPropertiesAssignment() {
        // Same query as getPropertiesValues, but each value also carries its set of DB ids.
        return getJdbcTemplate().query(GET_PROPERTIES_VALUES, new CustomPropertyListExtractor(true));
    }

    private DatabaseCustomProperty getProperty(long propertyId) {
        // Zero rows and more than one row both become NOT_FOUND through oneValueOrEmpty.
        return oneValueOrEmpty(getJdbcTemplate().query(GET_PROPERTY, new DatabaseCustomPropertyRowMapper(), propertyId))
                .orElseThrow(() -> new DpaException(ExceptionCode.NO_DATA_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                        "Error reading property name for property ID: " + propertyId + " from database."));
    }

    private Set<Integer> getPropertyValueAssignedDbs(long propertyValueId) {
        // The set drops duplicate DB ids if the same assignment row appears twice.
        return new HashSet<>(getJdbcTemplate().queryForList(GET_PROPERTY_VALUE_DB_ASSIGNMENT, Integer.class, propertyValueId));
    }

    private List<DatabaseCustomPropertyValue> getPropertyValuesFilteredForDb(long propertyId, int dbId) {
        return getJdbcTemplate().query(GET_PROPERTY_VALUES_FILTER_DB, new DatabaseCustomPropertyValueRowMapper(), propertyId, dbId);
    }

    private List<DatabaseCustomPropertyValue> getPropertyValuesList(long propertyId) {
        return getJdbcTemplate().query(GET_PROPERTY_VALUES, new DatabaseCustomPropertyValueRowMapper(), propertyId);
    }

    /**
     * Assignments of all properties, keyed by value id.
     */
    private Map<Long, Set<Integer>> getDatabaseAssignmentsMap() {
        return getJdbcTemplate().query(GET_PROPERTY_VALUES_ASSIGNMENT, new PropertyValueAssignmentMapExtractor());
    }

    /**
     * Assignments of one property only, keyed by value id.
     */
    private Map<Long, Set<Integer>> getDatabaseAssignmentsMap(long propertyId) {
        return getJdbcTemplate().query(GET_PROPERTY_VALUES_ASSIGNMENT_FILTER_BY_PROPERTY, new PropertyValueAssignmentMapExtractor(), propertyId);
    }

    /**
     * Every property keyed by id, with no values yet.
     */
    private Map<Long, DatabaseCustomProperty> getPropertiesMap() {
        return getJdbcTemplate().query(GET_PROPERTIES, new CustomPropertyMapExtractor());
    }

    /**
     * DataAccessUtils.singleResult returns null for an empty list and throws for more than one
     * element, so this yields empty for zero or several rows and the element for exactly one.
     */
    private static <T> Optional<T> oneValueOrEmpty(List<T> valueList) {
        try {
            return Optional.ofNullable(DataAccessUtils.singleResult(valueList));
        } catch (IncorrectResultSizeDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * Throws NOT_FOUND when no key row has this id.
     */
    private void checkPropertyIdExists(long propertyId) {
        int propertyIdCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_ID_EXISTS, Integer.class, propertyId);
        if (propertyIdCount == 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Custom DB property with ID: "
                    + propertyId + " doesn't exist.");
        }
    }

    /**
     * Throws BAD_REQUEST when the property already has a value with exactly this text.
     */
    private void checkValueCanBeCreated(long propertyId, String value) {
        int propertyValueCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_VALUE_EXISTS_FOR_PROPERTY, Integer.class, propertyId, value);
        if (propertyValueCount > 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Custom DB property with ID: "
                    + propertyId + " already has a value: " + value + ".");
        }
    }

    /**
     * Throws NOT_FOUND when no value row has this id.
     */
    private void checkValueIdExists(long propertyValueId) {
        int propertyValueIdCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_VALUE_ID_EXISTS, Integer.class, propertyValueId);
        if (propertyValueIdCount == 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Custom DB property value with ID: "
                    + propertyValueId + " doesn't exist.");
        }
    }

    /**
     * Throws BAD_REQUEST when any property already uses the name.
     */
    private void checkPropertyNameExists(String propertyName) {
        int propertyNameCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_NAME_EXISTS, Integer.class, propertyName);
        if (propertyNameCount > 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Custom DB property with the name: "
                    + propertyName + " already exists.");
        }
    }

    /**
     * Throws BAD_REQUEST only when a property with a different id uses the name.
     */
    private void checkPropertyNameCanBeUpdated(String propertyName, long propertyId) {
        int propertyNameCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_NAME_CAN_BE_UPDATED, Integer.class, propertyName, propertyId);
        if (propertyNameCount > 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Another custom DB property with the name: "
                    + propertyName + " already exists.");
        }
    }

    /**
     * Throws BAD_REQUEST when the target text is taken within the value's property; an unknown id
     * gives a count of 0 and passes.
     */
    private void checkValueCanBeUpdated(long propertyValueId, String value) {
        int propertyValueIdCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_VALUE_CAN_BE_EDITED, Integer.class, propertyValueId, value);
        if (propertyValueIdCount > 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Custom DB property value with ID: "
                    + propertyValueId + " cannot be edited to: " + value + " because this value already exists.");
        }
    }

    /**
     * Throws NOT_FOUND unless the value row has this property's id.
     */
    private void checkValueBelongsToProperty(long propertyId, long propertyValueId) {
        int propertyValueCount = getJdbcTemplate().queryForObject(CHECK_IF_PROPERTY_VALUE_BELONGS_TO_PROPERTY, Integer.class, propertyId, propertyValueId);
        if (propertyValueCount == 0) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Custom DB property value with ID "
                    + propertyValueId + " doesn't belong to the property with ID " + propertyId + ".");
        }
    }

    /**
     * True when the DB already has this value assigned.
     */
    private boolean doesAssignmentExist(int dbId, long propertyValueId) {
        int assignmentCount = getJdbcTemplate().queryForObject(CHECK_IF_ASSIGNMENT_EXISTS, Integer.class, dbId, propertyValueId);
        return assignmentCount > 0;
    }


    /**
     * Maps one key-table row to a property without values.
     */
    private static class DatabaseCustomPropertyRowMapper implements RowMapper<DatabaseCustomProperty> {
        @Override
        public DatabaseCustomProperty mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            return new DatabaseCustomProperty(resultSet.getInt("ID"), resultSet.getString("NAME"),
                resultSet.getString("DESCRIPTION"));
        }
    }

    /**
     * Needs ID and PROP_VALUE columns, which both value queries select.
     */
    private static class DatabaseCustomPropertyValueRowMapper implements RowMapper<DatabaseCustomPropertyValue> {
        @Override
        public DatabaseCustomPropertyValue mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            return new DatabaseCustomPropertyValue(resultSet.getLong("ID"), resultSet.getString("PROP_VALUE"));
        }
    }

    /**
     * Builds id to property for all keys; CustomPropertyListExtractor attaches values to these
     * objects.
     */
    private static class CustomPropertyMapExtractor implements ResultSetExtractor<Map<Long, DatabaseCustomProperty>> {
        @Override
        public Map<Long, DatabaseCustomProperty> extractData(ResultSet resultSet) throws SQLException {
            final Map<Long, DatabaseCustomProperty> properties = new HashMap<>();

            while (resultSet.next()) {
                final long id = resultSet.getLong("ID");
                final String name = resultSet.getString("NAME");
                final String description = resultSet.getString("DESCRIPTION");

                properties.put(id, new DatabaseCustomProperty(id, name, description));
            }

            return properties;
        }
    }

    /**
     * Groups DB ids by value id; a value with several assignments gets one set holding all its DB
     * ids.
     */
    private static class PropertyValueAssignmentMapExtractor implements ResultSetExtractor<Map<Long, Set<Integer>>> {
        @Override
        public Map<Long, Set<Integer>> extractData(ResultSet resultSet) throws SQLException {
            final Map<Long, Set<Integer>> propertyValues = new HashMap<>();

            while (resultSet.next()) {
                final long propertyValueId = resultSet.getLong("PROPERTY_VALUE_ID");
                final int dbId = resultSet.getInt("DB_ID");

                propertyValues.computeIfAbsent(propertyValueId, k -> new HashSet<>()).add(dbId);
            }

            return propertyValues;
        }
    }

    /**
     * Groups rows by property id, creating each property on its first row and adding one value per
     * row; the list follows HashMap order, so property order is not fixed.
     */
    private static class DbFilteredCustomPropertyListExtractor implements ResultSetExtractor<List<DatabaseCustomProperty>> {
        @Override
        public List<DatabaseCustomProperty> extractData(ResultSet resultSet) throws SQLException {
            final Map<Long, DatabaseCustomProperty> properties = new HashMap<>();

            while (resultSet.next()) {
                final long propertyId = resultSet.getLong("PROPERTY_ID");
                final String name = resultSet.getString("NAME");
                final String description = resultSet.getString("DESCRIPTION");
                final long propertyValueId = resultSet.getLong("PROPERTY_VALUE_ID");
                final String propertyValue = resultSet.getString("PROP_VALUE");

                properties.computeIfAbsent(propertyId, k -> new DatabaseCustomProperty(propertyId, name, description))
                    .addValue(new DatabaseCustomPropertyValue(propertyValueId, propertyValue));
            }

            return new ArrayList<>(properties.values());
        }
    }

    /**
     * Inner class so extractData can call the DAO's own queries for all properties and, when the
     * flag is set, all assignments, before walking the joined rows.
     */
    private class CustomPropertyListExtractor implements ResultSetExtractor<List<DatabaseCustomProperty>> {
        /**
         * When false, an empty map is used and every value gets an empty DB set.
         */
        private final boolean getDbAssignmentInfo;

        public CustomPropertyListExtractor(boolean getDbAssignmentInfo) {
            this.getDbAssignmentInfo = getDbAssignmentInfo;
        }

        @Override
        public List<DatabaseCustomProperty> extractData(ResultSet resultSet) throws SQLException {
            // These extra queries run while the outer result set is being read, so they see the
            // tables as of that moment, not the outer snapshot.
            final Map<Long, Set<Integer>> dbAssignments = getDbAssignmentInfo ? getDatabaseAssignmentsMap() : Collections.emptyMap();
            final Map<Long, DatabaseCustomProperty> properties = getPropertiesMap();

            while (resultSet.next()) {
                final long propertyId = resultSet.getLong("PROPERTY_ID");
                final long propertyValueId = resultSet.getLong("PROPERTY_VALUE_ID");
                final String propertyValue = resultSet.getString("PROP_VALUE");

                // Rows for property ids missing from the key snapshot are skipped; properties with
                // no value rows still appear with no values.
                if (properties.containsKey(propertyId)) {
                    final DatabaseCustomPropertyValue propertyWithValue = new DatabaseCustomPropertyValue(propertyValueId,
                            propertyValue,
                            dbAssignments.getOrDefault(propertyValueId, Collections.emptySet()));
                    properties.get(propertyId).addValue(propertyWithValue);
                }
            }

            return new ArrayList<>(properties.values());
        }
    }

    /**
     * Builds DB id to (property id to value ids), property id to name, and value id to text from
     * the joined rows.
     */
    @NotNull
    private AggregatedCustomProperties getAggregatedCustomProperties(@NotNull List<RawPropertyForAggregation> rawProperties, @NotNull List<Integer> dbIds) {
        final Map<Integer, Map<Long, Set<Long>>> propertyIdsByDb = new HashMap<>();
        final Map<Long, String> propertyNames = new HashMap<>();
        final Map<Long, String> propertyValues = new HashMap<>();

        rawProperties.stream().filter(Objects::nonNull).forEach(rawProperty -> {
            // A row with both a value and a DB records the value under that DB, even when the DB
            // is not among dbIds.
            if (rawProperty.propertyValueId != null && rawProperty.dbId != null) {
                propertyNames.put(rawProperty.propertyId, rawProperty.propertyName);
                propertyValues.put(rawProperty.propertyValueId, rawProperty.propertyValue);
                propertyIdsByDb.computeIfAbsent(rawProperty.dbId, k -> new HashMap<>())
                        .computeIfAbsent(rawProperty.propertyId, k -> new HashSet<>()).add(rawProperty.propertyValueId);
            } else { //Property has no assigned values: Create only property name to assign no db to that property
                propertyNames.put(rawProperty.propertyId, rawProperty.propertyName);
                dbIds.forEach(dbId -> propertyIdsByDb.computeIfAbsent(dbId, k -> new HashMap<>())
                        .computeIfAbsent(rawProperty.propertyId, k -> new HashSet<>()));
            }
        });

        // Requested DBs that gained no entry map to an immutable empty map; collecting to a set
        // first drops repeated ids.
        dbIds.stream().filter(dbId -> !propertyIdsByDb.containsKey(dbId)).collect(Collectors.toSet())
                .forEach(dbId -> propertyIdsByDb.put(dbId, Map.of())); //Create empty entry for database ids without custom properties

        return new AggregatedCustomProperties(propertyIdsByDb, propertyNames, propertyValues);
    }

    /**
     * Boxed fields keep the NULLs produced by the left joins.
     */
    private static class RawPropertyForAggregation {
        private final Long propertyId;
        private final String propertyName;
        private final Long propertyValueId;
        private final String propertyValue;
        private final Integer dbId;

        public RawPropertyForAggregation(final Long propertyId, final String propertyName, final Long propertyValueId, final String propertyValue,
                                         final Integer dbId) {
            super();
            this.propertyId = propertyId;
            this.propertyName = propertyName;
            this.propertyValueId = propertyValueId;
            this.propertyValue = propertyValue;
            this.dbId = dbId;
        }
    }

    /**
     * Flattens AssignmentData into one statement row per DB id, binding DB id, property id and
     * value id; Spring keeps calling setValuesIfAvailable with increasing index until it returns
     * false, which ends the batch.
     */
    private static class MultipleAssignmentSetter extends AbstractInterruptibleBatchPreparedStatementSetter {
        private final Iterator<Map.Entry<AssignmentDataKey, Set<Integer>>> valueIterator;
        /**
         * DB ids of the current entry; the two fields below hold that entry's key.
         */
        private Iterator<Integer> dbIterator;
        private long currentPropertyId;
        private long currentValueId;

        public MultipleAssignmentSetter(AssignmentData assignment) {
            super();
            valueIterator = assignment.iterator();
            // Primes the first entry, so an empty AssignmentData leaves an empty DB iterator and
            // the first call ends the batch.
            moveValueIterator();
        }

        private void moveValueIterator() {
            if (valueIterator.hasNext()) {
                Map.Entry<AssignmentDataKey, Set<Integer>> value = valueIterator.next();
                this.currentPropertyId = value.getKey().getPropertyId();
                this.currentValueId = value.getKey().getValueId();
                this.dbIterator = value.getValue().iterator();
            } else {
                this.dbIterator = Collections.emptyIterator();
            }
        }

        @Override
        protected boolean setValuesIfAvailable(PreparedStatement ps, int i) throws SQLException {
            boolean thereAreValues = true;
            if (!dbIterator.hasNext()) {
                thereAreValues = false;
                while (valueIterator.hasNext()) {
                    moveValueIterator();
                    if (dbIterator.hasNext()) {
                        thereAreValues = true;
                        break;
                    }
                }
            }

            if (thereAreValues) {
                ps.setInt(1, dbIterator.next());
                ps.setLong(2, currentPropertyId);
                ps.setLong(3, currentValueId);
            }
            return thereAreValues;
        }
    }

    /**
     * Inner class so it can reach keyGeneratorDao; each batch row gets a freshly generated value
     * id at bind time.
     */
    private class NewValueCreationSetter extends AbstractInterruptibleBatchPreparedStatementSetter {
        private final Iterator<CreateValueData> createValueDataIterator;
        /**
         * Filled while the batch binds rows; it holds new value ids with their property and
         * requested DB ids.
         */
        private final AssignmentData newlyCreatedValues;

        public NewValueCreationSetter(List<CreateValueData> createValueData) {
            super();
            this.createValueDataIterator = createValueData.iterator();
            this.newlyCreatedValues = new AssignmentData();
        }

        @Override
        protected boolean setValuesIfAvailable(PreparedStatement ps, int i) throws SQLException {
            boolean hasValue = createValueDataIterator.hasNext();
            if (hasValue) {
                CreateValueData createValueData = createValueDataIterator.next();
                long propertyValueId = DatabaseCustomPropertiesDaoImpl.this.keyGeneratorDao
                        .generateKey("COND_CPROPS_VALUES", "ID");
                ps.setLong(1, propertyValueId);
                ps.setLong(2, createValueData.getPropertyId());
                ps.setString(3, createValueData.getValue());
                // Records the generated id with the DB ids requested for this text, so the result
                // can be passed to multipleAssignment.
                newlyCreatedValues.put(createValueData.getPropertyId(), propertyValueId, createValueData.getDbAssignments());
            }
            return hasValue;
        }

        public AssignmentData getNewAssignments() {
            return newlyCreatedValues;
        }
    }

    @Override
    public void multipleUnassignment(AssignmentData assignData) {
        // Removes one assignment row per (DB, property, value) triple, with no existence checks.
        MultipleAssignmentSetter assignmentSetter = new MultipleAssignmentSetter(assignData);
        getJdbcTemplate().batchUpdate(UNASSIGN_PROPERTY_VALUE_FROM_DB, assignmentSetter);
    }

    @Override
    public void multipleAssignment(AssignmentData assignData) {
        // Inserts one row per DB id without the duplicate check that assignValue makes.
        MultipleAssignmentSetter assignmentSetter = new MultipleAssignmentSetter(assignData);
        getJdbcTemplate().batchUpdate(ASSIGN_PROPERTY_TO_DB, assignmentSetter);
    }

    @Override
    public AssignmentData createValuesFromAssignmentData(List<CreateValueData> createValueData) {
        NewValueCreationSetter createSetter = new NewValueCreationSetter(createValueData);
        // The new ids exist only after batchUpdate has bound every row, so the assignments are
        // read afterwards.
        getJdbcTemplate().batchUpdate(CREATE_PROPERTY_VALUE, createSetter);
        return createSetter.getNewAssignments();
    }

    @Override
    public boolean checkPropertyExist(String propertyName) {
        // True when at least one property has this name.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), CHECK_IF_PROPERTY_NAME_EXISTS, propertyName) >= 1;
    }

    @Override
    public int getCustomPropertyId(String propertyName) {
        // Reads the ID for the name as an int through the shared query helper.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), FIND_PROPERTY_ID_BY_NAME, propertyName);
    }
}
