/*
 * Management view listing the ids of monitored databases currently held as stopped.
 */
package com.zaltadex.idc.trending;

import java.util.List;

public interface TrendSummarizerManagerMBean {
    List getStoppedMonitoredDatabases();
}
