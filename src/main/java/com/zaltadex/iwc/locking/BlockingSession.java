/*
 * Marker type for a session that blocks others; it adds nothing to LockingSession.
 */
package com.zaltadex.iwc.locking;

public interface BlockingSession extends LockingSession {
}
