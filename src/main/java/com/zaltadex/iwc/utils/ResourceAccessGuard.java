package com.zaltadex.iwc.utils;

/**
 * Limits the number of concurrent accesses to a resource. Callers request access, blocking while the limit is reached, and
 * relinquish it back to the guard when done.
 * 
 */
public class ResourceAccessGuard {
  private int accessLimit;
  private int accessCount;

  public ResourceAccessGuard(int limit) {
    super();
    // A zero or negative limit becomes 1, so at least one caller can always get access.
    accessLimit = limit > 0 ? limit : 1;
    accessCount = 0;
  }

  public synchronized void requestAccess() {
    try {
      // Loop rather than if, since notifyAll wakes every waiter and only some may find a free slot
      // once they reacquire the lock.
      while (atLimit()) {
        wait();
      }
      accessCount++;
    } catch (InterruptedException e) {
      Thread.currentThread()
          .interrupt();
    }
  }

  public synchronized void relinquishAccess() {
    if (accessCount > 0) {
      accessCount--;
    }
    // alert waiting requesters
    notifyAll();
  }

  private synchronized boolean atLimit() {
    return accessCount == accessLimit;
  }
}
