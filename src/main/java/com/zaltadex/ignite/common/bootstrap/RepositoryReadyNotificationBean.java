/*
 * Holds a replaceable list of listeners and calls onRepositoryReady on each one in list order.
 */
package com.zaltadex.ignite.common.bootstrap;

import java.util.ArrayList;
import java.util.List;

public class RepositoryReadyNotificationBean {

    private List<RepositoryReadyListener> listeners = new ArrayList<>();

    public void setListeners(final List<RepositoryReadyListener> l) {
        listeners = l;
    }

    public void notifyListeners() {
        for (final RepositoryReadyListener listener : listeners) {
            // An exception from one listener is swallowed, so the listeners after it are still
            // notified.
            try {
                listener.onRepositoryReady();
            } catch (final Exception e) {
            }
        }
    }
}
