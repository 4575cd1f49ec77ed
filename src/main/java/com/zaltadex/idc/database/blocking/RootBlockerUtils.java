package com.zaltadex.idc.database.blocking;

import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.iwc.data.DataDimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the root blockers in sampled blocking rows and totals, per dimension value of the root
 * blockers, the wait time of the sessions they blocked (impact) and their own wait time (blocking).
 * <p>
 * A blocked row points through its BLEE value at the row whose BLER value is the same relationship
 * id. Following these links up to a row that is not blocked itself gives the root blocker. A
 * negative BLEE means the blocking session was idle and not sampled, so the chain ends at the idle
 * blocker. Rows whose blocker is not among the given rows are left out.
 */
public final class RootBlockerUtils {

    /** Stands for the idle blocker as the root of a chain. */
    private static final BlockingRow IDLE_ROOT = new BlockingRow(null, null, null, 0.0D);

    private RootBlockerUtils() {
    }

    public static List<RootBlockerDimensionTime> getRootBlockerDimensionTimeList(List<BlockingRow> rows) {
        return getRootBlockerDimensionTimeList(rows, null);
    }

    /**
     * Like {@link #getRootBlockerDimensionTimeList(List)}, keeping only root blockers whose value
     * for each filtered dimension is one of the filter values. Filters on dimensions without a
     * blocking counterpart are ignored; the idle blocker is never filtered out.
     */
    public static List<RootBlockerDimensionTime> getRootBlockerDimensionTimeList(List<BlockingRow> rows,
                                                                               Map<DataDimension, List<String>> dimensionFilters) {
        Map<BlockingDimensionType, Set<String>> filters = toBlockingFilters(dimensionFilters);
        List<RootBlockerDimensionTime> result = new ArrayList<>();
        // Flattened in dimension type order (EnumMap order), and within a type in the order the
        // values were first found.
        for (Map<Long, RootBlockerDimensionTime> byId : getRootBlockerDimensionTimeMap(rows, filters).values()) {
            result.addAll(byId.values());
        }
        return result;
    }

    /**
     * Root blocker totals keyed by dimension type and then by dimension value. Every type has an
     * entry, empty when no root blocker has a value for it.
     */
    public static Map<BlockingDimensionType, Map<Long, RootBlockerDimensionTime>> getRootBlockerDimensionTimeMap(List<BlockingRow> rows) {
        return getRootBlockerDimensionTimeMap(rows, null);
    }

    private static Map<BlockingDimensionType, Map<Long, RootBlockerDimensionTime>> getRootBlockerDimensionTimeMap(
            List<BlockingRow> rows, Map<BlockingDimensionType, Set<String>> filters) {
        Map<BlockingRow, double[]> rootTimes = getRootTimes(rows);

        // per type and id: impact time, blocking time
        Map<BlockingDimensionType, Map<Long, double[]>> totals = new EnumMap<>(BlockingDimensionType.class);
        // Every type gets a map up front, so add never meets a missing type and callers always
        // find an entry.
        for (BlockingDimensionType type : BlockingDimensionType.values()) {
            totals.put(type, new LinkedHashMap<>());
        }
        for (Map.Entry<BlockingRow, double[]> entry : rootTimes.entrySet()) {
            BlockingRow root = entry.getKey();
            double impactTime = entry.getValue()[0];
            // Identity check: only the shared IDLE_ROOT instance counts as idle. It is booked only
            // under IDLE_BLOCKER, under that type's hash code, with no blocking time, and it skips
            // the filters.
            if (root == IDLE_ROOT) {
                add(totals, BlockingDimensionType.IDLE_BLOCKER, BlockingDimensionType.IDLE_BLOCKER.getHashCode(), impactTime, 0.0D);
            } else if (matchesFilters(root, filters)) {
                // A root with values for several types adds its times once under each type, so
                // totals of different types overlap.
                for (Map.Entry<BlockingDimensionType, Long> dimensionValue : root.getDimensionValues().entrySet()) {
                    // A real row's IDLE_BLOCKER value is skipped, so that entry holds only chains
                    // ending at an idle blocker.
                    if (dimensionValue.getValue() != null && dimensionValue.getKey() != BlockingDimensionType.IDLE_BLOCKER) {
                        // Blocking time is the root's own wait, added once per root, e.g. two
                        // roots with value 7 waiting 2 s and 3 s give blocking 5 s.
                        add(totals, dimensionValue.getKey(), dimensionValue.getValue(), impactTime, root.getWaitTime());
                    }
                }
            }
        }

        Map<BlockingDimensionType, Map<Long, RootBlockerDimensionTime>> result = new EnumMap<>(BlockingDimensionType.class);
        for (Map.Entry<BlockingDimensionType, Map<Long, double[]>> typeTotals : totals.entrySet()) {
            Map<Long, RootBlockerDimensionTime> byId = new LinkedHashMap<>();
            for (Map.Entry<Long, double[]> idTotals : typeTotals.getValue().entrySet()) {
                byId.put(idTotals.getKey(), new RootBlockerDimensionTime(typeTotals.getKey(), idTotals.getKey(),
                        idTotals.getValue()[0], idTotals.getValue()[1]));
            }
            result.put(typeTotals.getKey(), byId);
        }
        return result;
    }

    /**
     * Impact time per root blocker row, in the order the roots are first found.
     */
    private static Map<BlockingRow, double[]> getRootTimes(List<BlockingRow> rows) {
        Map<Long, BlockingRow> blockersByRelationship = new HashMap<>();
        for (BlockingRow row : rows) {
            if (row.getBlocker() != null) {
                // When several rows share a BLER id, the first one in list order becomes the
                // blocker.
                blockersByRelationship.putIfAbsent(row.getBlocker(), row);
            }
        }
        // Keyed by instance; rootOrder keeps the first-found order that the identity map does not.
        Map<BlockingRow, double[]> rootTimes = new IdentityHashMap<>();
        List<BlockingRow> rootOrder = new ArrayList<>();
        for (BlockingRow row : rows) {
            // Rows that nobody blocks add no impact themselves; they appear only as roots.
            if (row.getBlockee() == null) {
                continue;
            }
            BlockingRow root = findRoot(row, blockersByRelationship);
            if (root != null) {
                double[] times = rootTimes.get(root);
                if (times == null) {
                    times = new double[1];
                    rootTimes.put(root, times);
                    rootOrder.add(root);
                }
                // Each blocked row adds its own wait once to its root, e.g. A blocks B (4 s) and B
                // blocks C (6 s), so root A gets 10 s.
                times[0] += row.getWaitTime();
            }
        }
        Map<BlockingRow, double[]> ordered = new LinkedHashMap<>();
        for (BlockingRow root : rootOrder) {
            ordered.put(root, rootTimes.get(root));
        }
        return ordered;
    }

    /**
     * Follows the chain from a blocked row to its root: the idle root, the first row that is not
     * blocked, or, for a cycle, the row where the cycle closes. Null when a link leads outside the
     * given rows.
     */
    private static BlockingRow findRoot(BlockingRow blockedRow, Map<Long, BlockingRow> blockersByRelationship) {
        // Tracking visited rows by identity stops BLER/BLEE cycles from looping forever.
        Set<BlockingRow> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        visited.add(blockedRow);
        BlockingRow current = blockedRow;
        while (current.getBlockee() != null) {
            // A negative BLEE ends the chain at once, even if some row carries that BLER value.
            if (current.getBlockee() < 0) {
                return IDLE_ROOT;
            }
            BlockingRow blocker = blockersByRelationship.get(current.getBlockee());
            if (blocker == null) {
                // A broken link drops the whole chain, so its wait time is counted nowhere.
                return null;
            }
            if (!visited.add(blocker)) {
                // The first row met twice is the root. Starting at B with B blocked by C and C
                // blocked by B gives B, so rows of one cycle can land under different roots.
                return blocker;
            }
            current = blocker;
        }
        return current;
    }

    private static void add(Map<BlockingDimensionType, Map<Long, double[]>> totals, BlockingDimensionType type, Long id,
                            double impactTime, double blockingTime) {
        // Slot 0 holds impact time and slot 1 blocking time, both summed over roots that share the
        // id.
        double[] times = totals.get(type).computeIfAbsent(id, key -> new double[2]);
        times[0] += impactTime;
        times[1] += blockingTime;
    }

    private static boolean matchesFilters(BlockingRow root, Map<BlockingDimensionType, Set<String>> filters) {
        if (filters == null) {
            return true;
        }
        for (Map.Entry<BlockingDimensionType, Set<String>> filter : filters.entrySet()) {
            Long value = root.getDimensionValues().get(filter.getKey());
            // Filter values are strings, so the Long is compared by its decimal text; a root
            // without a value for the filtered type never matches.
            if (value == null || !filter.getValue().contains(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    private static Map<BlockingDimensionType, Set<String>> toBlockingFilters(Map<DataDimension, List<String>> dimensionFilters) {
        // No filters means null, which matchesFilters reads as "keep every root".
        if (dimensionFilters == null || dimensionFilters.isEmpty()) {
            return null;
        }
        Map<BlockingDimensionType, Set<String>> filters = new EnumMap<>(BlockingDimensionType.class);
        for (Map.Entry<DataDimension, List<String>> dimensionFilter : dimensionFilters.entrySet()) {
            BlockingDimensionType type;
            try {
                // Any runtime exception from the lookup is read as "no counterpart", and that
                // filter is dropped.
                type = dimensionFilter.getKey().getBlockingDimensionType();
            } catch (RuntimeException e) {
                // the dimension has no blocking counterpart
                type = null;
            }
            // IDLE_BLOCKER filters and null value lists are dropped; several dimensions that map
            // to one type have their values combined.
            if (type != null && type != BlockingDimensionType.IDLE_BLOCKER && dimensionFilter.getValue() != null) {
                filters.computeIfAbsent(type, key -> new HashSet<>()).addAll(dimensionFilter.getValue());
            }
        }
        // Null rather than an empty map, so that filters which all dropped out keep every root.
        return filters.isEmpty() ? null : filters;
    }
}
