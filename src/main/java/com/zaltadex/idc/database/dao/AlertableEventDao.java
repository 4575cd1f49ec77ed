/*
 * Declares a single operation that takes a whole list of alertable events in one call.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.events.AlertableEvent;

import java.util.List;

public interface AlertableEventDao {
    void insertAlertableEventRowsBatch(List<AlertableEvent> rows);
}
