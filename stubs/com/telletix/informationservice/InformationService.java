/*
 * Stand-in for the maker's information service class of the same name (no registry serves it):
 * answers queries on the entities of the configured data provider, for users whose claims grant
 * full access, and invokes the verbs of the configured verb providers (an entity name and the
 * object whose public method of the verb's name takes the arguments; the verb checks its caller).
 * Queries and verbs are accepted once doInitialize has run.
 */
package com.telletix.informationservice;

import com.telletix.data.addons.DataProviderInfo;
import com.telletix.data.addons.IClaimsProvider;
import com.telletix.data.addons.accesscontrol.AccessControlClaims;
import com.telletix.data.addons.accesscontrol.ClaimSet;
import com.telletix.data.entity.schemamodel.Entity;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.Property;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.swql.PropertyReference;
import com.telletix.data.swql.StorageEntityReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InformationService.class);

    private IDataProvider dataProvider;
    private DataProviderInfo providerInfo;
    private IClaimsProvider claimsProvider;
    private QueryExpressionFactory queryExpressionFactory = new QueryExpressionFactory();
    private Map<String, Object> verbProviders = new HashMap<>();
    private volatile boolean initialized;

    public void setDataProvider(IDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setProviderInfo(DataProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    public void setClaimsProvider(IClaimsProvider claimsProvider) {
        this.claimsProvider = claimsProvider;
    }

    public void setQueryExpressionFactory(QueryExpressionFactory queryExpressionFactory) {
        this.queryExpressionFactory = queryExpressionFactory;
    }

    public void setVerbProviders(Map<String, Object> verbProviders) {
        this.verbProviders = new HashMap<>(verbProviders);
    }

    /**
     * Starts the service: determines the system identifier and opens it for queries.
     */
    public synchronized void doInitialize() {
        if (dataProvider == null) {
            throw new IllegalStateException("No data provider has been set");
        }
        if (providerInfo != null) {
            providerInfo.initialize();
            LOGGER.info("Information service system identifier: {}", providerInfo.getIdentifier());
        }
        initialized = true;
        LOGGER.info("Information service initialized");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Whether the user's claims grant full access; without a claims provider nobody has access.
     */
    public boolean hasFullAccess(Principal user) {
        if (claimsProvider == null) {
            return false;
        }
        ClaimSet claims = claimsProvider.getClaimsForUser(user);
        return claims != null && claims.contains(AccessControlClaims.FullAccessClaim);
    }

    /**
     * Runs the query; each row maps the result column names to values (date-times as ISO text).
     * Throws IllegalArgumentException for a query that is not valid and IllegalStateException
     * before the service is initialized.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map<String, Object>> query(String query, Map<String, Object> parameters) {
        if (!initialized) {
            throw new IllegalStateException("The information service is not initialized");
        }
        SwqlQuery parsed = SwqlQuery.parse(query, parameters, queryExpressionFactory);
        List<String> selectedProperties = new ArrayList<>(parsed.getSelectedProperties());
        List<String> selectedNames = new ArrayList<>(parsed.getSelectedNames());
        List<PropertyReference> references = parsed.getPropertyReferences();
        if (parsed.isSelectAll()) {
            Iterable<IProperty> columns = dataProvider.getEntityColumns(parsed.getEntityName());
            if (columns == null) {
                throw new IllegalArgumentException("SELECT * is not supported for " + parsed.getEntityName() + "; name the properties");
            }
            for (IProperty column : columns) {
                selectedProperties.add(column.getName());
                selectedNames.add(column.getName());
                references.add(new PropertyReference(column.getName(), column));
            }
        }
        List<IProperty> properties = new ArrayList<>();
        for (PropertyReference reference : references) {
            properties.add(new Property(reference.getProperty().getName()));
        }
        StorageEntityReference entity = new StorageEntityReference(new Entity(parsed.getEntityName()), references);

        IExpression condition = parsed.getCondition();
        Iterable<ITuple> relation;
        boolean filtered = condition != null && dataProvider.entitySupportsFilters(entity);
        if (filtered) {
            relation = dataProvider.createFilteredRelation(entity, properties, condition);
        } else {
            relation = dataProvider.createRelation(entity, properties);
        }
        List<ITuple> rows = new ArrayList<>();
        for (ITuple row : relation) {
            // The reference identities are the property names, so the condition reads the row as it is.
            if (condition == null || filtered || Boolean.TRUE.equals(condition.evaluate(row))) {
                rows.add(row);
            }
        }
        if (!parsed.getOrderProperties().isEmpty()) {
            Comparator<ITuple> order = null;
            for (int i = 0; i < parsed.getOrderProperties().size(); i++) {
                String property = parsed.getOrderProperties().get(i);
                Comparator<ITuple> byProperty = (a, b) -> compare(value(a, property), value(b, property));
                if (parsed.getOrderDescending().get(i)) {
                    byProperty = byProperty.reversed();
                }
                order = order == null ? byProperty : order.thenComparing(byProperty);
            }
            rows.sort(order);
        }
        int limit = parsed.getTop() != null ? Math.min(parsed.getTop(), rows.size()) : rows.size();
        List<Map<String, Object>> results = new ArrayList<>(limit);
        for (ITuple row : rows.subList(0, limit)) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (int i = 0; i < selectedProperties.size(); i++) {
                result.put(selectedNames.get(i), toResultValue(value(row, selectedProperties.get(i))));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Invokes the verb of the entity with the arguments in order and returns its result. Throws
     * IllegalArgumentException for an unknown entity or verb, and what the verb throws.
     */
    public Object invoke(String entity, String verb, List<Object> arguments) throws Exception {
        if (!initialized) {
            throw new IllegalStateException("The information service is not initialized");
        }
        Object provider = verbProviders.get(entity);
        if (provider != null) {
            for (Method method : provider.getClass().getMethods()) {
                if (method.getName().equals(verb) && method.getParameterCount() == arguments.size()
                        && method.getDeclaringClass() != Object.class) {
                    try {
                        return method.invoke(provider, arguments.toArray());
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unknown verb " + entity + "." + verb + " with " + arguments.size() + " argument(s)");
    }

    private static Object value(ITuple row, String property) {
        Object value = row.get(row.getOrdinal(property));
        return value == DBNull.Value ? null : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static Object toResultValue(Object value) {
        if (value instanceof TemporalAccessor) {
            try {
                return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((TemporalAccessor) value);
            } catch (RuntimeException e) {
                return value.toString();
            }
        }
        if (value instanceof Date) {
            return DateTimeFormatter.ISO_INSTANT.format(((Date) value).toInstant());
        }
        if (value instanceof UUID || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }
}
