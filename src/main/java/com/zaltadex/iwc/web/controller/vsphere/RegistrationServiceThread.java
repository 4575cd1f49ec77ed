/*
 * Runs a subclass-supplied task on its own thread, keeping either its result or whatever Throwable
 * it threw, and lets callers poll or block until it finishes or a wait limit passes. The clock
 * starts when the object is constructed, not when start() is called.
 */
package com.zaltadex.iwc.web.controller.vsphere;

abstract class RegistrationServiceThread<T> extends Thread {

    private long startTime = System.currentTimeMillis();
    /**
     * Wait limit in milliseconds, measured from startTime.
     */
    private long waitTime = 300000; // 5 minutes

    private T returnObject;
    private Throwable error;

    private boolean complete;

    public RegistrationServiceThread() {

    }

    public RegistrationServiceThread(long waitTime) {
        this.waitTime = waitTime;
    }

    public abstract T executeMethod();

    @Override
    public void run() {

        try {
            returnObject = executeMethod();
        }
        catch (Throwable th) {
            error = th;
        }
        finally {
            complete = true;
        }
    }

    public boolean isComplete() {
        // True after run ends, even by throwing, or once the limit passes, so getReturnObject may
        // still be null here.
        return complete || exceededWaitTime();
    }

    public void waitForCompletion() {
        while (!isComplete()) {
            try {
                Thread.sleep(500);
            }
            catch (Exception ex) {
            }
        }
    }

    public T getReturnObject() {
        return returnObject;
    }

    public boolean exceededWaitTime() {
        return (System.currentTimeMillis() - startTime) > waitTime;
    }

    public Throwable getError() {
        return error;
    }
}
