package com.zaltadex.iwc.locking;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.DataDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a locking session row.
 * <p>
 * The session type is derived from the blocker (BLER) and waiter (BLEE) IDs
 * (refer to {@link LockingSessionType}):
 * <table border=1 cellspacing=0>
 * <tr>
 * <td><i>blockerId</i>
 * <td><i>waiterId</i>
 * <td><i>Type</i>
 * </tr>
 * <tr>
 * <td>not null
 * <td>null
 * <td>{@link LockingSessionType#BLOCKER} (or {@link LockingSessionType#IDLE_BLOCKER} for an idle session)
 * </tr>
 * <tr>
 * <td>null
 * <td>-
 * <td>{@link LockingSessionType#WAITER}
 * </tr>
 * <tr>
 * <td>not null
 * <td>not null
 * <td>{@link LockingSessionType#BLOCKER_AND_WAITER}
 * </tr>
 * </table>
 * <p>
 * A blocker session row is identified by its SESSION, DBUSER, PROGRAM and
 * MACHINE dimension IDs. A waiter session row is additionally identified by its
 * SQL, OBJECT and WAIT dimension IDs.
 * <p>
 * The waiter ID of a waiting session row is the blocker ID of the session row
 * it is waiting on.
 *
 * @see LockingSessionRowCollection
 */
public class LockingSessionRow {

    /**
     * A shared, empty array of LockingSessionRow objects
     */
    private static final LockingSessionRow[] EMPTY_SESSION_ROW_ARRAY = new LockingSessionRow[0];

    /**
     * Indicates that the filters have not yet been evaluated for the session row
     */
    private static final int FILTER_STATUS_UNKNOWN = 0;
    /**
     * Indicates that the session row should be included (i.e., not excluded) in the final results based on the filters
     * provided
     */
    private static final int FILTER_STATUS_INCLUDE = 1;
    /**
     * Indicates that the session row should be excluded in the final results based on the filters provided
     */
    private static final int FILTER_STATUS_EXCLUDE = 2;

    /**
     * The blocker session identifier (BLER). May be <code>null</code>.
     */
    private String blockerId;

    /**
     * The waiter session identifier (BLEE). May be <code>null</code>.
     */
    private String waiterId;

    /**
     * The blocker session identifier hash
     */
    private String blockerHash;

    /**
     * The waiter session identifer hash. May be <code>null</code>.
     */
    private String waiterHash;

    /**
     * The type of session. The session type corresponds to one of the following:
     * <ol>
     * <li>Blocking session
     * <li>Blocking and waiting session
     * <li> Waiting session
     * <li>Idle blocking session</li>
     * </ol>
     * @see LockingSessionType
     */
    private LockingSessionType type;

    /**
     * The list of session rows waiting on the associated session row.
     */
    private List waitingSessionRows;

    /**
     * Map of dimension IDs
     */
    private Map dimensionIdMap = new HashMap();

    /**
     * The session wait time.
     */
    private float waitTime;

    /**
     * Filter status for determining if this session row should be included or excluded in the final results. The value will
     * one of {@link #FILTER_STATUS_UNKNOWN}, {@link #FILTER_STATUS_INCLUDE} or {@link #FILTER_STATUS_EXCLUDE}.
     */
    private int filterStatus = FILTER_STATUS_UNKNOWN;

    /**
     * Constructor. Create a session based on the blocker and waiter ID.
     * <p>
     * The session type is determined as follows:
     * <ul>
     * <li>If the blocker ID is <code>null</code>, the session row is a waiter session
     * <li>If both the blocker ID and the waiter ID are not <code>null</code>, the session
     * row is a blocker and waiter session
     * <li>Otherwise, the session row is an idle blocker session if {@link #isIdleSession()}
     * returns <code>true</code>, or a blocker session
     * </ul>
     */
    public LockingSessionRow(String blockerId, String waiterId) {
        super();

        this.blockerId = blockerId;
        this.waiterId = waiterId;

        // The type is fixed here from the two IDs and never recomputed, even though dimension IDs
        // and the wait time are set later.
        if (blockerId != null) {
            if (waiterId != null) {
                type = LockingSessionType.BLOCKER_AND_WAITER;
            } else {
                // This call runs while a subclass constructor has not yet run its own body. An
                // override must not depend on subclass fields.
                if (isIdleSession()) {
                    type = LockingSessionType.IDLE_BLOCKER;
                } else {
                    type = LockingSessionType.BLOCKER;
                }
            }
        } else {
            // A row with no blocker ID is a WAITER whatever its waiter ID is.
            type = LockingSessionType.WAITER;
        }
    }

    /**
     * Returns the session type. 
     *
     * @return Session type
     * @see LockingSessionType
     */
    public LockingSessionType getLockingSessionType() {
        return type;
    }

    /**
     * Returns <code>true</code> if the associated session is an idle session. This
     * implementation always returns <code>false</code>; subclasses may override it.
     *
     * @return <code>true</code> if the associated session is a blocking session that is idle
     */
    public boolean isIdleSession() {
        return false;
    }

    /**
     * Set this session and all its sessions waiting on this session, recursively,  to filter status of include.
     */
    private void setFilterStatusToInclude() {
        // Inclusion covers the whole subtree, so a matching blocker keeps every session waiting on
        // it.
        filterStatus = FILTER_STATUS_INCLUDE;
        if (waitingSessionRows != null) {
            for (int i = 0; i < waitingSessionRows.size(); i++) {
                ((LockingSessionRow) waitingSessionRows.get(i)).setFilterStatusToInclude();
            }
        }
    }

    /**
     * Determines if a session should be excluded from the final results based on the filters provided.
     * <p>A session should be excluded if its data does not match all of the filtering criteria and none
     * of its waiting sessions is included. This method recursively filters out waiting sessions.
     *
     * @param filters The filters to apply to the session row. May be null or empty in which case no filtering
     *            is applied and <code>false</code> is returned.
     *
     * @return <code>true</code> if the session row should be excluded and <code>false</code> if it should be included
     * in the final results based on the filters provided
     */
    boolean excludeSessionBasedOnFilters(Map filters) {

        // The result is cached after the first evaluation. Later calls return it even if the
        // filters passed in differ.
        if (filterStatus == FILTER_STATUS_UNKNOWN) {
            if ((filters != null) && !filters.isEmpty()) {

                /*
                 * True if this session matches filter criteria; otherwise, false
                 */
                boolean matchedFilterCriteria = true;

                /*
                 * Evaluate each session filter criteria.
                 */
                for (Iterator iter = filters.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    DataDimension dimension = (DataDimension) entry.getKey();
                    String value = (String) entry.getValue();

                    // Filters are combined with AND: the first dimension that does not match ends
                    // the check.
                    if (!StringUtils.equals(value, this.getDimensionId(dimension))) {
                        /*
                         * Criteria did not match
                         */
                        matchedFilterCriteria = false;
                        break;
                    }
                }

                if (matchedFilterCriteria) {
                    setFilterStatusToInclude();
                } else {
                    /*
                     * Since this session does not match the filter criteria, remove
                     * all the sessions waiting on this session that are excluded too.
                     */
                    filterStatus = FILTER_STATUS_EXCLUDE;
                    if (waitingSessionRows != null) {
                        LockingSessionRow waitingSessionRow = null;
                        boolean excludedWaiter;
                        // A copy is iterated because excluded waiters are removed from the list
                        // inside the loop.
                        LockingSessionRow[] rows = (LockingSessionRow[]) waitingSessionRows
                                .toArray(new LockingSessionRow[waitingSessionRows.size()]);
                        for (int i = 0; i < rows.length; i++) {
                            waitingSessionRow = rows[i];
                            excludedWaiter = waitingSessionRow.excludeSessionBasedOnFilters(filters);
                            // Removal here prunes the tree, so later calls to
                            // getWaitingSessionRows omit the excluded waiters.
                            if (excludedWaiter) {
                                /*
                                 * Remove excluded waiting session
                                 */
                                waitingSessionRows.remove(waitingSessionRow);
                            } else {
                                /*
                                 * One of its waiter's should be included, so
                                 * include this session also: Since it will be
                                 * used for display purposes as a hierarchy,
                                 * this session must be included.
                                 */
                                filterStatus = FILTER_STATUS_INCLUDE;
                            }
                        }
                    }
                }
            } else {
                /*
                 * No filters exists, so don't filter out anything
                 */
                setFilterStatusToInclude();
            }
        }

        return filterStatus == FILTER_STATUS_EXCLUDE;
    }

    /**
     * Adds a session waiting on the blocker ID associated with the session
     * row.
     * <p>
     * The waiter ID of the session row being passed must match the blocker ID
     * of this session row, i.e., the following condition must be true
     * <code>this.getBlockerId().equals(sessionRow.getWaiterId())</code>.
     *
     * @param sessionRow
     *            Session row corresponding to a session waiting on this session
     *            row
     * @throws IllegalArgumentException
     *             If the waiter ID of the session row does not match the
     *             blocker ID of this session row
     */
    public void addWaitingSessionRow(LockingSessionRow sessionRow) {
        // blockerId is dereferenced, so this must only be called on a row with a blocker ID. A
        // WAITER row throws a NullPointerException here.
        if (blockerId.equals(sessionRow.getWaiterId())) {
            if (waitingSessionRows == null) {
                waitingSessionRows = new ArrayList();
            }
            waitingSessionRows.add(sessionRow);
        } else {
            throw new IllegalArgumentException("BlockerID/WaiterID mismatch");
        }
    }

    /**
     * Get each session row that is waiting on this session row.
     * If there are no waiting session rows, returns an empty array.
     *  
     * @return The session rows waiting on this session row. Empty array if no session row was added
     *       as waiting on this session row
     */
    public LockingSessionRow[] getWaitingSessionRows() {
        LockingSessionRow[] rows;
        if (waitingSessionRows != null) {
            rows = (LockingSessionRow[]) waitingSessionRows
                    .toArray(new LockingSessionRow[waitingSessionRows.size()]);
        } else {
            rows = EMPTY_SESSION_ROW_ARRAY;
        }

        return rows;
    }

    /**
     * Get the blocker hash for this session row.
     *
     * @return The blocker hash, or <code>null</code> if this session row is not a blocking
     *      session row
     * @see #getBlockerId()
     */
    public String getBlockerHash() {
        String hash;
        if (isBlocker()) {
            hash = getBlockerHashImpl();
        } else {
            hash = null;
        }
        return hash;
    }

    /**
     * Returns the hash identifying the blocker session, built from the SESSION, DBUSER,
     * PROGRAM and MACHINE dimension IDs. The result is cached.
     * 
     * @return The blocker hash
     */
    private String getBlockerHashImpl() {
        // The hash is built once and cached. Dimension IDs set after the first call do not change
        // it. Null IDs are appended as "null". Example: "S1|U1|P1|M1".
        if (blockerHash == null) {
            String SEPARATOR = "|";
            /*
             * Hash the blocker ID: SESSION + DBUSER + PROGRAM + MACHINE IDs.
             */
            StringBuffer buffer = new StringBuffer(String.valueOf(getDimensionId(DataDimension.SESSION)));
            buffer.append(SEPARATOR).append(getDimensionId(DataDimension.DBUSER));
            buffer.append(SEPARATOR).append(getDimensionId(DataDimension.PROGRAM));
            buffer.append(SEPARATOR).append(getDimensionId(DataDimension.MACHINE));

            blockerHash = buffer.toString();
        }

        return blockerHash;
    }

    /**
     * Get the waiter hash for this session row.
     *
     * @return The waiter hash. Returns <code>null</code> if
     *         this session row is not a waiting session
     * @see #getWaiterId()
     */
    public String getWaiterHash() {
        // The hash is built from the blocker part plus SQL, OBJECT and WAIT IDs, even for a WAITER
        // row that has no blocker ID. Non-waiter rows always return null.
        if (isWaiter() && waiterHash == null) {
            String SEPARATOR = "|";
            /*
             * Create a hash for the waiter row which consists of the blocker hash + SQL + OBJECT + WAIT
             */
            StringBuffer buffer = new StringBuffer(getBlockerHashImpl());
            buffer.append(SEPARATOR).append(getDimensionId(DataDimension.SQL));
            buffer.append(SEPARATOR).append(getDimensionId(DataDimension.OBJECT));
            buffer.append(SEPARATOR).append(getDimensionId(DataDimension.WAIT));

            waiterHash = buffer.toString();
        }

        return waiterHash;
    }

    /**
     * Return the blocker session ID (BLER) associated with the session row.
     *
     * @return the blocker ID, or <code>null</code> if not set
     */
    public String getBlockerId() {
        return blockerId;
    }

    /**
     * Return the waiter session ID (BLEE) associated with the session row.
     *
     * @return the waiter ID, or <code>null</code> if not set
     * @see #getBlockerId()
     */
    public String getWaiterId() {
        return waiterId;
    }

    /**
     * Determines if the current representation of the row represents
     * a blocking session, as described in the {@link LockingSessionRow class}
     * header documentation comment.
     *
     * @return <code>true</code> if the session row represents a blocking session
     */
    public boolean isBlocker() {
        // IDLE_BLOCKER counts as a blocker here.
        return type.isBlocker();
    }

    /**
     * Determines if the current representation of the row represents
     * a waiting session, as described in the {@link LockingSessionRow class}
     * header documentation comment.
     *
     * @return <code>true</code> if the session row represents a waiting session
     */
    public boolean isWaiter() {
        return type.isWaiter();
    }

    /**
     * Set the ID for the given dimension
     *
     * @param dimension the dimension for the ID
     * @param id the dimension ID
     */
    public void setDimensionId(DataDimension dimension, String id) {
        dimensionIdMap.put(dimension, id);
    }

    /**
     * Get the ID for the given dimension
     *
     * @param dimension the dimension for the ID
     * @return the dimension ID
     */
    public String getDimensionId(DataDimension dimension) {
        return (String) dimensionIdMap.get(dimension);
    }

    /**
     * @return the wait time 
     */
    public float getWaitTime() {
        return waitTime;
    }

    /**
     * @param waitTime the waitTime to set
     */
    public void setWaitTime(float waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * Returns a String representation of this session row for the purpose of debugging
     *
     * @return a String representation of this session row
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("LockingSessionRow[");
        sb.append("type=").append(type);
        sb.append(",waiterId=").append(waiterId);
        sb.append(",blockerId=").append(blockerId);

        /*
         * Add dimension and corresponding ID
         */
        for (Iterator iterator = dimensionIdMap.entrySet().iterator(); iterator.hasNext();) {
        	Map.Entry entry = (Map.Entry) iterator.next();
            sb.append(",").append(entry.getKey()).append("=").append(entry.getValue());
        }
        sb.append(",waitTime=").append(waitTime);
        sb.append(",numberOfWaitingSessions=").append(waitingSessionRows != null ? waitingSessionRows.size() : 0);
        sb.append("]");
        return sb.toString();
    }
}
