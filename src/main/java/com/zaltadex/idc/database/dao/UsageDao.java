/*
 * Returns a set of Integer values for a given timestamp.
 */
package com.zaltadex.idc.database.dao;

import java.time.LocalDateTime;
import java.util.Set;

public interface UsageDao {

    Set<Integer> getUsageData(LocalDateTime timestamp);
}
