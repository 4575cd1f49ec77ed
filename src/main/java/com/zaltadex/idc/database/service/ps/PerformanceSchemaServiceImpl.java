/*
 * Decides whether a monitored MySQL or MariaDB server's Performance Schema can be used, then
 * applies or verifies the instruments and consumers that a configuration alias asks for.
 * Per-database parameters supply the alias, the update behavior, the access flag and the
 * history-long option. The digester service maps an alias to the instruments and consumers it
 * wants, and the DAO runs the queries and update statements against the server.
 * getPerformanceSchemaState gates both setPerformanceSchemaState and checkPerformanceSchemaState,
 * which go past their early returns only for ENABLED, EFFECTIVELY_DISABLED or MALFORMED.
 * Collaborators arrive through setters, and most public methods throw IllegalStateException when
 * one they need is unset.
 */
package com.zaltadex.idc.database.service.ps;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.MySQLStatementHistory;
import com.zaltadex.idc.database.service.PerformanceSchemaDigesterService;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.ps.dao.PerformanceSchemaDao;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumer;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumerStatementHistoryLongImpl;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumerThreadEvent;
import com.zaltadex.idc.database.service.psdigester.consumer.PSConsumers;
import com.zaltadex.idc.database.service.psdigester.consumer.PSThread;
import com.zaltadex.idc.database.service.psdigester.instrument.PSInstrument;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceSchemaServiceImpl implements PerformanceSchemaService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Defaults to 600 until setRecheckInterval overrides it; this class only hands it out through
     * getRecheckInterval and never reads it itself.
     */
    private int recheckInterval = 600;
    /**
     * No constructor sets these collaborators, so each is null until its setter is called; the
     * guard clauses below depend on that.
     */
    private PerformanceSchemaDigesterService perfSchemaDigesterService;
    private IgniteParameterService parameterService;
    private PerformanceSchemaDao performanceSchemaDao;
    /**
     * Used only for the read-only check in setPerformanceSchemaState, so it must be set before
     * that method gets past its AS_IS return.
     */
    private DatabaseService databaseService;

    public void setPerfSchemaDigesterService(PerformanceSchemaDigesterService perfSchemaDigesterService) {
        this.perfSchemaDigesterService = perfSchemaDigesterService;
    }

    public IgniteParameterService getIgniteParameterService() {
        return this.parameterService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setPerformanceSchemaDao(PerformanceSchemaDao performanceSchemaDao) {
        this.performanceSchemaDao = performanceSchemaDao;
    }

    public void setDatabaseService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public void setRecheckInterval(int recheckInterval) {
        this.recheckInterval = recheckInterval;
    }

    @Override
    public int getRecheckInterval() {
        return recheckInterval;
    }

    @Override
    public PerformanceSchemaState getPerformanceSchemaState(Integer databaseId) {
        if (parameterService == null) {
            throw new IllegalStateException("ParameterService cannot be null.");
        } else if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        // Every branch below assigns schemaState, so this initial value is always replaced before
        // the return.
        PerformanceSchemaState schemaState = PerformanceSchemaState.DISALLOWED;

        if (isPerformanceSchemaSupported()) {
            if (parameterService.getDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PS_ACCESS_ALLOWED).getBoolean()) {
                if (performanceSchemaDao.isPerformanceSchemaEnabled()) {
                    if (!performanceSchemaDao.isPerformanceSchemaAccessDenied()) {
                        if (performanceSchemaDao.isPerformanceSchemaWellFormed()) {
                            boolean consumerGlobalInstrumentationEnabled = performanceSchemaDao.isConsumerGlobalInstrumentationEnabled();
                            boolean consumerThreadInstrumentationEnabled = performanceSchemaDao.isConsumerThreadInstrumentationEnabled();

                            // Both the global and the thread consumer must be on for ENABLED; if
                            // either one is off, the state becomes EFFECTIVELY_DISABLED.
                            if (!consumerGlobalInstrumentationEnabled || !consumerThreadInstrumentationEnabled) {
                                schemaState = PerformanceSchemaState.EFFECTIVELY_DISABLED;
                            } else {
                                schemaState = PerformanceSchemaState.ENABLED;
                            }
                        } else {
                            schemaState = PerformanceSchemaState.MALFORMED;
                        }
                    } else {
                        schemaState = PerformanceSchemaState.NO_ACCESS;
                    }
                } else {
                    schemaState = PerformanceSchemaState.DISABLED;
                }
            } else {
                schemaState = PerformanceSchemaState.DISALLOWED;
            }
        } else {
            schemaState = PerformanceSchemaState.UNSUPPORTED;
        }

        return schemaState;
    }

    @Override
    public void registerPSConfigRepositoryState(Integer databaseId, PerformanceSchemaConfigAlias psConfigAlias) {
        if (parameterService == null) {
            throw new IllegalStateException("ParameterService cannot be null.");
        }

        ParameterValue value = new ParameterValue(psConfigAlias.name());
        parameterService.updateDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PERFORMANCE_SCHEMA, value);
    }

    @Override
    public PerformanceSchemaConfigAlias getPSConfigRepositoryState(Integer databaseId) {
        if (parameterService == null) {
            throw new IllegalStateException("ParameterService cannot be null.");
        }

        ParameterValue value = parameterService.getDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PERFORMANCE_SCHEMA);
        // Enum.valueOf needs an exact constant name, so a stored value such as "as_is" or any
        // unknown text throws IllegalArgumentException, and a null string throws
        // NullPointerException.
        return PerformanceSchemaConfigAlias.valueOf(PerformanceSchemaConfigAlias.class, value.getString());
    }

    @Override
    public void checkPerformanceSchemaState(Integer databaseId) {
        PerformanceSchemaConfigAlias currentBehavior = getPSConfigRepositoryState(databaseId);
        PerformanceSchemaState schemaState = getPerformanceSchemaState(databaseId);

        // These are the same three states that make setPerformanceSchemaState return, so checking
        // and applying skip the same servers.
        if (EnumSet.of(PerformanceSchemaState.UNSUPPORTED, PerformanceSchemaState.DISALLOWED, PerformanceSchemaState.NO_ACCESS).contains(schemaState)) {
            logger.warn("Access to the Performance Schema is not allowed (state={}). The configuration state cannot be altered to : {}", schemaState, currentBehavior);
            return;
        } else if (schemaState == PerformanceSchemaState.DISABLED) {
            logger.warn("The Performance Schema is disabled and the configuration state cannot be altered to : {}", currentBehavior);
            return;
        } else if (currentBehavior == PerformanceSchemaConfigAlias.AS_IS) {
            logger.debug("Performance Schema configuration leaves as is.");
            return;
        }

        logger.debug("Performance Schema configuration state set to : {}", schemaState);
        // An instrument is reported when its wanted flag differs from what its check SQL returns
        // on the server. For example, an instrument with enable() true whose query reports it off
        // is logged as "is not enabled".
        perfSchemaDigesterService.getAllInstrumentsByConfig(currentBehavior).stream()
                .filter(instrument -> instrument.enable() != performanceSchemaDao.isPerformanceSchemaInstrumentEnabled(instrument.getIsInstrumentEnabledSQL()))
                .forEach(instrument -> logger.error("Performance Schema instrument [{}] is not {}.",
                        instrument.getName(), instrument.enable() ? "enabled" : "disabled"));

        // The three consumers from the alias are always checked; history-long is checked only when
        // its option is exactly ENABLE or DISABLE.
        PSConsumers consumersByConfig = perfSchemaDigesterService.getAllConsumersByConfig(currentBehavior);
        consumerCheck("Global instrumentation", consumersByConfig.getGlobalConsumer());
        consumerCheck("Schema Statement Digest", consumersByConfig.getStatementDigestConsumer());
        consumerCheck("Thread instrumentation", consumersByConfig.getThreadConsumer());

        PSConsumer historyLongDigestConsumer = getHistoryLongDigestConsumer(databaseId);
        if (historyLongDigestConsumer != null) {
            consumerCheck("History Long digest", historyLongDigestConsumer);
        }
    }

    /**
     * Compares the consumer's wanted flag with the server's answer to its check SQL and logs an
     * error on mismatch, without changing anything.
     */
    private void consumerCheck(String consumerDesc, PSConsumer consumer) {
        if (consumer.enable() != performanceSchemaDao.isPerformanceSchemaConsumerEnabled(consumer.getIsInstrumentEnabledSQL())) {
            logger.error("Performance Schema {} consumer is not {}.", consumerDesc, consumer.enable() ? "enabled" : "disabled");
        }
    }

    @Override
    public void setPerformanceSchemaState(Integer databaseId, PerformanceSchemaConfigAlias psConfigAlias) {
        // Kept across iterations and batches; when a disabled consumer is skipped under ADDITIVE,
        // the previous statement, or null for the first one, is added again.
        String instrumentSQLChanges = null;

        if (perfSchemaDigesterService == null) {
            throw new IllegalStateException("PerformanceSchemaDigesterService cannot be null.");
        } else if (parameterService == null) {
            throw new IllegalStateException("ParameterService cannot be null.");
        } else if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        List<String> sqlToExecute = new ArrayList<>();

        // Read before the state gate, so a stored behavior other than ADDITIVE or REPLACE throws
        // IllegalArgumentException even on a server that would be skipped.
        PerformanceSchemaUpdateBehavior updateBehavior = PerformanceSchemaUpdateBehavior.valueOf(parameterService.getDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PS_UPDATE_BEHAVIOR).getString());
        PerformanceSchemaState performanceSchemaState = getPerformanceSchemaState(databaseId);

        if (performanceSchemaState == PerformanceSchemaState.UNSUPPORTED || performanceSchemaState == PerformanceSchemaState.DISALLOWED || performanceSchemaState == PerformanceSchemaState.NO_ACCESS) {
            logger.warn("Access to the Performance Schema is not allowed (state={}). The configuration state cannot be altered to : {}; Update Behavior : {}",
                    performanceSchemaState, psConfigAlias.name(), updateBehavior.name());
            return;
        } else if (performanceSchemaState == PerformanceSchemaState.DISABLED) {
            logger.warn("The Performance Schema is disabled and the configuration state cannot be altered to : {}; Update Behavior : {}",
                    psConfigAlias.name(), updateBehavior.name());
            return;
        }

        // Logged before the AS_IS return, so AS_IS requests still leave this debug line.
        logger.debug("Performance Schema configuration state set to : {}; Update Behavior : {}", psConfigAlias.name(), updateBehavior.name());
        if (psConfigAlias == PerformanceSchemaConfigAlias.AS_IS) {
            return;
        }

        // Placed after the AS_IS return, so AS_IS needs no DatabaseService; a read-only instance
        // returns before any SQL is sent.
        if (databaseService.isReadOnly()) {
            logger.warn("You are monitoring a read-only instance, Performance Schema can't be updated. Make sure the {} advanced option is set to \"AS_IS\".",
                    Parameter.MYSQL_OR_MARIADB_PERFORMANCE_SCHEMA);
            return;
        }

        // Each instrument gives at most one statement. With three instruments, two enabled and one
        // not, ADDITIVE queues two statements and REPLACE queues three. When the alias yields no
        // instruments, an empty list goes to the DAO.
        for (PSInstrument instrument : perfSchemaDigesterService.getAllInstrumentsByConfig(psConfigAlias)) {
            if (instrument.enable()) {
                logger.debug("Enabling Performance Schema instrument : {}", instrument.getName());
                instrumentSQLChanges = instrument.getEnableInstrumentSQL();
            } else if (updateBehavior == PerformanceSchemaUpdateBehavior.REPLACE) {
                logger.debug("Disabling Performance Schema instrument : {}", instrument.getName());
                instrumentSQLChanges = instrument.getDisableInstrumentSQL();
            } else {
                continue;
            }

            sqlToExecute.add(instrumentSQLChanges);
        }
        try {
            performanceSchemaDao.updatePerformanceSchema(sqlToExecute);
        } catch (Exception e) {
            logger.error("Unable to update performance schema instruments.", e);
        }

        PSConsumers consumers = perfSchemaDigesterService.getAllConsumersByConfig(psConfigAlias);

        // The list is reused, so clearing it before each batch keeps earlier statements from being
        // sent again.
        sqlToExecute.clear();
        PSConsumer globalInstrumentationConsumer = consumers.getGlobalConsumer();
        if (globalInstrumentationConsumer.enable()) {
            instrumentSQLChanges = globalInstrumentationConsumer.getEnableInstrumentSQL();
            logger.debug("Enabling Performance Schema Global instrumentation consumer : global_instrumentation");
        } else if (updateBehavior == PerformanceSchemaUpdateBehavior.REPLACE) {
            instrumentSQLChanges = globalInstrumentationConsumer.getDisableInstrumentSQL();
            logger.debug("Disabling Performance Schema Global instrumentation consumer : global_instrumentation");
        }
        sqlToExecute.add(instrumentSQLChanges);
        try {
            performanceSchemaDao.updatePerformanceSchema(sqlToExecute);
        } catch (Exception e) {
            logger.error("Unable to update performance schema global_instrumentation.", e);
        }

        sqlToExecute.clear();
        PSConsumer statementsDigest = consumers.getStatementDigestConsumer();
        if (statementsDigest.enable()) {
            instrumentSQLChanges = statementsDigest.getEnableInstrumentSQL();
            logger.debug("Enabling Performance Schema Statement Digest consumer : statements_digest");
        } else if (updateBehavior == PerformanceSchemaUpdateBehavior.REPLACE) {
            instrumentSQLChanges = statementsDigest.getDisableInstrumentSQL();
            logger.debug("Disabling Performance Schema Statement Digest consumer : statements_digest");
        }
        sqlToExecute.add(instrumentSQLChanges);
        try {
            performanceSchemaDao.updatePerformanceSchema(sqlToExecute);
        } catch (Exception e) {
            logger.error("Unable to update performance schema statements_digest.", e);
        }

        sqlToExecute.clear();
        // Unlike the other consumers, a DISABLE option yields disable SQL under both update
        // behaviors. A null consumer skips the whole step, and the list stays empty until the next
        // clear.
        PSConsumer eventStatementsHistoryLong = getHistoryLongDigestConsumer(databaseId);

        if (eventStatementsHistoryLong != null) {
            if (eventStatementsHistoryLong.enable()) {
                instrumentSQLChanges = eventStatementsHistoryLong.getEnableInstrumentSQL();
                logger.debug("Enabling Performance Schema History Long digest consumer : events_statements_history_long (due to the {} option being set to 'ENABLE').",
                        Parameter.MYSQL_OR_MARIADB_ENABLE_HISTORY_LONG);
            } else {
                instrumentSQLChanges = eventStatementsHistoryLong.getDisableInstrumentSQL();
                logger.debug("Disabling Performance Schema History Long digest consumer : events_statements_history_long (due to the {} option being set to 'DISABLE').",
                        Parameter.MYSQL_OR_MARIADB_ENABLE_HISTORY_LONG);
            }

            sqlToExecute.add(instrumentSQLChanges);
            try {
                performanceSchemaDao.updatePerformanceSchema(sqlToExecute);
            } catch (Exception e) {
                logger.error("Unable to update performance schema events_statements_history_long.", e);
            }
        }

        sqlToExecute.clear();
        // The thread consumer comes after the global, digest and history-long consumers.
        PSConsumer threadInstrumentation = consumers.getThreadConsumer();
        if (threadInstrumentation.enable()) {
            instrumentSQLChanges = threadInstrumentation.getEnableInstrumentSQL();
            logger.debug("Enabling Performance Schema Thread instrumentation consumer : thread_instrumentation");
        } else if (updateBehavior == PerformanceSchemaUpdateBehavior.REPLACE) {
            instrumentSQLChanges = threadInstrumentation.getDisableInstrumentSQL();
            logger.debug("Disabling Performance Schema Thread instrumentation consumer : thread_instrumentation");
        }

        sqlToExecute.add(instrumentSQLChanges);
        try {
            performanceSchemaDao.updatePerformanceSchema(sqlToExecute);
        } catch (Exception e) {
            logger.error("Unable to update performance schema thread_instrumentation.", e);
        }

        sqlToExecute.clear();
        // The cast requires the digester's thread consumer to be a PSThread, otherwise
        // ClassCastException. Only each event's current flag is set, with the same enable, REPLACE
        // and skip rule as the instrument loop, and all events go out as one batch.
        for (PSConsumerThreadEvent next : ((PSThread) threadInstrumentation).getEvents()) {
            if (next.enableCurrent()) {
                instrumentSQLChanges = next.getEnableCurrentSQL();
                logger.debug("Enabling Performance Schema Thread instrumentation's event: {}:current", next.getName());
            } else if (updateBehavior == PerformanceSchemaUpdateBehavior.REPLACE) {
                instrumentSQLChanges = next.getDisableCurrentSQL();
                logger.debug("Disabling Performance Schema Thread instrumentation's event: {}:current", next.getName());
            } else {
                continue;
            }
            sqlToExecute.add(instrumentSQLChanges);
        }
        try {
            performanceSchemaDao.updatePerformanceSchema(sqlToExecute);
        } catch (Exception e) {
            logger.error("Unable to update performance schema consumer thread_instrumentation event.", e);
        }
    }

    @Override
    public void setPerformanceSchemaState(Integer databaseId) {
        // Applies whichever alias was last stored with registerPSConfigRepositoryState.
        setPerformanceSchemaState(databaseId, getPSConfigRepositoryState(databaseId));
    }

    @Override
    public String showGlobalVariable(String name) {
        if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        return performanceSchemaDao.showGlobalVariable(name);
    }

    @Override
    public List<MySQLStatementHistory> getSqlStatementHistory(int limit) {
        if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        return performanceSchemaDao.getSqlStatementHistory(limit);
    }

    @Override
    public boolean isConsumerGlobalInstrumentationEnabled() {
        if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        return performanceSchemaDao.isConsumerGlobalInstrumentationEnabled();
    }

    @Override
    public boolean isPerformanceSchemaAllowed(Integer databaseId) {
        if (parameterService == null) {
            throw new IllegalStateException("ParameterService cannot be null.");
        }

        return parameterService.getDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_PS_ACCESS_ALLOWED).getBoolean();
    }

    @Override
    public PerformanceSchemaConsumerState isConsumerStatementsDigestEnabled() {
        if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        return performanceSchemaDao.isConsumerEnabled("statements_digest");
    }

    @Override
    public PerformanceSchemaConsumerState isEventsStatementsHistoryLongEnabled() {
        if (performanceSchemaDao == null) {
            throw new IllegalStateException("PerformanceSchemaDao cannot be null.");
        }

        return performanceSchemaDao.isConsumerEnabled("events_statements_history_long");
    }

    /**
     * Queries the server's version variable and compares it, as a MySQL version, against 5.6.10
     * using DatabaseVersion.compareTo; support means a result of zero or more. A value such as
     * 5.7.22-log reaches the comparison as 5.7.22.
     */
    private boolean isPerformanceSchemaSupported() {
        final String versionVariable = "version";
        String globalVariable = performanceSchemaDao.showGlobalVariable(versionVariable);

        // Compare only major/minor/patch version
        globalVariable = globalVariable.split("-")[0];

        return (new DatabaseVersion(DatabaseType.MYSQL, globalVariable)).compareTo(new DatabaseVersion(DatabaseType.MYSQL, "5.6.10")) >= 0;
    }

    private PSConsumer getHistoryLongDigestConsumer(Integer databaseId) {
        // The match is exact and case-sensitive, so only "ENABLE" or "DISABLE" builds a consumer,
        // a new one on each call. Any other value, such as "enable", returns null, and both
        // checking and applying then leave history-long untouched.
        String enableHistoryLongProperty = parameterService.getDatabaseParameterValue(databaseId, Parameter.MYSQL_OR_MARIADB_ENABLE_HISTORY_LONG).getString();
        return "ENABLE".equals(enableHistoryLongProperty) ? new PSConsumerStatementHistoryLongImpl(true) : "DISABLE".equals(enableHistoryLongProperty) ? new PSConsumerStatementHistoryLongImpl(false) : null;

    }

}
