/*
 * Lets a service accept listeners; ServiceFactoryBean calls it when listeners are configured.
 */
package com.zaltadex.idc.database.service;

import java.util.List;

public interface ServiceListenerAware {
    void addServiceListeners(List<ServiceListener> listeners);
}
