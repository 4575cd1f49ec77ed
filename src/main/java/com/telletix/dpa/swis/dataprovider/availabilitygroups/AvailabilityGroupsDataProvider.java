/*
 * Serves availability group summary rows, one per AgSummaryDetail, for a set of databases. A
 * filter is split in two: conditions on DatabaseInstanceId become database ID parameters through
 * AvailabilityGroupsQueryParamHandler, and the residue is evaluated against each built row.
 * Without ID parameters, every repository database flagged as an AG cluster, distributed AG or AG
 * listener is queried. A failure for one database is logged and the remaining databases are still
 * processed.
 */
package com.telletix.dpa.swis.dataprovider.availabilitygroups;

import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.iwc.ag.AvailabilityGroupsService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AvailabilityGroupsDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(AvailabilityGroupsDataProvider.class);

    @Autowired
    private AvailabilityGroupsService availabilityGroupsService;

    public Iterable<ITuple> createRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties) {
        LOGGER.trace("createRelation");
        // An unfiltered query uses an empty handler, so every AG database is read and the null
        // filter keeps every row.
        return generateTuples(reqProperties, entityRef, (new AvailabilityGroupsQueryParamHandler()).getParams(), null);
    }

    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties, IExpression filter) {
        LOGGER.trace("createFilteredRelation: {}", filter);

        AvailabilityGroupsQueryParamHandler handler = new AvailabilityGroupsQueryParamHandler();
        // The visitor fills the handler's parameters as a side effect and returns the part of the
        // filter it could not absorb, so getParams must be read after accept.
        IExpression residueFilter = filter.accept(new ExtractQueryParamsVisitor<>(handler, getQueryExpressionFactory()));
        LOGGER.debug("Params: {}", handler.getParams());
        LOGGER.debug("Remaining expression: {}", residueFilter);

        return generateTuples(reqProperties, entityRef, handler.getParams(), residueFilter);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> reqProperties, IStorageEntityReference entityRef,
                                         BaseQueryParamsWithDatabaseIds queryParams, IExpression filter) {
        LOGGER.trace("generateTuples(reqProperties={}, entityRef={}, queryParams={}, filter={})", reqProperties, entityRef, queryParams, filter);

        // Verify inputs
        verifyInputParams(queryParams);

        Set<Integer> dbIds = queryParams.getDatabaseIds();
        // Null and empty are treated alike: for example, if one of three repository databases
        // reports isAgListener, only its ID is queried.
        if (dbIds == null || dbIds.isEmpty()) {
            dbIds = Arrays.stream(getRepository().getDatabases())
                    .filter(mdb -> mdb.isAgCluster() || mdb.isAgDistributed() || mdb.isAgListener())
                    .map(MonitoredDatabase::getId)
                    .collect(Collectors.toSet());
        }

        // Resultset
        List<ITuple> rows = new ArrayList<>();

        // Process requested properties
        Tuple rowTemplate = createTupleForProperties(reqProperties);
        // A single wrapper is reused for every row through setTuple, so the residue filter sees
        // the property layout of the entity reference.
        EvaluableTuple evaluableTuple = new EvaluableTuple(rowTemplate, entityRef.getProperties());

        final int fieldCount = rowTemplate.getFieldCount();
        final AvailabilityGroupsQueryProperty[] propertyHandles =
                translateProperties(reqProperties, AvailabilityGroupsQueryProperty.getMapping(), new AvailabilityGroupsQueryProperty[fieldCount]);

        for (int databaseId : dbIds) {
            try {
                for (AgSummaryDetail summaryDetail : availabilityGroupsService.getAgSummary(databaseId, false).getAgSummaryDetails()) {
                    Tuple row = new Tuple(rowTemplate);
                    // build the structure
                    for (int i = 0; i < fieldCount; i++) {
                        // save the requested property
                        row.set(i, getPropertyValue(summaryDetail, propertyHandles[i]).orElse(DBNull.Value));
                    }

                    // Boolean.TRUE.equals drops a row when the filter returns false, null or any
                    // non-Boolean.
                    if (filter == null || Boolean.TRUE.equals(filter.evaluate(evaluableTuple.setTuple(row)))) {
                        rows.add(row);
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to get AG summary.", ex);
                // Keep going
            }
        }

        return rows;
    }

    /**
     * Runs outside the per-database try, so a lookup that throws stops the whole query before any
     * rows are built.
     */
    private void verifyInputParams(BaseQueryParamsWithDatabaseIds queryParams) {
        // Look up each supplied database ID in the repository to validate it
        Set<Integer> databaseIds = queryParams.getDatabaseIds();
        if (databaseIds != null && !databaseIds.isEmpty()) {
            Repository repository = getRepository();
            for (Integer dbId : databaseIds) {
                repository.getDatabaseById(dbId);
            }
        }
    }

    /**
     * Optional.of is used for the ID, name and group ID fields, and ofNullable for the rest, so a
     * missing health, role, replica, status or failover mode becomes a database null.
     */
    private Optional<Object> getPropertyValue(AgSummaryDetail summaryDetail, AvailabilityGroupsQueryProperty property) {
        return switch (property) {
            case DATABASE_INSTANCE_ID -> Optional.of(summaryDetail.getDatabaseId());    // ID of the database to which the AG belongs
            case NAME -> Optional.of(summaryDetail.getAgName());                        // AG name
            case HEALTH -> Optional.ofNullable(summaryDetail.getAgStatusDescription());
            case ROLE -> Optional.ofNullable(summaryDetail.getAgRoleDesc());
            case PRIMARY_REPLICA -> Optional.ofNullable(summaryDetail.getPrimaryReplica());
            // The primary link itself may be null, in which case the status is absent and not
            // read.
            case PRIMARY_REPLICA_STATUS -> summaryDetail.getAgPrimaryLink() == null ?
                    Optional.empty() :
                    Optional.ofNullable(summaryDetail.getAgPrimaryLink().getAgStatusDescription());
            case FAILOVER_MODE -> Optional.ofNullable(summaryDetail.getFailoverModeDesc());
            case GROUP_ID -> Optional.of(summaryDetail.getGroupId());
            // Only reached by a constant with no case here, so a new enum value needs a matching
            // case.
            default -> throw new IllegalStateException("Unknown property type: " + property);
        };
    }

    /**
     * Reports filter support for every entity reference, which routes filtered queries to
     * createFilteredRelation.
     */
    public boolean entitySupportsFilters(IStorageEntityReference reference) {
        return true;
    }

}
