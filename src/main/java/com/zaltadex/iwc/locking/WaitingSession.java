package com.zaltadex.iwc.locking;

/**
 * Marker interface for sessions waiting on something that may not necessarily
 * be other sessions
 * 
 */
public interface WaitingSession extends LockingSession {

}
