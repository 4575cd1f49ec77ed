/*
 * Shared groundwork for data providers: injected services, static helpers that map query
 * properties to tuples and enum columns, and guarded access to the repository and its monitored
 * databases. getRepository fails fast with IllegalStateException when the management service was
 * never injected or the repository cannot be reached. getMonitoredDatabase instead degrades to
 * null plus a warning for unknown or forbidden database ids. Entity columns, type translation and
 * initialization are left as null-returning or empty defaults for subclasses to override.
 */
package com.telletix.dpa.swis.dataprovider;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.data.addons.DataProvider;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.query.FieldMetadataFactory;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.util.TypeInformation;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DPA Data Provider base class.
 * It serves as base class for the DPA data providers,
 * e.g. DpaDataProvider.
 */
public abstract class BaseDataProvider extends DataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDataProvider.class);

    private RepositoryManagementService repositoryManagementService;
    private QueryExpressionFactory queryExpressionFactory;
    private IgniteParameterService igniteParameterService;

    /**
     * The resulting Tuple has one field per property, in iteration order.
     */
    public static Tuple createTupleForProperties(Iterable<IProperty> properties) {
        // The field list comes from FieldMetadataFactory and is used by the new Tuple without
        // further changes.
        List fields = FieldMetadataFactory.createFromProperties(properties);
        Tuple result = new Tuple(fields);
        return result;
    }

    /**
     * Fills the caller's targetProperties array in place, position by position, with the enum that
     * mapping assigns to each source property name, and returns that same array. The array length
     * must equal the number of source properties. With three properties and an array of four,
     * three slots are filled and then the length check throws; with an array of two, the third
     * assignment throws ArrayIndexOutOfBoundsException. A name missing from mapping aborts with
     * IllegalStateException, leaving the earlier slots already written.
     */
    public static <T extends Enum<T>> T[] translateProperties(Iterable<IProperty> srcProperties, Map<String, T> mapping, T[] targetProperties) {
        if (srcProperties == null) {
            throw new IllegalArgumentException("srcProperties cannot be null");
        }
        if (mapping == null) {
            throw new IllegalArgumentException("mapping cannot be null");
        }
        if (targetProperties == null) {
            throw new IllegalArgumentException("targetProperties cannot be null");
        }
        int index = 0;
        for (IProperty prop : srcProperties) {
            // Only the property name is used for the translation
            String propName = prop.getName();
            T translatedName = mapping.get(propName);
            if (translatedName == null) {
                throw new IllegalStateException("Internal error: invalid property '" + propName + "'");
            }
            targetProperties[index++] = translatedName;
        }

        // index now equals the number of source properties, so a mismatch means the array has
        // unused trailing slots.
        if (index != targetProperties.length) {
            throw new IllegalStateException("targetProperties is too long");
        }
        return targetProperties;
    }

    protected Repository getRepository() {
        if (this.repositoryManagementService == null) {
            throw new IllegalStateException("RepositoryManagementService dependency has not been set");
        }
        try {
            // Checked repository exceptions are turned into an unchecked IllegalStateException
            // that keeps the cause, so callers need no try block.
            return repositoryManagementService.getRepository();
        } catch (RepositoryNotAccessibleException e) {
            throw new IllegalStateException("Internal error: Repository is not accessible.", e);
        } catch (RepositoryAccessException e) {
            throw new IllegalStateException("Internal error: Could not access repository: " + e.getMessage(), e);
        }
    }

    protected MonitoredDatabase getMonitoredDatabase(Repository repository, Integer databaseId) {
        if (repository == null) {
            throw new IllegalArgumentException("repository cannot be null");
        }
        if (databaseId == null) {
            throw new IllegalArgumentException("databaseId cannot be null");
        }
        MonitoredDatabase monitoredDatabase = null;
        try {
            // A database that is not found or not authorized leaves monitoredDatabase null, so
            // callers must check the result before use.
            monitoredDatabase = repository.getDatabaseById(databaseId);
        } catch (DatabaseNotFoundException e) {
            LOGGER.warn("Unknown DatabaseId '{}'", databaseId, e);
        } catch (UnauthorizedDatabaseAccessException e) {
            // Unauthorized access only logs a warning; null is returned
            LOGGER.warn("Unauthorized access", e);
        }
        return monitoredDatabase;
    }

    @Override
    public Iterable<IProperty> getEntityColumns(String entityName) {
        // Default for providers without column metadata; DpaDataProvider overrides this to look up
        // the columns per entity.
        return null;
    }

    @Override
    protected void initializeInternal(ISchemaElementLookup<? extends ISettingElement> schema) {
    }

    @Override
    public TypeInformation translateType(String typeName) {
        return null;
    }

    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    protected RepositoryManagementService getRepositoryManagementService() {
        return this.repositoryManagementService;
    }

    public void setQueryExpressionFactory(QueryExpressionFactory queryExpressionFactory) {
        this.queryExpressionFactory = queryExpressionFactory;
    }

    protected QueryExpressionFactory getQueryExpressionFactory() {
        return queryExpressionFactory;
    }

    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
    }

    protected IgniteParameterService getIgniteParameterService() {
        return igniteParameterService;
    }

    /**
     * Returns the current time in the system default zone; a subclass can override this to supply
     * a fixed instant.
     */
    protected ZonedDateTime getNow() {
        return ZonedDateTime.now();
    }

}
