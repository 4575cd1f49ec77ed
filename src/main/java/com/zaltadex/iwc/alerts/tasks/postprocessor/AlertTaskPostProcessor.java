package com.zaltadex.iwc.alerts.tasks.postprocessor;

import com.zaltadex.iwc.alerts.tasks.AlertTask;
import com.zaltadex.iwc.alerts.tasks.AlertTaskState;
import com.zaltadex.iwc.alerts.tasks.processing.AlertProcessor;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process any post processing (logging, state updates, notifications sending, etc.) for AlertTasks.
 *
 */
public class AlertTaskPostProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlertTaskPostProcessor.class);
    private AlertProcessor alertProcessor;
    private Executor postProcessTaskExecutor;

    /**
     * Default constructor.
     */
    public AlertTaskPostProcessor() {
    }

    /**
     * Set the AlertProcessor.
     *
     * @param alertProcessor The alert processor.
     */
    public void setAlertProcessor(AlertProcessor alertProcessor) {
        this.alertProcessor = alertProcessor;
    }

    /**
     * Set the executor to use when processing completed AlertTask objects.
     *
     * @param postProcessTaskExecutor The executor to use
     */
    public void setTaskExecutor(Executor postProcessTaskExecutor) {
        this.postProcessTaskExecutor = postProcessTaskExecutor;
    }

    /**
     * Submit the AlertTask for processing.
     *
     * @param alertTask The completed AlertTask to process.
     *
     * @throws IllegalStateException Thrown if the passed in AlertTask is neither finished nor aborted.
     */
    public void submitAlertTask(AlertTask alertTask) {
        // A null task is logged and ignored rather than thrown, unlike a task in an unexpected
        // state.
        if (alertTask != null) {
            LOGGER.debug("Received {}", alertTask);

            // Tasks that opt out are dropped before the state check, so an unfinished task flagged
            // this way does not throw.
            if (alertTask.processAlert()) {
                // The AlertTask is sent to the executor for processing
                if (alertTask.getState() == AlertTaskState.EXECUTION_FINISHED) {
                    // Only submission failures are caught here, for example an executor that
                    // rejects work; failures during processing are handled inside the runnable.
                    try {
                        // Relies on setTaskExecutor having been called; the default constructor
                        // leaves the executor null.
                        postProcessTaskExecutor.execute(new AlertTaskPostProcessTask(alertTask));
                    } catch (Exception ex) {
                        // Just log the exception.
                        LOGGER.warn("Error submitting AlertTask to post processor executor", ex);
                    }
                // Aborted tasks are not post processed
                } else if (alertTask.getState() != AlertTaskState.EXECUTION_ABORTED) {
                    // Any state other than finished or aborted reaches here, and the exception
                    // goes back to the caller.
                    throw new IllegalStateException("AlertTask is not completed [state=" + alertTask.getState() + "]");
                }
            } else {
                LOGGER.debug("{} flagged to not be processed", alertTask);
            }
        } else {
            LOGGER.warn("Null AlertTask received");
        }
    }

    /**
     * Send the completed AlertTask to the processor to perform post processing steps.
     *
     * @param alertTask The completed AlertTask.
     */
    private void processAlertTask(AlertTask alertTask) {
        alertProcessor.processAlertTask(alertTask);
    }

    /**
     * Runnable task that is executed using an executor for processing a completed AlertTask's results.
     */
    private class AlertTaskPostProcessTask implements Runnable {
        private AlertTask alertTask;

        /**
         * Constructor.
         *
         * @param alertTask The completed AlertTask.
         */
        AlertTaskPostProcessTask(AlertTask alertTask) {
            this.alertTask = alertTask;
        }

        /**
         * Execute the AlertTask post processing.
         */
        @Override
        public void run() {
            // Exceptions are passed to the processor's error logging so they are not lost on the
            // executor thread.
            try {
                processAlertTask(alertTask);
            } catch (Exception ex) {
                // The task is passed where logProcessingError takes an AlertSupport.
                alertProcessor.logProcessingError(alertTask, ex);
            }
        }
    }
}
