/*
 * Adapts a ThrowingCallable to AbstractTxWrapper so each call runs it inside a transaction with
 * required propagation, committing on success.
 */
package com.telletix.dpa.transactions;

import org.springframework.transaction.PlatformTransactionManager;

public class VoidTxWrapper<E extends Throwable> extends AbstractTxWrapper<E> {

  ThrowingCallable<E> transactionalCallable;

  public VoidTxWrapper(PlatformTransactionManager transactionManager, ThrowingCallable<E> transactionalCallable) {
    super(transactionManager);
    this.transactionalCallable = transactionalCallable;
  }

  @Override
  public void wrappedCall() throws E {
    transactionalCallable.call();
  }
}
