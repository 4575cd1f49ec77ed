package com.zaltadex.iwc.locking;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a locking session formed in a session hierarchy.
 * <p>
 * A locking session represents a Blocking session that is either blocking or
 * not blocking other sessions; or is a Waiting session that is waiting on other
 * Blocking sessions.
 * <p>
 * The type of the Locking session is given by the {@link #getLockingSessionType()}
 * method.
 * 
 * @see LockingSessionType
 */
public class LockingSessionImpl implements BlockingSession, DisplayableLockingSession, WaitingSession {

    /**
     * The number format for formatting wait times for display.
     */
    private static final NumberFormat WAIT_TIME_NUMBER_FORMAT = NumberFormat.getNumberInstance();

    /**
     * A shared, empty array of WaitingSession objects
     */
    private static final WaitingSession[] EMPTY_SESSION_ARRAY = new WaitingSession[0];

    private static final String TRUNCATED_NAME_SUFFIX = "...";
    private static final String INDEX_SEPARATOR = "_";
    private static final String HTML_SPACE = "&nbsp;&nbsp;&nbsp;";

    /*
     * Static initializer
     */
    static {
        // With 0 to 1 fraction digits, 12.0 formats as "12" and 12.345 formats as "12.3".
        WAIT_TIME_NUMBER_FORMAT.setMinimumFractionDigits(0);
        WAIT_TIME_NUMBER_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * Indicates if the associated session is an idle session, as reported by
     * the locking session row.
     */
    private boolean idleSession = false;

    /**
     * A reference to the blocking session on which this session is waiting.
     * If the <code>blockingSession</code> is <code>null</code>, then the
     * session is not waiting on any other session.
     */
    private LockingSessionImpl blockingSession = null;

    /**
     * A map of the sessions that are waiting on this session. The keys in the
     * map are hash values representing a Waiter (BLEE) row; and the values are
     * instances of <code>LockingSessionImpl</code> representing a locking
     * session formed in the session hierarchy.
     * <p>
     * The map is only initialized once a waiting session row is added. A
     * session is a blocking session if this map is not empty.
     */
    private Map waitingSessionMap;

    /**
     * The session ID.
     */
    private String sessionId;

    /**
     * The user ID.
     */
    private String userId;

    /**
     * The name of the user. This is derived from looking up the user ID.
     */
    private String userName;

    /**
     * The program ID.
     */
    private String programId;

    /**
     * The name of the program. This is derived from looking up the program ID.
     */
    private String programName;

    /**
     * The machine ID.
     */
    private String machineId;

    /**
     * The name of the workstation or client machine. This is derived from
     * looking up the machine ID.
     */
    private String machineName;

    /**
     * The SQL hash ID corresponding to the collected SQL text.
     */
    private String sqlHash;

    /**
     * The SQL text corresponding to the SQL hash ID.
     */
    private SQLText sqlText;

    /**
     * The object ID.
     */
    private String objectId;

    /**
     * The name of the object. This is derived from looking up the object ID.
     */
    private String objectName;

    /**
     * The wait ID.
     */
    private String waitId;

    /**
     * The name of the wait event. This is derived from looking up the wait ID.
     */
    private String waitName;

    /**
     * The wait time of the session.
     */
    private float waitTime;

    /**
     * A "_"-separated string representing the index of the session within the
     * hierarchy of locking sessions.
     */
    private String indexString;

    /**
     * The maximum length for the name. Used for displaying names.
     */
    private int maximumNameLength;

    /**
     * The maximum length for the SQL text. Used for displaying the SQL text.
     */
    private int maximumSQLTextLength;

    /**
     * Constructor. Creates a locking session.
     * <p>
     * If the row is a blocker, the sessions waiting on it are created
     * recursively. If the row is a waiter, its wait data (SQL, object, wait
     * and wait time) is saved.
     * 
     * @param aBlockingSession (nullable) A reference to the blocking session
     *      on which this session is waiting, or <code>null</code> if the
     *      session is not waiting on another session.
     * @param row
     *            Locking session row the session is created from
     * @param lookupMap the dimension IDs of the locking session are automatically
     *      substituted with the corresponding names.
     */
    LockingSessionImpl(LockingSessionImpl aBlockingSession, LockingSessionRow row,
            LockingSessionDimensionLookupMap lookupMap) {

        /*
         * Save reference to the blocking session on which this session is
         * waiting.
         */
        blockingSession = aBlockingSession;

        // Is an idle session?
        idleSession = row.isIdleSession();

        /*
         * Save the session data and look up the names.
         */
        sessionId = row.getDimensionId(DataDimension.SESSION);
        // Names are looked up for every session, blocker or waiter. A null ID becomes "" and an
        // unmatched ID becomes "<unknown>".
        userId = row.getDimensionId(DataDimension.DBUSER);
        userName = lookupMap.getDimensionName(DataDimension.DBUSER, userId);
        programId = row.getDimensionId(DataDimension.PROGRAM);
        programName = lookupMap.getDimensionName(DataDimension.PROGRAM, programId);
        machineId = row.getDimensionId(DataDimension.MACHINE);
        machineName = lookupMap.getDimensionName(DataDimension.MACHINE, machineId);

        /*
         * Add the sessions waiting on this session
         */
        if (row.isBlocker()) {
            // This recurses: each waiting row becomes a child LockingSessionImpl, which in turn
            // adds its own waiters if its row is a blocker.
            addWaitingSessionRows(row, lookupMap);
        }

        /*
         * Save corresponding wait data if session is waiting in a hierarchy
         * tree.
         */
        if (row.isWaiter()) {
            // Wait data is only read for waiter rows. For a top-level blocker, sqlHash, sqlText,
            // objectId, objectName, waitId and waitName stay null, and waitTime stays 0.
            sqlHash = row.getDimensionId(DataDimension.SQL);
            sqlText = lookupMap.getSQLText(sqlHash);
            objectId = row.getDimensionId(DataDimension.OBJECT);
            objectName = lookupMap.getDimensionName(DataDimension.OBJECT, objectId);
            waitId = row.getDimensionId(DataDimension.WAIT);
            waitName = lookupMap.getDimensionName(DataDimension.WAIT, waitId);
            // The first row sets the wait time. Later rows with the same waiter hash add to it
            // through addLockingSessionRow.
            waitTime = row.getWaitTime();
        }
    }

    /**
     * Adds data from a session row. This data includes: Wait time and waiting session data.
     *
     * @param row Locking session row
     * @param lookupMap the dimension IDs of the locking session are automatically
     *      substituted with the corresponding names.
     */
    protected void addLockingSessionRow(LockingSessionRow row, LockingSessionDimensionLookupMap lookupMap) {
        /*
         * Add wait time from session row if session is waiting on another
         * blocker session.
         */
        if (row.isWaiter()) {
            // Wait times of merged rows accumulate. Example: two rows with the same waiter hash,
            // at 1.5 and 2.0, give 3.5.
            waitTime += row.getWaitTime();
        }

        // Add waiter data
        if (row.isBlocker()) {
            // A merged row can bring more waiters. Those are merged into the same child map by
            // waiter hash.
            addWaitingSessionRows(row, lookupMap);
        }
    }

    /**
     * Adds the associated waiting sessions from the locking session row.
     *
     * @param row Locking session row
     * @param lookupMap the dimension IDs of the locking session are automatically
     *      substituted with the corresponding names.
     */
    protected void addWaitingSessionRows(LockingSessionRow row, LockingSessionDimensionLookupMap lookupMap) {

        LockingSessionRow[] waitingRows = row.getWaitingSessionRows();

        // Returning before the map is created keeps waitingSessionMap null. That leaves
        // isBlockingSession false, and the type is reported as WAITER.
        if (waitingRows.length == 0) {
            return;
        }

        /*
         * Evaluate each waiting session row associated with the blocking
         * session. If a LockingSessionImpl object has previously been created
         * for the same waiter hash, the data from the row is added to the
         * existing object; otherwise, a new Locking session object is created.
         */
        if (waitingSessionMap == null) {
            // The map is created once and kept across calls, so waiters from several rows of the
            // same session end up in one map.
            waitingSessionMap = new HashMap();
        }

        LockingSessionRow waitingRow;
        LockingSessionImpl waitingSession;

        for (int i = 0; i < waitingRows.length; i++) {
            waitingRow = waitingRows[i];
            String hash = waitingRow.getWaiterHash();
            // Rows with an equal waiter hash are merged into one node. The hash covers SESSION,
            // DBUSER, PROGRAM, MACHINE, SQL, OBJECT and WAIT IDs, so the same session waiting with
            // different SQL or on a different object becomes a separate node.
            waitingSession = (LockingSessionImpl) waitingSessionMap.get(hash);
            if (waitingSession == null) {
                // Passing this as the blocking session makes the child report BLOCKER_AND_WAITER
                // if it later gains waiters of its own.
                waitingSession = new LockingSessionImpl(this, waitingRow, lookupMap);
                waitingSessionMap.put(hash, waitingSession);
            } else {
                waitingSession.addLockingSessionRow(waitingRow, lookupMap);
            }
        }
    }

    /**
     * Returns the number of waiting sessions associated with this session.
     */
    public int getNumberOfWaitingSessions() {
        return waitingSessionMap != null ? waitingSessionMap.size() : 0;
    }

    /**
     * Get each locking session that is directly waiting on this locking
     * session. Returns an empty array if no session was added as waiting on
     * this session.
     * 
     * @return The sessions waiting on this session
     */
    public WaitingSession[] getWaitingSessions() {
        WaitingSession[] sessions;
        if (waitingSessionMap != null) {
            // Each child's index is built from this session's current indexString. A parent's
            // waiting sessions must therefore be fetched before the children's, or the children
            // get an index with no prefix.
            sessions = new WaitingSession[waitingSessionMap.values().size()];
            int i = 0;
            LockingSessionImpl session;
            for (Iterator iter = waitingSessionMap.values().iterator(); iter.hasNext(); i++) {
                session = (LockingSessionImpl) iter.next();
                // Indexes are assigned in HashMap iteration order, before the sort. The index
                // numbers therefore need not follow the sorted display order.
                session.setIndex(indexString, i);

                sessions[i] = session;
            }

            /*
             * Order the waiting sessions based on cummulative wait time
             */
            Arrays.sort(sessions, LockingSessionComparator.getInstance());
        } else {
            // The shared empty array has length zero, so handing it out to every caller exposes
            // nothing that can be changed.
            sessions = EMPTY_SESSION_ARRAY;
        }

        return sessions;
    }

    /**
     * Loops through each session waiting on this session and returns the sum of
     * the wait times of these sessions plus the wait times caused by them.
     * Wait time is calculated recursively in each locking session.
     * 
     * @return Wait time caused by this session
     */
    public float getWaitTimeCaused() {
        LockingSessionImpl session;
        // This recomputes over the whole subtree on every call, and the comparator calls it
        // repeatedly during a sort. Example: A blocks B (wait 2), and B blocks C (wait 3). A
        // caused 2 + (3 + 0) = 5, and B caused 3.
        float waitTimeCaused = 0;
        /*
         * Do not proceed if the session is not a blocking session.
         */
        if (isBlockingSession()) {
            /*
             * Calculate the wait caused by waiting sessions.
             */
            for (Iterator iter = waitingSessionMap.values().iterator(); iter.hasNext();) {
                session = (LockingSessionImpl) iter.next();
                // A child's own wait and everything it caused both count, so delays propagate up
                // to the root.
                waitTimeCaused += session.getWaitTime() + session.getWaitTimeCaused();
            }
        }
        return waitTimeCaused;
    }

    /**
     * Cummulative wait time is the sum of the wait time caused plus the wait
     * time of the session. The function helps determine the order of importance
     * of the sessions based on the time that they have delayed other sessions
     * and are delayed themselves.
     * <p>
     * For waiting sessions, this is the wait time; for blocking and waiting
     * sessions, the wait time caused plus the wait time; for all other
     * sessions, the wait time caused.
     * 
     * @return The cummulative session wait time
     */
    public float getCummulativeWaitTime() {
        float cummulativeWaitTime;
        
        // Example: a blocker-and-waiter with wait time 4 that caused 5 totals 9. A top-level
        // blocker's own wait time is not counted.
        LockingSessionType type = getLockingSessionType();
        
        if (type == LockingSessionType.WAITER) {
            cummulativeWaitTime = getWaitTime();
        } else if (type == LockingSessionType.BLOCKER_AND_WAITER) {
            cummulativeWaitTime = getWaitTimeCaused() + getWaitTime();
        } else {
            cummulativeWaitTime = getWaitTimeCaused();
        }
        
        return cummulativeWaitTime;
    }
    
    /**
     * Return locking session type.
     * 
     * @return Locking session type
     */
    public LockingSessionType getLockingSessionType() {
        LockingSessionType type;
        if (isBlockingSession()) {
            // The idle check comes before the blockingSession check, so an idle session reports
            // IDLE_BLOCKER even when it has a blocking session.
            if (isIdleSession()) {
                type = LockingSessionType.IDLE_BLOCKER;
            } else if (blockingSession != null) {
                type = LockingSessionType.BLOCKER_AND_WAITER;
            } else {
                type = LockingSessionType.BLOCKER;
            }
        } else {
            // Any session without waiters reports WAITER, whatever its row type was.
            type = LockingSessionType.WAITER;
        }

        return type;
    }

    /**
     * Return this session's blocking session: That is, the session that this session is waiting on.
     *
     * @return Blocking session or <code>null</code> if this session is not waiting on any session
     */
    public BlockingSession getBlockingSession() {
        return blockingSession;
    }

    /**
     * Returns <code>true</code> if the session is currently blocking other
     * session(s) and <code>false</code> if the session is not currently
     * blocking another session.
     * 
     * @return <code>true</code> if the session is a blocking session
     */
    public boolean isBlockingSession() {
        // A map that was created but left empty still counts as not blocking.
        return waitingSessionMap != null && !waitingSessionMap.isEmpty();
    }

    /**
     * Return <code>true</code> if the session is an idle session.
     *
     * @return <code>true</code> if the session is an idle session
     */
    public boolean isIdleSession() {
        return idleSession;
    }

    /**
     * Get the session ID.
     * 
     * @return Session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Set the session ID
     * 
     * @param sessionId Session ID
     * @see #getSessionId()
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Get the user ID.
     * 
     * @return User ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set the user ID
     * 
     * @param userId User ID
     * @see #getUserId()
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get the name of the user. This is derived from looking up the user ID.
     * If no user ID is assigned, an empty string is returned.
     *
     * @return User name or empty string
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the user name
     *
     * @param userName User name
     * @see #getUserName()
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get the program ID.
     * 
     * @return Program ID
     */
    public String getProgramId() {
        return programId;
    }

    /**
     * Set the program ID
     * 
     * @param programId Program ID
     * @see #getProgramId()
     */
    public void setProgramId(String programId) {
        this.programId = programId;
    }

    /**
     * Get the name of the program. This is derived from looking up the program ID.
     * If no program ID is assigned, an empty string is returned.
     *
     * @return Program name or empty string
     */
    public String getProgramName() {
        return programName;
    }

    /**
     * Set the program name
     *
     * @param programName Program name
     * @see #getProgramName()
     */
    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * Get the machine ID.
     * 
     * @return Machine ID
     */
    public String getMachineId() {
        return machineId;
    }

    /**
     * Set the machine ID
     * 
     * @param machineId Machine ID
     * @see #getMachineId()
     */
    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    /**
     * Get the name of the workstation machine. This is derived from looking up the machine ID.
     * If no machine ID is assigned, an empty string is returned.
     *
     * @return Machine name or empty string
     */
    public String getMachineName() {
        return machineName;
    }

    /**
     * Set the machine name
     *
     * @param machineName Machine name
     * @see #getMachineName()
     */
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * Return the SQL hash ID corresponding to the collected SQL text
     * <p>
     * <b>Note:</b> this is the same as the ID associated with the dimension. If
     * the session is not waiting, then <code>null</code> is returned.
     * 
     * @return SQL hash ID of associated SQL text
     */
    public String getSQLHash() {
        return sqlHash;
    }

    /**
     * Return the SQL text
     * <p>
     * <b>Note:</b> this is the same as the text associated with the dimension. If
     * the session is not waiting or no associated SQL text exists, then
     * <code>null</code> is returned.
     * 
     * @return SQL text
     */
    public SQLText getSQLText() {
        return sqlText;
    }

    /**
     * Set the SQL text
     * 
     * @param sqlText SQL text
     * @see #getSQLText()
     */
    public void setSQLText(SQLText sqlText) {
        this.sqlText = sqlText;
    }

    /**
     * Get the object ID.
     * 
     * @return The object ID or <code>null</code> if not assigned
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Get the name of the object. This is derived from looking up the object ID.
     * If the object ID is not found, "&lt;unknown&gt;" is returned.
     *
     * @return Object name
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * Set the object name
     *
     * @param objectName Object name
     * @see #getObjectName()
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Get the wait ID.
     * 
     * @return The wait ID
     */
    public String getWaitId() {
        return waitId;
    }

    /**
     * Get the name of the wait event. This is derived from looking up the wait ID.
     * If the wait ID is not found, "&lt;unknown&gt;" is returned.
     *
     * @return Wait event
     */
    public String getWaitName() {
        return waitName;
    }

    /**
     * Set the wait event
     *
     * @param waitName the name of the wait name
     * @see #getWaitName()
     */
    public void setWaitName(String waitName) {
        this.waitName = waitName;
    }

    /**
     * Get the wait time of the session.
     * 
     * @return Wait time of the session
     */
    public float getWaitTime() {
        return waitTime;
    }

    /**
     * Get the index of the session within the hierarchy of locking sessions.
     * 
     * @return A "_"-separated string representing the index of the
     *         session within the hierarchy of locking sessions
     */
    public String getIndex() {
        return indexString;
    }

    /**
     * Set the index of the session within the hierarchy of locking sessions.
     * This is a "_"-separated string representing the index of the session
     * within the hierarchy of locking sessions.
     * 
     * @param indexPrefix
     *            the index prefix representing the index of the previous
     *            session hierarchy, or <code>null</code> if the index prefix is
     *            unknown or does not exist
     * @param indexSuffix
     *            the last number in the index, e.g. for index "1_2", the index
     *            suffix is "2" or for index of "1", the index suffix is "1"
     */
    void setIndex(String indexPrefix, int indexSuffix) {
        // A top-level session gets "0", "1" and so on. Position 2 under "0" gives "0_2".
        if (indexPrefix == null) {
            indexString = String.valueOf(indexSuffix);
        } else {
            indexString = indexPrefix + INDEX_SEPARATOR + indexSuffix;
        }
    }

    /**
     * Returns the indent for each session for displaying as an indent in an
     * HTML page. The nesting level of each locking session is used to determine
     * the indent.
     * 
     * @return The indent for the session (i.e., the equivalent of n levels of
     *         nesting in the locking session hierarchy)
     */
    public String getIndentForDisplay() {
        String indent = "";
        /*
         * Determine the indent for the session based on the nesting level
         */
        String[] array = getIndex().split(INDEX_SEPARATOR);
        // One indent is added per separator. Example: "0_2_1" splits into 3 parts and gives 2
        // HTML_SPACE groups. setIndex must have run first, since a null index cannot be split.
        for (int i = 0; i < array.length - 1; i++) {
            indent += HTML_SPACE;
        }

        return indent;
    }

    /**
     * Set the maximum length of names for display, i.e., whenever getter
     * methods are called to get display values (e.g., object name, program name,
     * machine name, etc.) the value that is returned is truncated to this
     * maximum length. <code>getName()</code> methods always return the full
     * names.
     * 
     * @param maximumNameLength The maximum length of names for display
     * @see #getUserNameForDisplay()
     * @see #getProgramNameForDisplay()
     * @see #getMachineNameForDisplay()
     * @see #getObjectNameForDisplay()
     * @see #getWaitNameForDisplay()
     */
    void setMaximumNameLength(int maximumNameLength) {
        this.maximumNameLength = maximumNameLength;
    }

    /**
     * Set the maximum length of the SQL text for dispay, i.e., whenever
     * {@link LockingSessionImpl#getSQLTextForDisplay()} is called, the value
     * that is returned is truncated to the maximum length. The
     * {@link #getSQLText()} method always returns the full SQL text.
     * 
     * @param maximumSQLTextLength The maximum length for SQL text for display
     * @see #getSQLTextForDisplay()
     */
    void setMaximumSQLTextLength(int maximumSQLTextLength) {
        this.maximumSQLTextLength = maximumSQLTextLength;
    }

    /**
     * Truncate the passed name according to the expected maximum
     * length for display
     * 
     * @param name
     *            A name to be truncated, or <code>null</code>
     * @return The truncated name, or an empty string if the passed name is
     *         <code>null</code>. If the maximum length is &lt;= 0, the passed
     *         name is returned.
     */
    private String truncateName(String name) {
        if (name == null) {
            name = "";
        } else if ((maximumNameLength > 0) && (name.length() > maximumNameLength + 1)) {
            name = name.substring(0, maximumNameLength) + TRUNCATED_NAME_SUFFIX;
        }

        return name;
    }

    /**
     * Get the name of the workstation or client machine.
     * <p>
     * The name is truncated according to the expected maximum length for
     * display. Such a name should be used for display purposes only.
     * <p>
     * For an untruncated name, use
     * {@link LockingSessionImpl#getMachineName()}.
     *
     * @return Client name or empty string
     * @see LockingSessionImpl#getMachineName()
     */
    public String getMachineNameForDisplay() {
        return truncateName(machineName);
    }

    /**
     * Get the name of the object.
     * <p>
     * The name is truncated according to the expected maximum length for
     * display. Such a name should be used for display purposes only.
     * <p>
     * For an untruncated name, use
     * {@link LockingSessionImpl#getObjectName()}.
     *
     * @return Object name or empty string
     * @see LockingSessionImpl#getObjectName()
     */
    public String getObjectNameForDisplay() {
        return truncateName(objectName);
    }

    /**
     * Get the name of the program.
     * <p>
     * The name is truncated according to the expected maximum length for
     * display. Such a name should be used for display purposes only.
     * <p>
     * For an untruncated name, use
     * {@link LockingSessionImpl#getProgramName()}.
     *
     * @return Program name
     * @see LockingSessionImpl#getProgramName()
     */
    public String getProgramNameForDisplay() {
        return truncateName(programName);
    }

    /**
     * Return the SQL text.
     * <p>
     * The text is truncated according to the expected maximum length for display.
     * Such a text should be used for display purposes only.
     * <p>
     * For an untruncated text, use {@link LockingSessionImpl#getSQLText()}.
     * 
     * @return SQL text for display, or an empty string if there is no SQL text
     * @see LockingSessionImpl#getSQLText()
     */
    public String getSQLTextForDisplay() {
        String sqlText = "";
        if (this.sqlText != null) {
            sqlText = this.sqlText.getUnformattedText();
            // The same rule applies as for names. A limit of 0 or less disables truncation.
            if ((maximumSQLTextLength > 0) && (sqlText.length() > maximumSQLTextLength + 1)) {
                sqlText = sqlText.substring(0, maximumSQLTextLength) + TRUNCATED_NAME_SUFFIX;
            }
        }

        return sqlText;
    }

    /**
     * Get the name of the user.
     * <p>
     * The name is truncated according to the expected maximum length for
     * display. Such a name should be used for display purposes only.
     * <p>
     * For an untruncated name, use
     * {@link LockingSessionImpl#getUserName()}.
     *
     * @return User name or empty string
     * @see LockingSessionImpl#getUserName()
     */
    public String getUserNameForDisplay() {
        return truncateName(userName);
    }

    /**
     * Get the name of the wait event.
     * <p>
     * The name is truncated according to the expected maximum length for
     * display. Such a name should be used for display purposes only.
     * <p>
     * For an untruncated name, use
     * {@link LockingSessionImpl#getWaitName()}.
     *
     * @return Wait event
     * @see LockingSessionImpl#getWaitName()
     */
    public String getWaitNameForDisplay() {
        return truncateName(waitName);
    }

    /**
     * Get the wait time of the session for display, with at most one
     * fraction digit.
     * 
     * @return the wait time for the current session as a string
     */
    public String getWaitTimeForDisplay() {
        // This uses the shared format with at most one fraction digit. Example: 7.25 is shown as
        // "7.2" or "7.3", depending on the format's rounding mode.
        return WAIT_TIME_NUMBER_FORMAT.format(waitTime);
    }

    /**
     * Get the wait time caused represented as a String for display. Returns the formatted value of
     * {@link LockingSessionImpl#getWaitTimeCaused()} with at most one fraction digit.
     *
     * @return the wait time caused by this session represented as a string.
     */
    public String getWaitTimeCausedForDisplay() {
        return WAIT_TIME_NUMBER_FORMAT.format(getWaitTimeCaused());
    }

}
