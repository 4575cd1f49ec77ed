package com.zaltadex.iwc.locking;

import java.util.Comparator;

/**
 * Compares two <code>LockingSessionImpl</code> instances and returns an integer
 * indicating their order depending on their cummulative wait times. A session
 * with a higher cummulative wait time is ordered before a session with a lower
 * cummulative wait time.
 */
public class LockingSessionComparator implements Comparator {

    private static LockingSessionComparator instance;

    /**
     * The comparator holds no state, so one lazily created instance serves every sort.
     */
    public static LockingSessionComparator getInstance() {
        if (instance == null) {
            instance = new LockingSessionComparator();
        }
        return instance;
    }

    private LockingSessionComparator() {
        // Not instantiable
        super();
    }

    /**
     * Compares two instances of <code>LockingSessionImpl</code> and determines
     * their order depending on their cummulative wait times (see
     * {@link LockingSessionImpl#getCummulativeWaitTime()}).
     * 
     * @param session1
     *            Session to compare
     * @param session2
     *            Session to compare
     * @return -1 if session1 has a higher cummulative wait time than session2;
     *         1 if session1 has a lower cummulative wait time than session2;
     *         otherwise, 0 if they are the same
     */
    public int compare(Object session1, Object session2) {
        // The sign of the difference is tested instead of returning it cast to int. A cast would
        // turn a gap such as 0.4 into 0 and make the two sessions compare as equal. Example: 3.5
        // against 2.0 gives d = 1.5, so the result is -1 and the larger cumulative wait time sorts
        // first.
        float d = ((LockingSessionImpl) session1).getCummulativeWaitTime()
                - ((LockingSessionImpl) session2).getCummulativeWaitTime();
        int result = 0;
        // A positive difference maps to -1, which gives descending order. Equal values, including
        // two zero totals, return 0 and keep no particular order between them.
        if (d > 0) {
            result = -1;
        } else if (d < 0) {
            result = 1;
        }
        return result;
    }
}
