package com.zaltadex.iwc.locking;

import com.zaltadex.iwc.data.DataDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Represents a collection of locking session rows.
 * A locking session row represents a blocking session and/or waiting session.
 * <br>
 * Waiting session rows are attached to their blocking session rows as they are
 * added; orphaned rows are resolved and filters are applied when the top level
 * blocking session rows are requested.
 */
@Slf4j
public class LockingSessionRowCollection {

    /**
     * Number of locking session rows added to the collection.
     */
    private long rowCount = 0;

    /**
     * A list of the top level blocking sessions, i.e., blocker sessions that are not
     * waiting on another session. Each element in the list is a reference 
     * to an instance of <code>LockingSessionRow</code>.
     */
    private List<LockingSessionRow> topLevelBlockers = new ArrayList<LockingSessionRow>();

    /**
     * A map of blocker session rows. The keys in the map are blocker IDs; and
     * the values are instances of <code>LockingSessionRow</code>.
     *
     * @see LockingSessionRow#getBlockerId()
     */
    private Map<String, LockingSessionRow> blockerMap = new HashMap<String, LockingSessionRow>();

    /**
     * A list of the orphaned waiting sessions. Orphaned waiting sessions
     * represent waiter sessions that could not be initially resolved to a given
     * blocker session.
     */
    private List<LockingSessionRow> orphanedWaiterList = new ArrayList<LockingSessionRow>();

    /**
     * Stores a list of unique dimension IDs to be resolved into dimension names.
     */
    private Map<DataDimension, List<String>> dimensionIdListsMap = new HashMap<DataDimension, List<String>>();

    /**
     * Map of filters to apply to the session rows. May be <code>null</code> or empty in which case no filters
     * are applied.
     */
    private Map<DataDimension, String> dimensionFilterMap;

    /**
     * Maximum number of rows to allow for this collection.
     */
    private int maximumNumberOfRows;

    /**
     * Flag indicating if the collection data is marked as truncated. See
     * {@link #markDataAsTruncated()} and {@link #getDataTruncated()}.
     */
    private boolean dataTruncated = false;

    /**
     * The number of rows ignored.
     *
     * @see #dataTruncated
     */
    private int numberOfRowsIgnored = 0;

    /**
     * Constructor.
     *
     * @param dimensionFilterMap Optional collection of filters to apply to the session rows. May be <code>null</code> or
     *            empty in which case no filtering is applied.
     * @param maximumNumberOfRows the maximum number of rows allowed in the collection.
     *      If this value is not greater than 100, 100 is used in it's place.
     */
    public LockingSessionRowCollection(Map<DataDimension, String> dimensionFilterMap, int maximumNumberOfRows) {
        super();
        this.dimensionFilterMap = dimensionFilterMap;

        dimensionIdListsMap.put(DataDimension.DBUSER, new ArrayList<String>());
        dimensionIdListsMap.put(DataDimension.PROGRAM, new ArrayList<String>());
        dimensionIdListsMap.put(DataDimension.MACHINE, new ArrayList<String>());
        dimensionIdListsMap.put(DataDimension.OBJECT, new ArrayList<String>());
        dimensionIdListsMap.put(DataDimension.SQL, new ArrayList<String>());
        dimensionIdListsMap.put(DataDimension.WAIT, new ArrayList<String>());
        // Values of 100 or less are raised to 100. Example: 50 becomes 100, and 250 is kept.
        if (maximumNumberOfRows > 100) {
            this.maximumNumberOfRows = maximumNumberOfRows;
        } else {
            this.maximumNumberOfRows = 100;
        }
    }

    /**
     * Adds the corresponding dimension ID to an existing list (once) for later resolution to a
     * dimension name. For example, dimension IDs for users would be saved to a list for later
     * resolution.
     */
    private void addDimensionIdToList(DataDimension dimension, LockingSessionRow sessionRow) {
        String dimensionId = sessionRow.getDimensionId(dimension);
        if (dimensionId != null) {
            List list = (List) dimensionIdListsMap.get(dimension);
            // The list lookup is linear, but it keeps each ID once and in the order first seen.
            if (!list.contains(dimensionId)) {
                list.add(dimensionId);
            }
        }
    }

    /**
     * Add the session row to the collection.
     *
     * @param sessionRow the session row to add to the collection
     */
    public void addLockingSessionRow(LockingSessionRow sessionRow) {

        // Every row is counted, including rows past the maximum, so isCollectionAtCapacity can
        // report an overflow.
        rowCount++;

        /*
         * Add the session dimension IDs to their duplicate-free list for later processing.
         */
        addDimensionIdToList(DataDimension.DBUSER, sessionRow);
        addDimensionIdToList(DataDimension.PROGRAM, sessionRow);
        addDimensionIdToList(DataDimension.MACHINE, sessionRow);

        /*
         * Register blocker rows by their blocker ID.
         */
        if (sessionRow.isBlocker()) {
            // A second blocker row with the same ID replaces the first in the map. The first stays
            // in topLevelBlockers if it was added there.
            blockerMap.put(sessionRow.getBlockerId(), sessionRow);

            /*
             * Save this as a top level blocker (i.e., non-waiter session) if it is not a
             * known waiter.
             */
            if (!sessionRow.isWaiter()) {
                // A blocker-and-waiter row is only reached through its blocker, never as a
                // top-level row.
                topLevelBlockers.add(sessionRow);
            }
        }

        if (sessionRow.isWaiter()) {
            /*
             * Add the object, SQL text and wait dimension IDs to their duplicate-free list
             * for later processing.
             */
            addDimensionIdToList(DataDimension.OBJECT, sessionRow);
            addDimensionIdToList(DataDimension.SQL, sessionRow);
            addDimensionIdToList(DataDimension.WAIT, sessionRow);

            // Only blockers already added can be found. A waiter that arrives before its blocker
            // is parked and retried in resolveBlockers.
            LockingSessionRow blocker = blockerMap.get(sessionRow.getWaiterId());
            if (blocker != null) {
                blocker.addWaitingSessionRow(sessionRow);
            } else {
                /*
                 * Blocking session not known yet; resolve later.
                 */
                orphanedWaiterList.add(sessionRow);
            }
        }

    }

    /**
     * Resolve any orphaned waiting sessions, i.e., waiter rows (BLEE) not matched to blocker rows (BLER).
     * Orphans that still cannot be matched get a synthetic idle blocker row.
     * */
    private void resolveBlockers() {

        if (orphanedWaiterList.isEmpty()) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Resolving orphaned waiting session rows [WaiterId (BLEE) could not be initially resolved to a BlockerID (BLER)]: {} rows", Integer.valueOf(orphanedWaiterList.size()));
        }

        String waiterId;
        LockingSessionRow sessionRow;
        LockingSessionRow orphan;
        LockingSessionRow blocker = null;
        int numberOfOrphans = 0;
        for (int i = 0; i < orphanedWaiterList.size(); i++) {
            orphan = orphanedWaiterList.get(i);
            waiterId = orphan.getWaiterId();
            blocker = blockerMap.get(waiterId);

            if (blocker != null) {
                blocker.addWaitingSessionRow(orphan);
            } else {
                /*
                 * No blocker row exists for this waiter, so create an idle
                 * blocking session row for it.
                 */
                sessionRow = createIdleBlockingSessionRow(orphan);
                if (sessionRow != null) {
                    sessionRow.addWaitingSessionRow(orphan);
                } else {
                    // An orphan counted here stays unattached and will not appear in any
                    // hierarchy.
                    numberOfOrphans++;
                }
            }
        }

        if (numberOfOrphans > 0) {
            log.warn("A total of {} orphaned waiting session rows exist [rows with waiter IDs (BLEE) that could not be resolved to blocking session rows (BLER)].",
                    numberOfOrphans);
        }

        // Clearing makes later calls return at once, so orphans are attached only once.
        orphanedWaiterList.clear();
    }

    /**
     * Create an idle blocking session row for an orphaned session.
     * 
     * @param orphanedSessionRow the session row for which a synthetic blocker session row will be generated
     * @return a valid idle session row or
     *      <code>null</code> if the orphaned row could not be resolved into an idle blocker.
     * @see LockingSessionType#IDLE_BLOCKER
     */
    private LockingSessionRow createIdleBlockingSessionRow(LockingSessionRow orphanedSessionRow) {
        LockingSessionRow sessionRow;
        try {
            String waiterId = orphanedSessionRow.getWaiterId();
            // A waiter ID that the idle row rejects surfaces as IllegalArgumentException and is
            // handled by returning null.
            sessionRow = new IdleBlockingSessionRow(waiterId);
            blockerMap.put(waiterId, sessionRow);
            topLevelBlockers.add(sessionRow);
        } catch (IllegalArgumentException e) {
            /*
             * Row does not have a valid waiter ID.
             */
            if (log.isDebugEnabled()) {
                log.debug("Orphaned waiting session row detected: {}", orphanedSessionRow);
            }
            sessionRow = null;
        }
        return sessionRow;
    }

    /**
     * Return the value of the truncated flag.
     *
     * @return <code>true</code> if the collection data is marked as truncated; otherwise, <code>false</code>.
     * @see #markDataAsTruncated()
     */
    public boolean getDataTruncated() {
        return dataTruncated;
    }

    /**
     * Mark the dataset as truncated.
     */
    public void markDataAsTruncated() {
        this.dataTruncated = true;
    }

    /**
     * Increase the ignored row counter
     */
    public void incrementIgnoredRowCount() {
        numberOfRowsIgnored++;
    }

    /**
     * Return the number of ignored rows, as counted by {@link #incrementIgnoredRowCount()}.
     *
     * @return The number of rows ignored
     * @see #getDataTruncated()
     * @see #getSessionRowCount()
     */
    public int getNumberOfRowsIgnored() {
        return numberOfRowsIgnored;
    }

    /**
     * Returns <code>true</code> if more rows than the maximum number of rows have been added to the
     * collection and <code>false</code> otherwise.
     *
     * @return <code>true</code> if the collection is at capacity
     */
    public boolean isCollectionAtCapacity() {
        // The test is strictly greater than. With a maximum of 100, capacity is reported once the
        // 101st row is added.
        return rowCount > maximumNumberOfRows;
    }

    /**
     * Return the maximum number of rows stored in the collection.
     */
    public int getMaximumNumberOfRows() {
        return maximumNumberOfRows;
    }

    /**
     * Return the number of locking session rows added to
     * this collection. This may be more than {@link #getMaximumNumberOfRows()}.
     *
     * @return the number of locking session rows added to the
     *      session row collection
     * @see #getDataTruncated()
     * @see #getNumberOfRowsIgnored()
     */
    public long getSessionRowCount() {
        return rowCount;
    }

    /**
     * Filter the results in the session row collection if filters have been provided. If no filters
     * have been provided or the map is empty, no results are filtered.   
     */
    private void filterSessionRowHeirachy() {

        if ((dimensionFilterMap != null) && !dimensionFilterMap.isEmpty()) {
            // Filter session row results based on filter values
            log.debug("Filter session row results");
            boolean exclude;
            LockingSessionRow sessionRow;
            // A copy is iterated because excluded rows are removed from topLevelBlockers inside
            // the loop.
            LockingSessionRow[] sessionRows = topLevelBlockers
                    .toArray(new LockingSessionRow[topLevelBlockers.size()]);
            for (int i = 0; i < sessionRows.length; i++) {
                sessionRow = sessionRows[i];
                exclude = sessionRow.excludeSessionBasedOnFilters(dimensionFilterMap);
                if (exclude) {
                    topLevelBlockers.remove(sessionRow);
                }
            }
        }
    }
    
    /**
     * Return <code>LockingSessionRow</code> objects from this collection that represent a top level session. A top-level
     * session row represents a blocking session row that is not waiting on another session.  
     *
     * @return the top level session rows.  If the collection is empty, this array is empty.
     */
    public LockingSessionRow[] getTopLevelBlockingSessionRows() {

        /*
         * Attach orphaned waiting rows (if any exist) to their blocker rows, creating
         * idle blocker rows where no blocker row exists
         */
        resolveBlockers();

        /*
         * Filter out session rows based on the provided filters
         */
        filterSessionRowHeirachy();
        
        // Orphans are resolved before filtering, so synthetic idle blockers are filtered too. On
        // repeated calls the cached filter status of each row is reused.
        return topLevelBlockers.toArray(new LockingSessionRow[topLevelBlockers.size()]);
    }

    /**
     * Return the lists of unique dimension ID's, in the order they were added, per dimension.
     *
     * @return Lists of unique dimension ID's
     */
    public Map<DataDimension, List<String>> getDimensionIdListMap() {
        // The live map is returned, so changes by the caller affect the lists this collection
        // keeps adding to.
        return dimensionIdListsMap;
    }

}
