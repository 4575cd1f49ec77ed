/*
 * Template base for grouping strategies: processGrouping opens a fresh transaction, runs the
 * subclass's groupExecution inside it, commits on success and rolls back on any RuntimeException
 * or Error before rethrowing it. It holds the DAOs, parameter service, repository properties and
 * transaction manager that are injected through setters, and subclasses reach them through the
 * getters. transactionManager must be set before processGrouping, and the other collaborators
 * before any subclass code that uses them.
 */
package com.zaltadex.idc.grouping.groupingstrategy;

import com.zaltadex.idc.grouping.GroupingStrategy;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.dao.DatabaseGroupDao;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The intent of the base class is to handle common logic between groups of different types,
 * it is to be extended by each grouping strategy.
 */
public abstract class AbstractGroupingStrategy implements GroupingStrategy {
    private IgniteParameterService parameterService;
    private DatabaseGroupDao databaseGroupDao;
    private RepositoryDao repositoryDao;
    private KeyGeneratorDao keyGeneratorDao;
    private RepositoryProperties repositoryProperties;
    private PlatformTransactionManager transactionManager;

    /**
     * getClass() yields the runtime class, so log entries appear under the concrete subclass such
     * as PdbGroupingStrategy.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void processGrouping() {
        // PROPAGATION_REQUIRES_NEW suspends any transaction already open on the calling thread, so
        // the grouping work commits or rolls back on its own.
        final TransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        final TransactionStatus status = transactionManager.getTransaction(def);
        try {
            groupExecution();
            transactionManager.commit(status);
        } catch (RuntimeException | Error e) {
            rollbackOnException(status, e);
            // After a successful rollback the original failure is rethrown unchanged to the
            // caller.
            throw e;
        }
    }

    /**
     * To be implemented by subclasses, it will be called from the template method processGrouping.
     */
    protected abstract void groupExecution();

    @VisibleForTesting
    void rollbackOnException(TransactionStatus status, Throwable ex) throws TransactionException {
        // If the rollback itself fails, the rollback exception is the one thrown and the original
        // would be lost, so the original is logged first; a null original is not logged.
        try {
            transactionManager.rollback(status);
        } catch (RuntimeException ex2) {
            if (ex != null) {
                logger.error("AutoGrouping exception overridden by rollback exception", ex);
            }
            throw ex2;
        } catch (Error ex2) {
            if (ex != null) {
                logger.error("AutoGrouping exception overridden by rollback error", ex);
            }
            throw ex2;
        }
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public IgniteParameterService getParameterService() {
        return parameterService;
    }

    public void setDatabaseGroupDao(DatabaseGroupDao databaseGroupDao) {
        this.databaseGroupDao = databaseGroupDao;
    }

    public DatabaseGroupDao getDatabaseGroupDao() {
        return databaseGroupDao;
    }

    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public KeyGeneratorDao getKeyGeneratorDao() {
        return keyGeneratorDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public RepositoryProperties getRepositoryProperties() {
        return repositoryProperties;
    }

    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    protected Logger getLogger() {
        return logger;
    }
}
