package com.zaltadex.iwc.alerts.tasks.processing;

import com.zaltadex.iwc.alerts.notification.AlertSupport;
import com.zaltadex.iwc.alerts.tasks.AlertTask;

/**
 * Manages the processing involved once an AlertTask completes processing.
 *
 */
public interface AlertProcessor {
    /**
     * Process the completed AlertTask.
     *
     * @param alertTask The completed AlertTask.
     */
    public void processAlertTask(AlertTask alertTask);

    /**
     * Process the executed AlertSupport. This will be called directly rather than going through the executor.
     *
     * @param alertSupport The executed AlertSupport object.
     */
    public void processEventBasedAlert(AlertSupport alertSupport);

    /**
     * Log an error generated during the AlertProcessor processing.
     *
     * @param alertSupport The AlertSupport state.
     * @param ex The exception that was thrown.
     */
    public void logProcessingError(AlertSupport alertSupport, Exception ex);
}
