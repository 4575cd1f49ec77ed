/*
 * Runs a subclass's wrappedCall inside a Spring transaction: call opens it from the stored
 * propagation setting, runs the work, commits, and rolls back in finally if commit was never
 * reached.
 */
package com.telletix.dpa.transactions;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class AbstractTxWrapper<E extends Throwable> {
  private final PlatformTransactionManager transactionManager;
  /**
   * A propagation behaviour constant, PROPAGATION_REQUIRED by default, used to build the
   * transaction definition.
   */
  private final int transactionDefinition;

  public abstract void wrappedCall() throws E;

  AbstractTxWrapper(PlatformTransactionManager transactionManager) {
    this(transactionManager, TransactionDefinition.PROPAGATION_REQUIRED);
  }

  AbstractTxWrapper(PlatformTransactionManager transactionManager, int transactionDefinition) {
    this.transactionManager = transactionManager;
    this.transactionDefinition = transactionDefinition;
  }

  public void call() throws E {
    TransactionDefinition txDef = new DefaultTransactionDefinition(transactionDefinition);
    TransactionStatus txStatus = null;
    try {
      txStatus = transactionManager.getTransaction(txDef);

      wrappedCall();

      transactionManager.commit(txStatus);
    } finally {
      // When wrappedCall throws, the status is still incomplete, so it is rolled back before the
      // exception propagates.
      if (txStatus != null && !txStatus.isCompleted()) {
        transactionManager.rollback(txStatus);
      }
    }
  }

}
