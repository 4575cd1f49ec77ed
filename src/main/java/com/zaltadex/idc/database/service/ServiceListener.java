/*
 * A marker type with no methods, handed to ServiceListenerAware services.
 */
package com.zaltadex.idc.database.service;

public interface ServiceListener {
}
