/*
 * Keeps the callable's return value so getResult can read it after call commits; if the callable
 * throws, the previous result, or null, remains.
 */
package com.telletix.dpa.transactions;

import org.springframework.transaction.PlatformTransactionManager;

public class ReturningTxWrapper<E extends Throwable, V> extends AbstractTxWrapper<E> {

  private V result;
  private final ReturningThrowingCallable<V, E> transactionalCallable;

  public ReturningTxWrapper(PlatformTransactionManager transactionManager, ReturningThrowingCallable<V, E> transactionalCallable) {
    super(transactionManager);
    this.transactionalCallable = transactionalCallable;
  }

  @Override
  public void wrappedCall() throws E {
    result = transactionalCallable.call();
  }

  public V getResult() {
    return result;
  }
}
