/*
 * Manages custom properties for monitored databases: the properties themselves (name and
 * description), their allowed values, and which values are assigned to which database, with all
 * storage handed to the DAO. Reads are cached in one named cache under keys built from the method
 * name and its arguments. Writes that change definitions clear the whole cache, while single
 * assignment changes evict only the keys they affect. Text input passes through validate before it
 * reaches the DAO, and calls scoped to a database first confirm that the database id resolves in
 * the repository. assignMultiple applies a batch of assignment changes as set differences inside
 * one programmatic transaction.
 */
package com.zaltadex.iwc.database.properties;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.database.properties.domain.AssignmentData;
import com.zaltadex.iwc.database.properties.domain.CreateValueData;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.zaltadex.iwc.database.properties.domain.UpdateDatabaseCustomProperty;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.DataValidationUtils;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.database.serverinfo.MonitoredDatabaseProvider;
import com.telletix.dpa.rest.HttpStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@CacheConfig(cacheNames = "customDatabasePropertiesCache")
public class DatabaseCustomPropertiesServiceImpl extends AbstractRepositoryService implements DatabaseCustomPropertiesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseCustomPropertiesServiceImpl.class);
    /**
     * Inclusive limit shared by values and descriptions: a 150-character string passes, while 151
     * characters fails with VALUE_TOO_LONG.
     */
    private static final int MAX_PROPERTY_VALUES_LENGTH = 150;
    /**
     * Inclusive limit for property names, checked before the name-only quote rule in validateName.
     */
    private static final int MAX_PROPERTY_NAME_LENGTH = 50;

    private final DatabaseCustomPropertiesDao databaseCustomPropertiesDao;
    /**
     * Used only by assignMultiple, which opens, commits and rolls back its transaction by hand
     * rather than through annotations.
     */
    private final PlatformTransactionManager repositoryTransactionManager;

    public DatabaseCustomPropertiesServiceImpl(DatabaseCustomPropertiesDao databaseCustomPropertiesDao,
                                               PlatformTransactionManager repositoryTransactionManager) {
        this.databaseCustomPropertiesDao = databaseCustomPropertiesDao;
        this.repositoryTransactionManager = repositoryTransactionManager;
    }

    /**
     * Key is a constant string, so there is one shared entry for the full property list; any
     * method marked allEntries clears it.
     */
    @Cacheable(key = "'getProperties'")
    @Override
    public List<DatabaseCustomProperty> getProperties() {
        LOGGER.trace("getProperties()");
        return databaseCustomPropertiesDao.getProperties();
    }

    /**
     * This no-argument entry is also read by getFilteredValuesToCreate to learn which value texts
     * already exist.
     */
    @Cacheable(key = "'getPropertiesValues'")
    @Override
    public List<DatabaseCustomProperty> getPropertiesValues() {
        LOGGER.trace("getPropertiesValues()");
        return databaseCustomPropertiesDao.getPropertiesValues();
    }

    /**
     * getPropertiesValuesAsRepoOwner caches under its own key, so entries of the two methods are
     * kept apart. On a cache hit the database existence check does not run.
     */
    @Cacheable(key = "{'getPropertiesValues', #p0}")
    @Override
    public List<DatabaseCustomProperty> getPropertiesValues(int databaseId) {
        // The database check below runs only on a cache miss, so a cached entry keeps being
        // returned until it is evicted.
        LOGGER.trace("getPropertiesValues(databaseId = [{}])", databaseId);
        checkDbIdExistAsCurrentUser(databaseId);
        return databaseCustomPropertiesDao.getPropertiesValues(databaseId);
    }

    /**
     * Uses its own key, separate from getPropertiesValues(int). The check here uses the repository
     * owner's view instead of the current user's, but it only runs on a cache miss.
     */
    @Cacheable(key = "{'getPropertiesValuesAsRepoOwner', #p0}")
    @Override
    public List<DatabaseCustomProperty> getPropertiesValuesAsRepoOwner(int databaseId) {
        LOGGER.trace("getPropertiesValues(databaseId = [{}])", databaseId);
        checkDbIdExistsAsRepoOwner(databaseId);
        return databaseCustomPropertiesDao.getPropertiesValues(databaseId);
    }

    @Cacheable(key = "'getPropertiesAssignment'")
    @Override
    public List<DatabaseCustomProperty> getPropertiesAssignment() {
        LOGGER.trace("getPropertiesAssignment()");
        return databaseCustomPropertiesDao.getPropertiesAssignment();
    }

    /**
     * The key holds only the property id; the two-argument overload adds the database id, so the
     * two overloads never share an entry.
     */
    @Cacheable(key = "{'getPropertyValues', #p0}")
    @Override
    public DatabaseCustomProperty getPropertyValues(long propertyId) {
        LOGGER.trace("getPropertyValues(propertyId = [{}])", propertyId);
        return databaseCustomPropertiesDao.getPropertyValues(propertyId);
    }

    /**
     * Argument order here (propertyId, databaseId) is the order that assignValue and unassignValue
     * mirror with #p1, #p0 when they evict.
     */
    @Cacheable(key = "{'getPropertyValues', #p0, #p1}")
    @Override
    public DatabaseCustomProperty getPropertyValues(long propertyId, int databaseId) {
        LOGGER.trace("getPropertyValues(propertyId = [{}], databaseId = [{}])", propertyId, databaseId);
        checkDbIdExistAsCurrentUser(databaseId);
        return databaseCustomPropertiesDao.getPropertyValues(propertyId, databaseId);
    }

    @Cacheable(key = "{'getPropertyAssignment', #p0}")
    @Override
    public DatabaseCustomProperty getPropertyAssignment(long propertyId) {
        LOGGER.trace("getPropertyAssignment(propertyId = [{}])", propertyId);
        return databaseCustomPropertiesDao.getPropertyAssignment(propertyId);
    }

    @Cacheable(key = "{'getValueAssignment', #p0}")
    @Override
    public DatabaseCustomPropertyValue getValueAssignment(long propertyValueId) {
        LOGGER.trace("getValueAssignment(propertyValueId = [{}])", propertyValueId);
        return databaseCustomPropertiesDao.getPropertyValueAssignment(propertyValueId);
    }

    @CacheEvict(allEntries = true)
    @Override
    public DatabaseCustomProperty createProperty(String name, String description) {
        // A blank description is stored as null, so whitespace-only text never reaches the DAO; a
        // non-blank one must pass the 150-character rule.
        LOGGER.trace("createProperty(name = [{}], description = [{}])", name, description);
        validateName(name);
        if (!StringUtils.isBlank(description)) {
            validateDescription(description);
            return databaseCustomPropertiesDao.createProperty(name, description);
        }
        return databaseCustomPropertiesDao.createProperty(name, null);
    }

    @CacheEvict(allEntries = true)
    @Override
    public DatabaseCustomProperty createPropertyWithValues(String name, String description, List<String> values) {
        LOGGER.trace("createPropertyWithValues(name = [{}], description = [{}]) with (values = [{}])", name, description, values);
        // Unlike createProperty, a blank description is passed to the DAO unchanged rather than
        // replaced by null.
        validateName(name);
        if (!StringUtils.isBlank(description)) {
            validateDescription(description);
        }
        // A null or empty list skips validation and is handed to the DAO as is; otherwise each
        // value must pass, and the first bad one aborts the create.
        if (values != null && !values.isEmpty()) {
            values.forEach(this::validateValue);
        }
        return databaseCustomPropertiesDao.createPropertyWithValues(name, description, values);
    }

    @CacheEvict(allEntries = true)
    @Override
    public DatabaseCustomProperty updateProperty(long propertyId, String name, String description) {
        // A null name skips validation and is passed through to the DAO; an empty name is not
        // null, so it is validated and rejected as blank.
        LOGGER.trace("updateProperty(propertyId = [{}], name = [{}], description = [{}])", propertyId, name, description);
        if (name != null) validateName(name);
        if (!StringUtils.isBlank(description)) {
            validateDescription(description);
        }
        return databaseCustomPropertiesDao.updateProperty(propertyId, name, description);
    }

    @CacheEvict(allEntries = true)
    @Override
    public DatabaseCustomProperty updatePropertyWithValues(UpdateDatabaseCustomProperty property) {
        LOGGER.trace("updatePropertyWithValues([{}])", property);
        // valuesToAdd and valuesToUpdate are iterated directly, so both must be non-null;
        // valuesToRemove is only forwarded and never checked here.
        long id = property.getId();
        String name = property.getName();
        String description = property.getDescription();
        List<String> valuesToAdd = property.getValuesToAdd();
        Map<Long, String> valuesToUpdate = property.getValuesToUpdate();
        Set<Long> valuesToRemove = property.getValuesToRemove();
        if (name != null) validateName(name);
        if (!StringUtils.isBlank(description)) {
            validateDescription(description);
        }
        valuesToAdd.forEach(this::validateValue);
        // Only the new texts of updated values are checked; the map keys are value ids and go to
        // the DAO untouched.
        valuesToUpdate.values().forEach(this::validateValue);
        return databaseCustomPropertiesDao.updatePropertyWithValues(id, name, description, valuesToAdd, valuesToUpdate, valuesToRemove);
    }

    @CacheEvict(allEntries = true)
    @Override
    public void deleteProperty(long propertyId) {
        LOGGER.trace("deleteProperty(propertyId = [{}])", propertyId);
        databaseCustomPropertiesDao.deleteProperty(propertyId);
    }

    @CacheEvict(allEntries = true)
    @Override
    public void deleteProperties(Set<Long> propertyIds) {
        // A null or empty set returns early, but the allEntries eviction still happens because it
        // runs after any normal return.
        LOGGER.trace("deleteProperty(propertyId = [{}])", propertyIds);
        if (propertyIds == null || propertyIds.isEmpty()) return;
        databaseCustomPropertiesDao.deleteProperties(propertyIds);
    }

    @CacheEvict(allEntries = true)
    @Override
    public DatabaseCustomPropertyValue createValue(long propertyId, String value) {
        LOGGER.trace("createValue(propertyId = [{}], value = [{}])", propertyId, value);
        validateValue(value);
        return databaseCustomPropertiesDao.createValue(propertyId, value);
    }

    @CacheEvict(allEntries = true)
    @Override
    public List<DatabaseCustomPropertyValue> createValues(long propertyId, List<String> values) {
        // The list must be non-null, and every value is validated before the DAO is called, so one
        // bad value means none are created.
        values.forEach(value -> {
            LOGGER.trace("createValue(propertyId = [{}], value = [{}])", propertyId, value);
            validateValue(value);
        });
        // An empty map is passed as the third DAO argument.
        return databaseCustomPropertiesDao.createValues(propertyId, values, Map.of());
    }

    @CacheEvict(allEntries = true)
    @Override
    public DatabaseCustomPropertyValue updateValue(long propertyValueId, String value) {
        LOGGER.trace("updateValue(propertyValueId = [{}], value = [{}])", propertyValueId, value);
        validateValue(value);
        return databaseCustomPropertiesDao.updateValue(propertyValueId, value);
    }

    @CacheEvict(allEntries = true)
    @Override
    public void deleteValue(long propertyValueId) {
        LOGGER.trace("deleteValue(propertyValueId = [{}])", propertyValueId);
        databaseCustomPropertiesDao.deleteValue(propertyValueId);
    }

    @CacheEvict(allEntries = true)
    @Override
    public void deleteValues(Set<Long> propertyValueIds) {
        LOGGER.trace("deleteValues(propertyValueIds = [{}])", propertyValueIds);
        // As with deleteProperties, an empty or null set skips the DAO call, yet the cache is
        // still cleared.
        if (propertyValueIds == null || propertyValueIds.isEmpty()) return;
        databaseCustomPropertiesDao.deleteValues(propertyValueIds);
    }

    @CacheEvict(allEntries = true)
    @Override
    public void assignMultiple(AssignmentData expectedAssignments, List<CreateValueData> valuesToCreate) {
        LOGGER.trace("assignMultiple(expectedAssignments = [{}], valuesToCreate = [{}])", expectedAssignments, valuesToCreate);
        // Returns only when both inputs are empty; if valuesToCreate is non-empty,
        // expectedAssignments is still dereferenced further down.
        if ((expectedAssignments == null || expectedAssignments.isEmpty()) && (valuesToCreate == null || valuesToCreate.isEmpty())) {
            LOGGER.trace("Empty input, no assignments changed");
            return;
        }
        // PROPAGATION_REQUIRED joins a transaction already open on this manager or starts a new
        // one, so creation, unassignment and assignment all commit or fail together.
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus status = null;
        try {
            status = repositoryTransactionManager.getTransaction(definition);
            List<CreateValueData> filteredValuesToCreate = getFilteredValuesToCreate(valuesToCreate);
            // Only properties named in the expected data are loaded, so assignments of other
            // properties never enter the difference and are left alone.
            AssignmentData currentAssignmentData = getCurrentAssignmentData(expectedAssignments.getDistinctPropertyIds());

            //set calculation
            AssignmentData difference = currentAssignmentData.getDifference(expectedAssignments); // assignments to delete
            // Example: if current holds {A,B} and expected holds {B,C} for the same property, the
            // delete set is {A} and the add set is {C}; B is untouched.
            AssignmentData difference1 = expectedAssignments.getDifference(currentAssignmentData); // assignments to add

            // New values are validated only after existing ones are filtered out. Their generated
            // ids are then merged into the add set before any DAO write, so fresh values get
            // assigned in the same batch.
            if (!filteredValuesToCreate.isEmpty()) {
                filteredValuesToCreate.forEach((valueData) -> validateValue(valueData.getValue()));
                // batch insert and retrieve IDs for values
                difference1.addAssignmentsForNewlyCreatedValues(databaseCustomPropertiesDao.createValuesFromAssignmentData(filteredValuesToCreate));
            }

            //database assignments in batch unassign and batch assign DB operations
            if (difference != null && !difference.isEmpty()) databaseCustomPropertiesDao.multipleUnassignment(difference);
            // Unassignment runs before assignment, and commit is reached only after both succeed.
            if (difference1 != null && !difference1.isEmpty())
                databaseCustomPropertiesDao.multipleAssignment(difference1);
            repositoryTransactionManager.commit(status);
        } catch (Exception e) {
            // Rollback is attempted only when a transaction was actually obtained and not yet
            // committed, so a failure inside commit itself does not trigger a second completion.
            if (status != null && !status.isCompleted()) repositoryTransactionManager.rollback(status);
            // A DpaException, such as a validation error, is rethrown unchanged with its own code
            // and status; any other failure becomes a generic 500 assignment-save error.
            if (!(e instanceof DpaException)) {
                throw new DpaException(ExceptionCode.CUSTOM_DB_PROPERTY_ASSIGNMENT_SAVE, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
            }
            throw e;
        }
    }

    @Override
    public boolean checkPropertyExist(String name) {
        // Not cached: each call goes straight to the DAO, so it reflects writes immediately.
        return databaseCustomPropertiesDao.checkPropertyExist(name);
    }

    @Override
    public int getCustomPropertyId(String name) {
        return databaseCustomPropertiesDao.getCustomPropertyId(name);
    }

    /**
     * From all DB assignments acquire only those assignments which are needed for given expectations (reduce the amount of results)
     * for a given set of custom properties (which were retrieved from given assignments).
     *
     * @param propertyIds IDs of properties for selecting from all assignments
     * @return assignments for given params
     */
    private AssignmentData getCurrentAssignmentData(Set<Long> propertyIds) {
        // Reads the full assignment list through the cached getter, then keeps only properties
        // whose id is in the requested set; an empty set yields empty AssignmentData.
        List<DatabaseCustomProperty> filteredProperties = getPropertiesAssignment().stream()
                .filter((property) -> propertyIds.contains(property.getId()))
                .collect(Collectors.toList());
        return new AssignmentData(filteredProperties);
    }

    /**
     * Filter all {@link CreateValueData} to only those that do not exist already.
     *
     * @param valuesToCreate values to be filtered
     * @return given values except those that already exist
     */
    private List<CreateValueData> getFilteredValuesToCreate(List<CreateValueData> valuesToCreate) {
        // A null list means nothing to create. An empty list still builds the lookup map below
        // before returning an empty result.
        if (valuesToCreate == null) return List.of();
        //build map
        Map<Long, Map<String, Boolean>> existingValuesMap = getPropertiesValues().stream()
                .collect(Collectors.toMap(
                        DatabaseCustomProperty::getId,
                        property -> property.getValues().stream().collect(Collectors.toMap(
                                DatabaseCustomPropertyValue::getValue,
                                value -> Boolean.TRUE
                        ))
                ));

        //remove those values which already exist
        Predicate<CreateValueData> isPresentInDatabase = (data) ->
                existingValuesMap.containsKey(data.getPropertyId())
                        && existingValuesMap.get(data.getPropertyId()).containsKey(data.getValue());

        // Only the database state is compared, so two identical new entries in the input both
        // survive the filter.
        return valuesToCreate.stream().filter(Predicate.not(isPresentInDatabase)).collect(Collectors.toList());
    }

    @Override
    @Caching(evict = {
            @CacheEvict(key = "'getPropertiesAssignment'"),
            @CacheEvict(key = "{'getPropertyAssignment', #p1}"),
            @CacheEvict(key = "{'getValueAssignment', #p2}"),
            @CacheEvict(key = "{'getPropertyValues', #p1, #p0}"),
            @CacheEvict(key = "{'getPropertiesValues', #p0}"),
            @CacheEvict(key = "{'getPropertiesValuesAsRepoOwner', #p0}")
    })
    public void assignValue(int databaseId, long propertyId, long propertyValueId) {
        LOGGER.trace("assignValue(databaseId = [{}], propertyId = [{}], propertyValueId = [{}])", databaseId, propertyId, propertyValueId);
        // The database must resolve for the current user, or a 404 or 503 DpaException is thrown
        // before the DAO is touched.
        checkDbIdExistAsCurrentUser(databaseId);
        databaseCustomPropertiesDao.assignValue(databaseId, propertyId, propertyValueId);
    }

    @Override
    @Caching(evict = {
            @CacheEvict(key = "'getPropertiesAssignment'"),
            @CacheEvict(key = "{'getPropertyAssignment', #p1}"),
            @CacheEvict(key = "{'getValueAssignment', #p2}"),
            @CacheEvict(key = "{'getPropertyValues', #p1, #p0}"),
            @CacheEvict(key = "{'getPropertiesValues', #p0}"),
            @CacheEvict(key = "{'getPropertiesValuesAsRepoOwner', #p0}")
    })
    public void unassignValue(int databaseId, long propertyId, long propertyValueId) {
        LOGGER.trace("unassignValue(databaseId = [{}], propertyId = [{}], propertyValueId = [{}])", databaseId, propertyId, propertyValueId);
        // Evicts the same keys as assignValue, and the database check again precedes the DAO
        // write.
        checkDbIdExistAsCurrentUser(databaseId);
        databaseCustomPropertiesDao.unassignValue(databaseId, propertyId, propertyValueId);
    }

    /**
     * Unlike the single-value variants, this clears the whole cache, since it may remove several
     * value assignments at once.
     */
    @CacheEvict(allEntries = true)
    @Override
    public void unassignValues(int databaseId, long propertyId) {
        LOGGER.trace("unassignValues(databaseId = [{}], propertyId = [{}])", databaseId, propertyId);

        checkDbIdExistAsCurrentUser(databaseId);
        databaseCustomPropertiesDao.unassignValues(databaseId, propertyId);
    }

    private void validateName(String name) {
        // The blank, HTML and 50-character checks run first, so the quote rule only applies to
        // names that already passed them.
        validate(name, MAX_PROPERTY_NAME_LENGTH);

        // A single apostrophe anywhere, as in "Tom's", rejects the name; values and descriptions
        // are not subject to this rule.
        if (name.contains("'")) {
            throw new DpaException(ExceptionCode.CUSTOM_DB_PROPERTY_NAME_INVALID_CHARS, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
    }

    private void validateValue(String value) {
        validate(value, MAX_PROPERTY_VALUES_LENGTH);
    }

    private void validateDescription(String description) {
        validate(description, MAX_PROPERTY_VALUES_LENGTH);
    }

    /**
     * Checks run in a fixed order (blank, then HTML, then length), so an over-long string
     * containing markup reports CUSTOM_DB_PROPERTY_SANITIZED rather than VALUE_TOO_LONG.
     */
    private void validate(String value, int maxLength) {
        if (StringUtils.isBlank(value)) {
            throw new DpaException(ExceptionCode.CUSTOM_DB_PROPERTY_EMPTY, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
        if (DataValidationUtils.isHtmlPresent(value)) {
            String message = "The provided input: " + value + " contains invalid characters.";
            throw new DpaException(ExceptionCode.CUSTOM_DB_PROPERTY_SANITIZED, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, message);
        }
        // The length counts UTF-16 chars via String.length, so a character outside the Basic
        // Multilingual Plane uses two of the allowed characters.
        if (value.length() > maxLength) {
            String message = "The provided input: " + value + " is too long. The maximum allowed length is: " + maxLength + " characters.";
            throw new DpaException(ExceptionCode.VALUE_TOO_LONG, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, message);
        }
    }

    private void checkDbIdExistAsCurrentUser(int databaseId) {
        checkDbIdExists(databaseId, false);
    }

    private void checkDbIdExistsAsRepoOwner(int databaseId) {
        checkDbIdExists(databaseId, true);
    }

    /**
     * The flag picks which repository view does the lookup; the lookup result is discarded, and
     * only its exceptions matter.
     */
    private void checkDbIdExists(int databaseId, boolean forRepoOwner) {
        try {
            Repository repo;
            if (forRepoOwner) {
                repo = getRepositoryManager().getRepositoryForRepoOwner();
            } else {
                repo = getRepositoryManager().getRepository();
            }
            repo.getDatabaseById(databaseId);
        } catch (DatabaseNotFoundException e) {
            // A missing database becomes a 404 with INVALID_ARGUMENT and a message naming the id.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                "Database with ID: " + databaseId + " does not exist.");

        } catch (RepositoryAccessException | RepositoryNotAccessibleException e) {
            // Either repository failure is reported as a 503 without the original cause attached.
            throw new DpaException(ExceptionCode.REPOSITORY_NOT_ACCESSIBLE, MessageSeverity.ERROR,
                HttpStatus.SERVICE_UNAVAILABLE, "Repository not accessible.");
        }
    }

    @NotNull
    @Override
    public AggregatedCustomProperties getAggregatedProperties(@NotNull Set<String> propertyNames,
                                                              MonitoredDatabaseProvider provider) {
        LOGGER.trace("getAggregatedProperties(propertyNames = [{}])", propertyNames);
        // An empty name set returns three empty maps without touching the provider or the DAO, so
        // the provider is only used when names are given.
        if (propertyNames.isEmpty()) {
            return new AggregatedCustomProperties(Map.of(), Map.of(), Map.of());
        }
        // Aggregation is limited to the database ids the provider reports as visible to the
        // current user; this result is not cached.
        return databaseCustomPropertiesDao.getAggregatedProperties(propertyNames,
            provider.getMonitoredDatabaseIdsVisibleForUser());
    }

    @Cacheable(key = "'getPropertyNames'")
    @NotNull
    @Override
    public Set<String> getPropertyNames() {
        LOGGER.trace("getPropertyNames()");
        // The DAO result is copied into a HashSet, and that copy is what gets cached; it is
        // cleared by any method that clears all entries.
        return new HashSet<>(databaseCustomPropertiesDao.getPropertyNames());
    }
}
