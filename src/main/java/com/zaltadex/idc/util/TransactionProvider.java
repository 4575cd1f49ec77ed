/*
 * Hands out Spring transactions from an injected PlatformTransactionManager; setTransactionManager
 * must be called before provideTransaction.
 */
package com.zaltadex.idc.util;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

public class TransactionProvider {

    private PlatformTransactionManager transactionManager;

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * Starts a new transaction or joins an existing one, as the definition's propagation setting
     * dictates.
     */
    public TransactionStatus provideTransaction(TransactionDefinition transactionDefinition) {
        return transactionManager.getTransaction(transactionDefinition);
    }

}
