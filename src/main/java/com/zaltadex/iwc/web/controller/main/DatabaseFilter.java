/*
 * Predicate deciding whether a monitored database appears in a group's list.
 */
package com.zaltadex.iwc.web.controller.main;

import com.zaltadex.iwc.database.MonitoredDatabase;

public interface DatabaseFilter
{
    boolean displayDatabase( MonitoredDatabase instance );
}
