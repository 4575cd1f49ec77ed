/*
 * One node of a session blocking tree. It carries the session's name-value data, blocking id,
 * event id, lock-wait age and the child sessions added through addChild. The depth set by callers,
 * together with whether the node has children, classifies the session as blocker, waiter or both.
 * getBlockedSessionsCount recurses through the subtree, and getChildren returns the children
 * ordered by that count. setRemoteInstance marks a node as belonging to another instance.
 */
package com.zaltadex.iwc.realtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RealTimeBlockingRawData {
	private String sessionId;
	private String blockingId;
	/**
	 * Stays -1 until setDepth is called, and getSessionIsBlocker treats that unset value as a
	 * blocker because it tests depth <= 0.
	 */
	private int depth = -1;
	private String index = "";
	private String eventId;

	private long lockWaitAge;

	private List<RealTimeNameValuePair> realTimeNameValuePairs;

	/**
	 * Only grows through addChild. getChildren sorts a new array copy, so this list keeps the
	 * order in which children were added.
	 */
	private ArrayList<RealTimeBlockingRawData> childrenList = new ArrayList<RealTimeBlockingRawData>();

	// Flag to indicate if this node represents an instance
	// in the local database, or in a remote database
	private boolean localInstance = true;
	private String remoteInstanceName = null;
	private String remoteDatabaseName = null;
	private boolean remoteInstanceRegistered = false;

	public RealTimeBlockingRawData(String sessionId, String blockingId, String eventId, List<RealTimeNameValuePair> realTimeNameValuePairs) {
		// A missing lock-wait age is stored as -1.
		this(sessionId, blockingId, eventId, -1, realTimeNameValuePairs);
	}

	public RealTimeBlockingRawData(String sessionId, String blockingId, String eventId, long lockWaitAge, List<RealTimeNameValuePair> realTimeNameValuePairs) {
		this.sessionId = sessionId;
		this.blockingId = blockingId;
		this.eventId = eventId;
		this.lockWaitAge = lockWaitAge;
		this.realTimeNameValuePairs = realTimeNameValuePairs;
	}

	public List<RealTimeNameValuePair> getRealTimeNameValuePairs() {
		return this.realTimeNameValuePairs;
	}

	public String getEventId() {
		return eventId;
	}

	public String getBlockingId() {
		return blockingId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getLockWaitAge() {
		return lockWaitAge;
	}

	public void setRemoteInstance(String remoteInstanceName, String remoteDatabaseName) {
		this.remoteInstanceName = remoteInstanceName;
		this.remoteDatabaseName = remoteDatabaseName;

		// The node becomes remote even when remoteDatabaseName is null. It counts as registered
		// only when a database name is given.
		remoteInstanceRegistered = (remoteDatabaseName != null);
		this.localInstance = false;
	}

	public String getRemoteInstanceName() {
		return this.remoteInstanceName;
	}

	public String getRemoteDatabaseName() {
		return this.remoteDatabaseName;
	}

	public boolean isLocalInstance() {
		return this.localInstance;
	}

	public boolean isRemoteInstanceRegistered() {
		return this.remoteInstanceRegistered;
	}

	public int getDepth() {
		return (this.depth);
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getIndex() {
		return (this.index);
	}

	/**
	 * Depth 0 or -1 gives a blocker. A deeper node is a waiter when it has no children and a
	 * blocker-and-waiter when it has some.
	 */
	public boolean getSessionIsBlocker() {
		return (getDepth() <= 0);
	}

	public boolean getSessionIsBlockerAndWaiter() {
		return ((getDepth() > 0) && (!isEndNode()));
	}

	public boolean getSessionIsWaiter() {
		return ((getDepth() > 0) && (isEndNode()));
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public boolean isEndNode() {
		return ((childrenList == null) || (childrenList.isEmpty()));
	}

	public void addChild(RealTimeBlockingRawData sessionData) {
		childrenList.add(sessionData);
	}

	/**
	 * Counts every descendant, not just direct children. Two children, one of which has three
	 * children of its own, give 2 + 3 = 5.
	 */
	public int getBlockedSessionsCount() {
		if ((childrenList == null) || (childrenList.isEmpty())) {
			return (0);
		} else {
			int count = 0;

			for (int idx = 0; idx < childrenList.size(); idx++) {
				RealTimeBlockingRawData child = childrenList.get(idx);

				count++;
				count += child.getBlockedSessionsCount();
			}

			return (count);
		}
	}

	/**
	 * Larger blocked subtrees come first and ties are ordered by session id. childrenList itself
	 * is not reordered.
	 */
	public RealTimeBlockingRawData[] getChildren() {
		RealTimeBlockingRawData children[] = childrenList.toArray(new RealTimeBlockingRawData[childrenList.size()]);
		Arrays.sort(children, REAL_TIME_BLOCKING_SESSION_COMPARATOR);
		return (children);
	}

	public final static RealTimeBlockingSessionComparator REAL_TIME_BLOCKING_SESSION_COMPARATOR = new RealTimeBlockingSessionComparator();

	public static class RealTimeBlockingSessionComparator implements Comparator<RealTimeBlockingRawData> {
		private RealTimeBlockingSessionComparator() {
		}

		@Override
		public int compare(RealTimeBlockingRawData _obj0, RealTimeBlockingRawData _obj1) {
			RealTimeBlockingRawData obj0 = _obj0;
			RealTimeBlockingRawData obj1 = _obj1;
			int rVal = 0;

			/////////////////////////////////////////////////////////////////////////////
			// Handle null objects
			/////////////////////////////////////////////////////////////////////////////
			if ((obj0 == null) && (obj1 != null)) {
				rVal = -1;
			} else if ((obj0 != null) && (obj1 == null)) {
				// The null object should always go second in sorted order
				rVal = -1;
			} else if ((obj0 == null) && (obj1 == null)) {
				rVal = 0;
			} else if ((obj0 != null) && (obj1 != null)) {
				// Subtracting obj0's count from obj1's gives descending order. Counts 5 and 2
				// yield 2 - 5 = -3, so the node with 5 sorts first.
				rVal = obj1.getBlockedSessionsCount() - obj0.getBlockedSessionsCount();

				if (rVal == 0) {
					// Ties fall back to ascending session id. A null session id here throws
					// NullPointerException.
					rVal = obj0.getSessionId().compareTo(obj1.getSessionId());
				}
			}

			return (rVal);
		}
	}

	public final static LockWaitAgeComparator REAL_TIME_BLOCKING_SESSION_LOCK_WAIT_AGE_COMPARATOR = new LockWaitAgeComparator();

	public static class LockWaitAgeComparator implements Comparator<RealTimeBlockingRawData> {
		private LockWaitAgeComparator() {
		}

		@Override
		public int compare(RealTimeBlockingRawData _obj0, RealTimeBlockingRawData _obj1) {
			RealTimeBlockingRawData obj0 = _obj0;
			RealTimeBlockingRawData obj1 = _obj1;
			int rVal = 0;

			/////////////////////////////////////////////////////////////////////////////
			// Handle null objects
			/////////////////////////////////////////////////////////////////////////////
			if ((obj0 == null) && (obj1 != null)) {
				// In this comparator a null element sorts before a non-null one, and the mirrored
				// case returns 1.
				rVal = -1;
			} else if ((obj0 != null) && (obj1 == null)) {
				rVal = 1;
			} else if ((obj0 == null) && (obj1 == null)) {
				rVal = 0;
			} else if ((obj0 != null) && (obj1 != null)) {
				// A longer lock wait sorts first. Ages 900 and 300 give 300 - 900 = -600, so the
				// 900 node comes first.
				rVal = (int) (obj1.getLockWaitAge() - obj0.getLockWaitAge());

				if (rVal == 0) {
					rVal = obj0.getSessionId().compareTo(obj1.getSessionId());
				}
			}

			return (rVal);
		}
	}
}
