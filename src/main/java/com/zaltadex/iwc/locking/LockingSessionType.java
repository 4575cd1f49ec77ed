package com.zaltadex.iwc.locking;

/**
 * Indicates the type of the session, i.e., <i>blocker</i> (session that is blocking another session),
 * <i>blocker and waiter</i> (session that is blocking another session and also waiting on another session),
 * <i>waiter</i> (session that is waiting on another session) or <i>idle blocker</i>.
 * <p>
 * For a locking session row, the type is derived from the blocker and waiter IDs:
 * <table border=1 cellspacing=0>
 * <tr>
 * <td><i>blocker</i>
 * <td><i>waiter</i>
 * <td><i>LockingSessionType</i>
 * </tr>
 * <tr>
 * <td>not null
 * <td>null
 * <td>{@link #BLOCKER}
 * </tr>
 * <tr>
 * <td>null
 * <td>-
 * <td>{@link #WAITER}
 * </tr>
 * <tr>
 * <td>not null
 * <td>not null
 * <td>{@link #BLOCKER_AND_WAITER}
 * </tr>
 * </table>
 *
 */
public enum LockingSessionType {

    /**
     * A blocking session is a session that is blocking other sessions and is not
     * waiting on another session.
     * <p>
     * For a <code>LockingSessionImpl</code>, this means:
     * <ul>
     * <li><code>waitingSessionMap</code> is initialized and is not empty 
     * <li><code>blockingSession</code> is <code>null</code>
     * </ul>  
     */
    BLOCKER(0, "Blocker"),
    
    /**
     * Indicates a session that is both a blocking and waiting session, i.e., a session that
     * is waiting on another session and also is blocking other sessions.
     * <p>
     * For a <code>LockingSessionImpl</code>, this means: 
     * <ul>
     * <li><code>waitingSessionMap</code> is initialized and is not empty 
     * <li><code>blockingSession</code> is not <code>null</code>
     * </ul>
     */
    BLOCKER_AND_WAITER(1, "Blocker and Waiter"),
    
    /**
     * A waiting session that is not blocking any other session.
     * <p>
     * For a <code>LockingSessionImpl</code>, this means
     * <code>waitingSessionMap</code> is not initialized or is empty.
     */
    WAITER(2, "Waiter"),
    
    /**
     * An idle blocking session.
     */
    IDLE_BLOCKER(3, "Idle Blocker");
    
      
       
   /**
    * Unique ID of the locking session type
    */
    private final int id;
    
    /**
     * Text description of id
     */
    private final String desc;
    
    /**
     * Private constructor
     *  
     * @param id unique ID of the locking session type
     * @param desc text description of ID 
     */
    private LockingSessionType(int id, String desc) {
        
        // The id is the value behind toInt and is also what isWaiter and isBlocker compare.
        this.id = id;
        this.desc = desc;
    }

    /**
     * Return the enumeration value as an integer
     */
    public int toInt() {
        return id;
    }
    
    /**
     * Return the enumeration value as an integer
     */
    public int getInt() {
        return toInt();
    }

    /**
     * Return the literal description as a string for the enumeration value 
     */
    public String toString() {
        return desc;
    }
    
    /**
     * Determine if a session is a waiting session
     *
     * @return <code>true</code> if the session is waiting on another session; otherwise, <code>false</code>
     */
    public boolean isWaiter() {
        // Only BLOCKER_AND_WAITER and WAITER are waiters. An IDLE_BLOCKER is not, even though it
        // exists because of a waiting row.
        return id == BLOCKER_AND_WAITER.id || id == WAITER.id;
    }

    /**
     * Determine if a session is a blocking session
     *
     * @return <code>true</code> if the session is blocking another session; otherwise, <code>false</code>
     */
    public boolean isBlocker() {
        // Every type but WAITER counts as a blocker, IDLE_BLOCKER included.
        return id != WAITER.id;
    }
    
}
