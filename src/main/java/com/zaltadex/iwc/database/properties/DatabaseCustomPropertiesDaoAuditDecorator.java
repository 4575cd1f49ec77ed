/*
 * Wraps a DatabaseCustomPropertiesDaoImpl and forwards every call to it, then records audit events
 * through an AuditService for the calls that change data; read calls and the two lookup-by-name
 * calls pass straight through. Both collaborators are injected through setters and must be set
 * before any method runs. Update and unassign methods read the current state from the delegate
 * before changing it, so they can compare old and new data or decide whether to audit at all.
 * Audit events are written only after the delegate call returns, so a delegate exception leaves no
 * audit trail for that operation.
 */
package com.zaltadex.iwc.database.properties;

import com.zaltadex.iwc.database.properties.domain.AssignmentData;
import com.zaltadex.iwc.database.properties.domain.CreateValueData;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DatabaseCustomPropertiesDaoAuditDecorator implements DatabaseCustomPropertiesDao {

    private AuditService auditService;
    /**
     * Typed as the concrete implementation rather than the interface; it stays null until
     * setDatabaseCustomPropertiesDao runs, so any earlier call throws NullPointerException.
     */
    private DatabaseCustomPropertiesDaoImpl databaseCustomPropertiesDao;

    /**
     * Prefix for the description of most value events, followed by the parent property id, e.g.
     * propertyId 7 gives "Parent property Id = 7".
     */
    private static final String PROPERTY_ID_PARENT = "Parent property Id = ";

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public void setDatabaseCustomPropertiesDao(DatabaseCustomPropertiesDaoImpl databaseCustomPropertiesDao) {
        this.databaseCustomPropertiesDao = databaseCustomPropertiesDao;
    }

    @Override
    public DatabaseCustomProperty createProperty(String propertyName, String description) {
        DatabaseCustomProperty customProperty = databaseCustomPropertiesDao.createProperty(propertyName, description);

        // The entity id comes from the property the delegate returned, since the id exists only
        // after creation; the name is the new value and there is no previous value.
        auditChange(AuditActivityType.CUSTOM_PROPERTY_CREATED, propertyName, null, description, customProperty.getId());

        return customProperty;
    }

    @Override
    public DatabaseCustomProperty createPropertyWithValues(String propertyName, String description, List<String> values) {
        DatabaseCustomProperty customProperty = databaseCustomPropertiesDao.createPropertyWithValues(propertyName, description, values);

        auditChange(AuditActivityType.CUSTOM_PROPERTY_CREATED, propertyName, null, description, customProperty.getId());
        // One CREATED event per value on the returned property, each linked to the parent by id in
        // its description; they go out as one batch after the property's own event, so an empty
        // value list sends an empty batch.
        List<AuditEvent> audits = customProperty.getValues()
                .stream()
                .map(value ->
                    AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_CREATED)
                            .setDescription("Parent property ID: " + customProperty.getId())
                            .setPreviousValue(null)
                            .setNewValue(value.getValue())
                            .setEntityId(value.getId())
                            .build())
                .collect(Collectors.toList());

        auditService.auditEvents(audits);
        return customProperty;
    }

    @Override
    public DatabaseCustomProperty updateProperty(long id, String propertyName, String description) {
        // Must run before the update: it captures the old name and description that the
        // comparisons below use as the previous values.
        DatabaseCustomProperty oldCustomProperty = getPropertyValues(id);
        DatabaseCustomProperty property = databaseCustomPropertiesDao.updateProperty(id, propertyName, description);

        // Objects.equals tolerates nulls, so null to null writes nothing. Each changed field gets
        // its own event, e.g. renaming "Env" to "Tier" gives new "Tier", previous "Env",
        // description "Name".
        if (!Objects.equals(propertyName, oldCustomProperty.getName())) {
            auditChange(
                    AuditActivityType.CUSTOM_PROPERTY_EDITED,
                    propertyName,
                    oldCustomProperty.getName(),
                    "Name",
                    property.getId()
            );
        }

        if (!Objects.equals(description, oldCustomProperty.getDescription())) {
            auditChange(
                    AuditActivityType.CUSTOM_PROPERTY_EDITED,
                    description,
                    oldCustomProperty.getDescription(),
                    "Description",
                    property.getId()
            );
        }

        return property;
    }

    @Override
    public DatabaseCustomProperty updatePropertyWithValues(long id, String propertyName, String description, @NotNull List<String> values,
                                                           @NotNull Map<Long, String> valuesMap, @NotNull Set<Long> deletedValues) {

        // Before-image read directly from the delegate ahead of the update; its value list is the
        // only place deleted values can still be found, and it supplies the old texts for edit
        // detection.
        DatabaseCustomProperty oldProperty = databaseCustomPropertiesDao.getPropertyValues(id);

        DatabaseCustomProperty property = databaseCustomPropertiesDao.updatePropertyWithValues(id, propertyName, description, values,
                valuesMap, deletedValues);

        if (!Objects.equals(propertyName, oldProperty.getName())) {
            auditChange(AuditActivityType.CUSTOM_PROPERTY_EDITED, propertyName, oldProperty.getName(), "Name", id);
        }

        if (!Objects.equals(description, oldProperty.getDescription())) {
            auditChange(AuditActivityType.CUSTOM_PROPERTY_EDITED, description, oldProperty.getDescription(), "Description", id);
        }

        List<AuditEvent> auditEvents = new ArrayList<>();

        // Each submitted text is matched against the updated property's values by text equality,
        // taking the first match; a text with no match in the result writes no event, and two
        // values with the same text both report the id of the first one found.
        values.forEach(value -> {
            property.getValues().stream().filter(newValue -> newValue.getValue().equals(value)).findFirst().ifPresent(createdValue -> {
                auditEvents.add(
                        AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_CREATED)
                                .setNewValue(value)
                                .setDescription(PROPERTY_ID_PARENT + id)
                                .setEntityId(createdValue.getId())
                                .build()
                );
            });
        });

        // Deleted ids are looked up in the old property because they no longer exist in the
        // updated one; an id not found there is skipped without an event.
        deletedValues.forEach(valueId -> {
            oldProperty.getValues().stream().filter(value -> value.getId() == valueId).findFirst().ifPresent(deletedValue -> {
                auditEvents.add(
                        AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_DELETED)
                                .setDescription("Value and assignments have been deleted.")
                                .setEntityId(deletedValue.getId())
                                .build()
                );
            });
        });

        // An edit event is written only when the id belongs to the old property and its text
        // differs, e.g. id 12 changing "dev" to "test" gives one event with new value "test";
        // entries whose text is unchanged produce nothing.
        valuesMap.forEach((key, value) -> {
            oldProperty.getValues().stream()
                    .filter(oldValue -> oldValue.getId() == key && !Objects.equals(oldValue.getValue(), value))
                    .findFirst()
                    .ifPresent(updatedValue -> {
                        auditEvents.add(
                                AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_EDITED)
                                        .setDescription(PROPERTY_ID_PARENT + property.getId())
                                        .setNewValue(value)
                                        .setEntityId(key)
                                        .build()
                        );
                    });
        });

        // All value events go out in one batch after any name and description events; the list can
        // be empty if no value changed.
        auditService.auditEvents(auditEvents);
        return property;
    }

    @Override
    public void deleteProperty(long id) {
        // Deleted first; the event carries no values, only the property id and a fixed
        // description.
        databaseCustomPropertiesDao.deleteProperty(id);

        auditChange(
                AuditActivityType.CUSTOM_PROPERTY_DELETED,
                null,
                null,
                "Property with all defined values and assignments have been deleted.",
                id
        );
    }

    @Override
    public void deleteProperties(Set<Long> propertyIds) {
        databaseCustomPropertiesDao.deleteProperties(propertyIds);

        List<AuditEvent> auditEvents = new ArrayList<>();
        // One event per id in the set, built from the ids passed in, without checking which
        // properties actually existed.
        propertyIds.forEach(id ->
            auditEvents.add(
                    AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_DELETED)
                            .setEntityId(id)
                            .setDescription("All defined values and assignments for this property have been deleted.")
                            .build()
            )
        );

        auditService.auditEvents(auditEvents);
    }

    @Override
    public DatabaseCustomPropertyValue createValue(long propertyId, String value) {
        DatabaseCustomPropertyValue customPropertyValue = databaseCustomPropertiesDao.createValue(propertyId, value);

        // Writes the value's stored text as the new value rather than the argument, with the
        // parent property id in the description.
        auditChange(
                AuditActivityType.CUSTOM_PROPERTY_VALUE_CREATED,
                customPropertyValue.getValue(),
                null,
                "Parent property Id = " + propertyId,
                customPropertyValue.getId()
        );

        return customPropertyValue;
    }

    @Override
    public List<DatabaseCustomPropertyValue> createValues(long propertyId, List<String> values, Map<Long, String> valueIdsWithNames) {
        // The name map is forwarded to the delegate but not used for auditing; one CREATED event
        // is written per value the delegate returns.
        List<DatabaseCustomPropertyValue> customPropertyValues = databaseCustomPropertiesDao.createValues(propertyId, values,
                valueIdsWithNames);
        List<AuditEvent> auditList = customPropertyValues.stream()
                .map(customPropertyValue ->
                        AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_CREATED)
                                .setNewValue(customPropertyValue.getValue())
                                .setDescription(PROPERTY_ID_PARENT + propertyId)
                                .setEntityId(customPropertyValue.getId())
                                .build())
                .collect(Collectors.toList());

        auditService.auditEvents(auditList);

        return customPropertyValues;
    }

    @Override
    public DatabaseCustomPropertyValue updateValue(long id, String value) {
        // Old text is fetched before the update so it can be recorded as the previous value of the
        // edit event.
        String oldValue = databaseCustomPropertiesDao.getPropertyValue(id);

        DatabaseCustomPropertyValue propertyValue = databaseCustomPropertiesDao.updateValue(id, value);

        auditChange(
                AuditActivityType.CUSTOM_PROPERTY_VALUE_EDITED,
                propertyValue.getValue(),
                oldValue,
                null,
                id
        );

        return propertyValue;
    }

    @Override
    public void deleteValue(long id) {
        databaseCustomPropertiesDao.deleteValue(id);

        // Only the activity type and the value id are recorded; new value, previous value and
        // description are all null.
        auditChange(
                AuditActivityType.CUSTOM_PROPERTY_VALUE_DELETED,
                null,
                null,
                null,
                id
        );
    }

    @Override
    public void deleteValues(Set<Long> ids) {
        databaseCustomPropertiesDao.deleteValues(ids);

        // One event per requested id, sent as one batch after the delegate has deleted them.
        List<AuditEvent> auditEvents = ids.stream()
                .map(id -> AuditEvent.userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_DELETED)
                    .setEntityId(id)
                    .setDescription("Value and all its assignments have been deleted.")
                    .build()
                ).collect(Collectors.toList());

        auditService.auditEvents(auditEvents);
    }

    @Override
    public DatabaseCustomPropertyValue getPropertyValueAssignment(long id) {
        // Read methods from here on are forwarded unchanged and write no audit events.
        return databaseCustomPropertiesDao.getPropertyValueAssignment(id);
    }

    @Override
    public String getPropertyValue(long id) {
        return databaseCustomPropertiesDao.getPropertyValue(id);
    }

    @Override
    public DatabaseCustomProperty getPropertyValues(long propertyId) {
        return databaseCustomPropertiesDao.getPropertyValues(propertyId);
    }

    @Override
    public DatabaseCustomProperty getPropertyValues(long propertyId, int databaseId) {
        return databaseCustomPropertiesDao.getPropertyValues(propertyId, databaseId);
    }

    @Override
    public DatabaseCustomProperty getPropertyAssignment(long propertyId) {
        return databaseCustomPropertiesDao.getPropertyAssignment(propertyId);
    }

    @Override
    public List<DatabaseCustomProperty> getProperties() {
        return databaseCustomPropertiesDao.getProperties();
    }

    @Override
    public List<String> getPropertyNames() {
        return databaseCustomPropertiesDao.getPropertyNames();
    }

    @Override
    public List<DatabaseCustomProperty> getPropertiesValues() {
        return databaseCustomPropertiesDao.getPropertiesValues();
    }

    @Override
    @NotNull
    public AggregatedCustomProperties getAggregatedProperties(@NotNull Set<String> propertyNames, @NotNull List<Integer> databaseIds) {
        return databaseCustomPropertiesDao.getAggregatedProperties(propertyNames, databaseIds);
    }

    @Override
    public List<DatabaseCustomProperty> getPropertiesValues(int databaseId) {
        return databaseCustomPropertiesDao.getPropertiesValues(databaseId);
    }

    @Override
    public List<DatabaseCustomProperty> getPropertiesAssignment() {
        return databaseCustomPropertiesDao.getPropertiesAssignment();
    }

    @Override
    public void assignValue(int databaseId, long propertyId, long valueId) {
        databaseCustomPropertiesDao.assignValue(databaseId, propertyId, valueId);

        // The database id is stored as text in the new value field while the entity id is the
        // value id, so the event reads as the value gaining a database.
        auditChange(
                AuditActivityType.CUSTOM_PROPERTY_VALUE_ASSIGNED,
                String.valueOf(databaseId),
                null,
                PROPERTY_ID_PARENT + propertyId,
                valueId
        );
    }

    @Override
    public void unassignValues(int databaseId, long propertyId) {
        // Read before unassigning, since afterwards the assignment may be gone; it decides whether
        // any event is written.
        DatabaseCustomProperty assignment = databaseCustomPropertiesDao.getPropertyAssignment(propertyId);

        databaseCustomPropertiesDao.unassignValues(databaseId, propertyId);

        // Audits only when the property's assignment read earlier listed at least one value; here
        // the entity id is the database id and the property id is the previous value, unlike the
        // single-value unassign.
        if (!assignment.getValues().isEmpty()) {
            auditChange(
                    AuditActivityType.CUSTOM_PROPERTY_VALUE_UNASSIGNED,
                    null,
                    String.valueOf(propertyId),
                    "All values of property id=" + propertyId + " were unassigned from databaseId=" + databaseId,
                    databaseId
            );
        }
    }

    @Override
    public void unassignValue(int databaseId, long propertyId, long valueId) {
        databaseCustomPropertiesDao.unassignValue(databaseId, propertyId, valueId);

        // Mirrors assignValue: the database id goes into the previous value field to show the
        // value losing that database.
        auditChange(
                AuditActivityType.CUSTOM_PROPERTY_VALUE_UNASSIGNED,
                null,
                String.valueOf(databaseId),
                PROPERTY_ID_PARENT + propertyId,
                valueId
        );
    }

    @Override
    public void multipleUnassignment(AssignmentData assignmentData) {
        databaseCustomPropertiesDao.multipleUnassignment(assignmentData);

        List<AuditEvent> auditEvents = new ArrayList<>();

        // One UNASSIGNED event per key and database pair, e.g. a key with property 3, value 12 and
        // databases {1, 2} gives two events for entity 12 with previous values "1" and "2".
        assignmentData.getAssignmentMap().forEach((key, entityIds) ->
            entityIds.forEach(entityId ->
                auditEvents.add(AuditEvent
                        .userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_UNASSIGNED)
                        .setPreviousValue(String.valueOf(entityId))
                        .setDescription(PROPERTY_ID_PARENT + key.getPropertyId())
                        .setEntityId(key.getValueId())
                        .build()
                )
            )
        );

        auditService.auditEvents(auditEvents);
    }

    @Override
    public void multipleAssignment(AssignmentData assignmentData) {
        databaseCustomPropertiesDao.multipleAssignment(assignmentData);

        List<AuditEvent> auditEvents = new ArrayList<>();

        // Same fan-out as multipleUnassignment, but the database id is written as the new value,
        // so a key with two databases yields two ASSIGNED events.
        assignmentData.getAssignmentMap().forEach((key, entityIds) ->
                entityIds.forEach(databaseId ->
                        auditEvents.add(AuditEvent
                                .userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_ASSIGNED)
                                .setNewValue(String.valueOf(databaseId))
                                .setDescription(PROPERTY_ID_PARENT + key.getPropertyId())
                                .setEntityId(key.getValueId())
                                .build()
                        )
                )
        );

        auditService.auditEvents(auditEvents);
    }

    @Override
    public AssignmentData createValuesFromAssignmentData(List<CreateValueData> createValuesData) {
        // The delegate creates the values and returns which values go to which databases; the full
        // property list is loaded afterwards so the newly created values, and their texts, are
        // included.
        AssignmentData assignmentData = databaseCustomPropertiesDao.createValuesFromAssignmentData(createValuesData);
        List<DatabaseCustomProperty> propertiesList = databaseCustomPropertiesDao.getPropertiesValues();

        List<AuditEvent> auditEvents = new ArrayList<>();

        assignmentData.getAssignmentMap().forEach((key, entityIds) -> {
            // Finds the key's property by id in the reloaded list; if the property or value is
            // absent, the CREATED event is skipped but assignment events are still written.
            Optional<DatabaseCustomProperty> current = propertiesList.stream()
                    .filter(property -> key.getPropertyId() == property.getId())
                    .findFirst();

            current
                    .flatMap(property -> property.getValues().stream()
                    .filter(customPropertyValue -> key.getValueId() == customPropertyValue.getId()).findFirst())
                    .ifPresent(value -> auditEvents.add(AuditEvent
                            .userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_CREATED)
                            .setNewValue(value.getValue())
                            .setDescription(PROPERTY_ID_PARENT + key.getPropertyId())
                            .setEntityId(key.getValueId())
                            .build()
                    ));

            // One ASSIGNED event per database id under the key, written after that key's CREATED
            // event so each value's creation precedes its assignments in the batch.
            entityIds.forEach(entityId -> {
                auditEvents.add(AuditEvent
                        .userEventBuilder(AuditActivityType.CUSTOM_PROPERTY_VALUE_ASSIGNED)
                        .setNewValue(String.valueOf(entityId))
                        .setDescription(PROPERTY_ID_PARENT + key.getPropertyId())
                        .setEntityId(key.getValueId())
                        .build()
                );
            });
        });

        // A single batch holds the events for every key; it is sent once all keys are processed.
        auditService.auditEvents(auditEvents);

        return assignmentData;
    }

    /**
     * Builds one event from the arguments as given, nulls included, and sends it on its own rather
     * than in a batch.
     */
    private void auditChange(
            AuditActivityType activityType, String newValue, String previousValue, String description, long entityId) {

        AuditEvent event = AuditEvent.userEventBuilder(activityType)
                .setDescription(description)
                .setPreviousValue(previousValue)
                .setNewValue(newValue)
                .setEntityId(entityId)
                .build();

        this.auditService.auditEvent(event);
    }

    @Override
    public boolean checkPropertyExist(String name) {
        // Lookup by name is forwarded without auditing.
        return databaseCustomPropertiesDao.checkPropertyExist(name);
    }

    @Override
    public int getCustomPropertyId(String name) {
        // Forwarded as is; this decorator adds nothing to the delegate's result.
        return databaseCustomPropertiesDao.getCustomPropertyId(name);
    }
}
