/*
 * Decides from a TimedEvent whether a PDB grouping strategy should run and builds one. Only the
 * exact classes OraclePdbMoveEvent and MonitorRegisteredEvent pass; the RAC check runs first and
 * blocks any strategy, and otherwise a PdbGroupingStrategy is made when a move changed the CDB id
 * or a registered Oracle database is multitenant. The collaborators given through the setters are
 * copied into each new strategy, so they must all be set before events are handled; the parameter
 * service is already used by the RAC check.
 */
package com.zaltadex.idc.grouping;

import com.zaltadex.idc.database.service.startup.OracleCdbInformation;
import com.zaltadex.idc.grouping.groupingstrategy.AbstractGroupingStrategy;
import com.zaltadex.idc.grouping.groupingstrategy.PdbGroupingStrategy;
import com.zaltadex.idc.monitor.springevents.OraclePdbMoveEvent;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.springevents.TimedEvent;
import com.zaltadex.idc.wizard.services.springevents.MonitorRegisteredEvent;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.dao.DatabaseGroupDao;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The factory which generates the GroupingStrategy instances for automatic grouping. Requires that the prerequisities
 * for the strategy have been set using setters.
 */
public class GroupingStrategyFactory {
    private IgniteParameterService parameterService;
    private DatabaseGroupDao databaseGroupDao;
    private RepositoryDao repositoryDao;
    private KeyGeneratorDao keyGeneratorDao;
    private RepositoryProperties repositoryProperties;
    private PlatformTransactionManager transactionManager;

    /**
     * contains compares against event.getClass(), so a subclass of either event is treated as
     * unsupported.
     */
    private static final List<Class<?>> supportedEvents = List.of(OraclePdbMoveEvent.class, MonitorRegisteredEvent.class);

    /**
     * Based on the event class, generate a grouping strategy if the event is supported or return null.
     * @param event Timed event that should contain all required data.
     * @return Return a grouping strategy if the event is supported, null otherwise.
     */
    public GroupingStrategy getGroupingStrategyForEvent(TimedEvent event) {
        if (eventIsNotSupported(event)) {
            return null;
        }

        PdbGroupingStrategy groupingStrategy = null;
        // Because the RAC check comes first, a RAC database gets no strategy even when it would
        // qualify for PDB grouping; for a move event this check already calls the parameter
        // service.
        if (isRacGrouping(event)) {
            // no grouping strategy is created for RAC databases
            groupingStrategy = null;
        } else if (isPDBGrouping(event)) {
            groupingStrategy = createPdbGroupStrategy(event);
        }

        // The strategy stays null when neither check holds, for example a move whose old and new
        // CDB ids are equal or a registration for a non-Oracle database.
        if (groupingStrategy != null) {
            initPrerequisitiesInStrategy(groupingStrategy);
        }

        return groupingStrategy;
    }

    @VisibleForTesting
    boolean eventIsNotSupported(TimedEvent event) {
        return !supportedEvents.contains(event.getClass());
    }

    @VisibleForTesting
    void initPrerequisitiesInStrategy(AbstractGroupingStrategy groupingStrategy) {
        groupingStrategy.setDatabaseGroupDao(databaseGroupDao);
        groupingStrategy.setKeyGeneratorDao(keyGeneratorDao);
        groupingStrategy.setParameterService(parameterService);
        groupingStrategy.setRepositoryDao(repositoryDao);
        groupingStrategy.setRepositoryProperties(repositoryProperties);
        groupingStrategy.setTransactionManager(transactionManager);
    }

    @VisibleForTesting
    boolean isPDBGrouping(TimedEvent event) {
        boolean isPdbGrouping = false;

        if (event instanceof OraclePdbMoveEvent) {
            // grouping is needed when the CDB db ID has changed
            OraclePdbMoveEvent pdbEvent = (OraclePdbMoveEvent) event;

            final OracleCdbInformation newCdb = pdbEvent.getNewCdb();
            final OracleCdbInformation oldCdb = pdbEvent.getOldCdb();
            // A missing CDB becomes a null id, so a PDB leaving its CDB (old id 100, new null)
            // gives unequal ids and grouping runs, while both null compares equal through
            // Objects.equals and no grouping runs.
            Long newCdbId = newCdb != null ? newCdb.getDbId() : null;
            Long oldCdbId = oldCdb != null ? oldCdb.getDbId() : null;

            isPdbGrouping = !Objects.equals(oldCdbId, newCdbId);
        } else if (event instanceof MonitorRegisteredEvent) {
            final MonitorRegisteredEvent monitorRegisteredEvent = (MonitorRegisteredEvent) event;
            if (monitorRegisteredEvent.getDbInfo() instanceof MonitorRegisteredEvent.OracleDetails) {
                final MonitorRegisteredEvent.OracleDetails oracleDetails =
                        (MonitorRegisteredEvent.OracleDetails) monitorRegisteredEvent.getDbInfo();
                // Registration grouping needs Oracle details with non-null data marked
                // multitenant; null data gives false.
                isPdbGrouping = oracleDetails.getData() != null && oracleDetails.getData().isMultitenant();
            }
        }
        return isPdbGrouping;
    }

    @VisibleForTesting
    boolean isRacGrouping(TimedEvent event) {
        boolean isRacGrouping = false;

        if (event instanceof OraclePdbMoveEvent) {
            OraclePdbMoveEvent pdbEvent = (OraclePdbMoveEvent) event;
            int databaseId = pdbEvent.getDatabaseId();

            // For a move event the RAC flag comes from the stored database parameter, while for a
            // registration it comes from the event's Oracle details.
            ParameterValue isRac = parameterService.getDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_RAC);
            isRacGrouping = isRac.getBoolean();
        } else if (event instanceof MonitorRegisteredEvent) {
            final MonitorRegisteredEvent monitorRegisteredEvent = (MonitorRegisteredEvent) event;
            if (monitorRegisteredEvent.getDbInfo() instanceof MonitorRegisteredEvent.OracleDetails) {
                final MonitorRegisteredEvent.OracleDetails oracleDetails =
                        (MonitorRegisteredEvent.OracleDetails) monitorRegisteredEvent.getDbInfo();
                isRacGrouping = oracleDetails.isRac();
            }
        }
        return isRacGrouping;
    }

    private PdbGroupingStrategy createPdbGroupStrategy(TimedEvent event) {
        // The constructor reads the event data at once; the collaborators are filled in afterwards
        // by initPrerequisitiesInStrategy.
        return new PdbGroupingStrategy(event);
    }

    public List<Class<?>> getSupportedEvents() {
        // The list was built with List.of, so callers cannot modify it.
        return supportedEvents;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setDatabaseGroupDao(DatabaseGroupDao databaseGroupDao) {
        this.databaseGroupDao = databaseGroupDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }
}
